// Stand-in for Bugsnag's React Native plug-in: start hands on to the real Bugsnag; its JS side is
// not run here, so its package adds no module.
package com.bugsnag;

import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Client;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

public class BugsnagReactNative {
  public static Client start(Context context) {
    return Bugsnag.init(context);
  }

  public static ReactPackage getPackage() {
    return new MainReactPackage();
  }
}
