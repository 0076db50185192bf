// Stand-in for OpenCV's Android Utils: copies pixels between an ARGB_8888 Bitmap and an RGBA Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {
  public static void bitmapToMat(Bitmap bitmap, Mat mat) {
    ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
    bitmap.copyPixelsToBuffer(pixels);
    mat.create(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
    mat.put(0, 0, pixels.array());
  }

  public static void matToBitmap(Mat mat, Bitmap bitmap) {
    Mat rgba = new Mat();
    if (mat.channels() == 1) {
      Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
    } else if (mat.channels() == 3) {
      Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
    } else {
      mat.copyTo(rgba);
    }
    byte[] pixels = new byte[(int) (rgba.total() * 4)];
    rgba.get(0, 0, pixels);
    rgba.release();
    // No check is made that the Mat's rows and columns match the bitmap's height and width, which
    // OpenCV's Utils asserts.
    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
  }
}
