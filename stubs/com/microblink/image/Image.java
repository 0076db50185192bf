// Stand-in for the ID-scanning SDK's Image: a scanned picture.
package com.microblink.image;

import android.graphics.Bitmap;

public class Image {
  private final Bitmap mBitmap;

  public Image(Bitmap bitmap) {
    mBitmap = bitmap;
  }

  public Bitmap convertToBitmap() {
    return mBitmap;
  }
}
