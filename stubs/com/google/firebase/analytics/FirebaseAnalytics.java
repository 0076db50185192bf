// Stand-in for Firebase Analytics (not served): one instance per process, sending nothing.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
  private static FirebaseAnalytics sInstance;

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new FirebaseAnalytics();
    }
    return sInstance;
  }
}
