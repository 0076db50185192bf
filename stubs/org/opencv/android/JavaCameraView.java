// Stand-in for OpenCV's JavaCameraView (the camera is a device): enableView opens
// android.hardware.Camera and hands each NV21 preview frame to the listener as rgba and gray Mats;
// disableView stops and releases it. Frames are not drawn on the view.
package org.opencv.android;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {
  protected Camera mCamera;
  private int mCameraId;
  private int mWidth;
  private int mHeight;

  public JavaCameraView(Context context, int cameraId) {
    super(context, null);
    mCameraId = cameraId;
  }

  public JavaCameraView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public synchronized void enableView() {
    if (mCamera != null) {
      return;
    }
    mCamera = Camera.open(mCameraId);
    Camera.Size size = mCamera.getParameters().getPreviewSize();
    mWidth = size.width;
    mHeight = size.height;
    if (mListener != null) {
      mListener.onCameraViewStarted(mWidth, mHeight);
    }
    mCamera.setPreviewCallback(this);
    mCamera.startPreview();
  }

  @Override
  public synchronized void disableView() {
    if (mCamera == null) {
      return;
    }
    mCamera.stopPreview();
    mCamera.setPreviewCallback(null);
    mCamera.release();
    mCamera = null;
    if (mListener != null) {
      mListener.onCameraViewStopped();
    }
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    final Mat yuv = new Mat(mHeight + mHeight / 2, mWidth, CvType.CV_8UC1);
    yuv.put(0, 0, data);
    final Mat rgba = new Mat();
    Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21);
    final Mat gray = yuv.submat(0, mHeight, 0, mWidth);
    if (mListener != null) {
      // The Mat that the listener returns is dropped here, while OpenCV's view draws that returned
      // Mat on its surface.
      mListener.onCameraFrame(new CvCameraViewFrame() {
        @Override
        public Mat rgba() {
          return rgba;
        }

        @Override
        public Mat gray() {
          return gray;
        }
      });
    }
  }
}
