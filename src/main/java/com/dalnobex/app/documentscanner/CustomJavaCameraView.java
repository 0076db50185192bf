package com.dalnobex.app.documentscanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.android.JavaCameraView;

/**
 * OpenCV camera view that captures a full still picture, restarts the preview that the capture
 * stopped, writes the picture's bytes to a file and then notifies the listener.
 */
public class CustomJavaCameraView extends JavaCameraView implements Camera.PictureCallback {
    private final String TAG = "CustomCamera";
    private String picturePath;
    private CustomJavaCameraListener listener;

    public CustomJavaCameraView(Context context, int cameraId) {
        super(context, cameraId);
    }

    public CustomJavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScannerJavaCameraListener(CustomJavaCameraListener listener) {
        this.listener = listener;
    }

    /**
     * The path is held in a field because the bytes arrive later, in onPictureTaken. A second call
     * before then replaces the path.
     */
    public void takePicture(final String picturePath) {
        this.picturePath = picturePath;
        mCamera.takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Log.i(TAG, "Saving a bitmap to file");
        // The camera stops its preview to take a picture; start it again.
        mCamera.startPreview();

        try {
            // Write the raw picture bytes to the requested path; the stream is closed either way.
            try (FileOutputStream out = new FileOutputStream(picturePath)) {
                out.write(data);
            }
            // The listener is called only after the file was written and closed. After an
            // IOException it is never called.
            if (listener != null) listener.onPictureSaved();
        } catch (IOException e) {
            Log.e(TAG, "Exception in onPictureTaken", e);
        }
    }

    public interface CustomJavaCameraListener {
        void onPictureSaved();
    }

}
