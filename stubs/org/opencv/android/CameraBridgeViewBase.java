// Stand-in for OpenCV's CameraBridgeViewBase (the camera is a device): a view that hands camera
// frames to its listener as Mats.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {
  protected CvCameraViewListener2 mListener;

  public CameraBridgeViewBase(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCvCameraViewListener(CvCameraViewListener2 listener) {
    mListener = listener;
  }

  public abstract void enableView();

  public abstract void disableView();

  public interface CvCameraViewListener2 {
    void onCameraViewStarted(int width, int height);

    void onCameraViewStopped();

    Mat onCameraFrame(CvCameraViewFrame inputFrame);
  }

  public interface CvCameraViewFrame {
    Mat rgba();

    Mat gray();
  }
}
