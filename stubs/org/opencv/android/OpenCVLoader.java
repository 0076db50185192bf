// Stand-in for OpenCV's Android loader: loads the served OpenCV (org.openpnp) natives for this machine.
package org.opencv.android;

import nu.pattern.OpenCV;

public class OpenCVLoader {
  public static boolean initDebug() {
    try {
      OpenCV.loadLocally();
      return true;
    } catch (Throwable e) {
      return false;
    }
  }
}
