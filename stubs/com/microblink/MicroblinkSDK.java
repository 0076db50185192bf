// Stand-in for the licensed ID-scanning SDK (not served). Its licence check refuses every key:
// no key is made for it, so no scan starts from here.
package com.microblink;

import android.content.Context;

import com.microblink.intent.IntentDataTransferMode;

public final class MicroblinkSDK {
  public static void setLicenseKey(String licenseKey, Context context) {
    throw new IllegalStateException("Invalid license key");
  }

  public static void setIntentDataTransferMode(IntentDataTransferMode mode) {
  }
}
