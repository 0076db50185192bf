// Stand-in for Google Play services' AdvertisingIdClient (an ad service, not served): the device's
// advertising id is a random UUID made once per process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
  private static final Info sInfo = new Info(UUID.randomUUID().toString());

  /**
   * Works on any thread; Play services throws when called on the main thread.
   */
  public static Info getAdvertisingIdInfo(Context context) {
    return sInfo;
  }

  public static final class Info {
    private final String mId;

    Info(String id) {
      mId = id;
    }

    public String getId() {
      return mId;
    }
  }
}
