// Stand-in for the ID-scanning SDK's ActivityRunner: it would start the SDK's scan activity, which
// is not written here (no licence passes the stand-in's check).
package com.microblink.uisettings;

import android.app.Activity;
import android.content.Intent;

public class ActivityRunner {
  public static void startActivityForResult(Activity activity, int requestCode, DocumentVerificationUISettings settings) {
    // The settings argument is ignored, and the plain intent carries no recognizers; the SDK's own
    // runner starts its scan activity with those settings.
    activity.startActivityForResult(new Intent("com.microblink.SCAN"), requestCode);
  }
}
