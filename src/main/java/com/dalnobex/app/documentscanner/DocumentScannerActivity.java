/*
 * Shows a live OpenCV camera preview, looks for a large four-cornered outline in each grayscale
 * frame, and once that outline has held steady for about a second asks the custom camera view to
 * save a full photo to imagePath. onCameraFrame runs per frame, shading the found quad and
 * tracking steadiness through detectedPoint and startTime, and posts view changes with
 * runOnUiThread. When the camera reports the file saved, onPictureSaved either rotates a manual
 * capture or scales the last preview quad to the photo, straightens it with a perspective warp,
 * rewrites the file and shows it. Accepting returns the path as the activity result; cancelling
 * deletes the file and resumes the preview.
 */
package com.dalnobex.app.documentscanner;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalnobex.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Main Scanner Activity
 */
public class DocumentScannerActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener2,
        CustomJavaCameraView.CustomJavaCameraListener {
    private static final String TAG = "DocScanner";

    /**
     * Set to true only when the static OpenCV load below succeeds; onCreate calls finish() while
     * it is false.
     */
    private static boolean connected = false;

    static {
        // Runs once when the class is loaded, before any instance exists, so every activity
        // instance sees the same result.
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "OpenCV not loaded");
        } else {
            Log.d(TAG, "OpenCV loaded");
            connected = true;
        }
    }

    private CustomJavaCameraView mCustomCamera;

    /**
     * Preview frame size recorded on the frame that found a quad; onPictureSaved divides the photo
     * size by these to scale the quad up.
     */
    private int previewSizeHeight;
    private int previewSizeWidth;
    /**
     * Allocated in onCameraViewStarted, then replaced by each frame's RGBA mat once detection is
     * enabled.
     */
    private Mat mRgba;
    /**
     * Scratch output for the blur and Canny steps in getMatOfPointDocument, so onCameraViewStarted
     * must have allocated it before detection runs.
     */
    private Mat mIntermediateMat;

    /**
     * Quad from the previous detected frame: the next frame is compared against it, and
     * onPictureSaved crops with it.
     */
    private MatOfPoint detectedPoint;

    private ProgressBar progressBar;
    private int confidence = 0;
    /**
     * Used as the progress bar maximum; progress is elapsed milliseconds divided by 100, so 10 is
     * reached after one second, the same span as MIN_SECONDS.
     */
    private static final int MIN_CONFIDENCE = 10;
    private static final int MY_PERMISSIONS_REQUEST = 1234;

    /**
     * Reset on every miss, every jump between frames, every alert dismissal and every preview
     * restart; a capture fires once a full second has passed since the last reset.
     */
    private long startTime = 0;

    /**
     * Cleared just before an automatic takePicture so later frames in the same steady second do
     * not ask for another photo; set again by onResume, the alert's OK button and the end of the
     * automatic path in onPictureSaved.
     */
    private boolean safeToTakePicture = false;
    /**
     * Compared after integer division by 1000, so 999 ms gives 0 and does not pass, while 1000 ms
     * gives 1 and does.
     */
    private static final int MIN_SECONDS = 1;
    /**
     * One file per activity instance, kept across recreation through the saved state; both capture
     * paths write to it and overwrite it.
     */
    private String imagePath;

    private ProgressDialog loadDialog;

    private boolean firstAlertShowed = false;
    private boolean notDetectionAlertShowed = false;
    private boolean showAlerts = true;
    /**
     * While true, the runnable posted for missed frames returns at once, so the scanning overlay
     * does not cover the result image.
     */
    private boolean showingBitmap = false;

    /**
     * Consecutive frames with no quad; any detected frame sets it back to zero.
     */
    private int numTimesNotDetected = 0;
    private boolean manualCapture = false;
    /**
     * False until an alert is dismissed or onResume's second branch runs; until then frames are
     * returned untouched.
     */
    private boolean detectionEnabled = false;
    /**
     * Gate for setLoading: showBitmap clears it and the cancel button sets it again.
     */
    private boolean loadingEnabled = true;

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the four keys written by onSaveInstanceState, each only when present, so absent
        // keys keep the field defaults.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("showAlerts")) {
                showAlerts = savedInstanceState.getBoolean("showAlerts");
            }
            if (savedInstanceState.containsKey("imagePath")) {
                imagePath = savedInstanceState.getString("imagePath");
            }
            if (savedInstanceState.containsKey("firstAlertShowed")) {
                firstAlertShowed = savedInstanceState.getBoolean("firstAlertShowed");
            }
            if (savedInstanceState.containsKey("notDetectionAlertShowed")) {
                notDetectionAlertShowed = savedInstanceState.getBoolean("notDetectionAlertShowed");
            }
        }

        if (!connected) {
            finish();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Keeps the display on while the user holds the camera waiting for a steady second.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_scanner);

        // A new timestamped path is made only when none was restored, so a recreated activity
        // keeps writing to the same file.
        if (imagePath == null) {
            imagePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/" + System.currentTimeMillis() + ".jpg";
        }

        // An intent extra overrides any restored showAlerts value.
        if (getIntent().hasExtra("showAlerts")) {
            showAlerts = getIntent().getBooleanExtra("showAlerts", true);
        }

        // The camera_layout views are shown at once when alerts are off or the no-detection alert
        // has already appeared; otherwise they appear after 60 consecutive misses.
        if (!showAlerts || notDetectionAlertShowed) {
            findViewById(R.id.camera_layout).setVisibility(View.VISIBLE);
        }

        mCustomCamera = findViewById(R.id.custom_camera);
        mCustomCamera.setVisibility(View.VISIBLE);
        // Frames go to onCameraFrame, and the saved-photo callback goes to onPictureSaved.
        mCustomCamera.setCvCameraViewListener(this);
        mCustomCamera.setScannerJavaCameraListener(this);

        progressBar = findViewById(R.id.scanner_progressbar);
        // With the bar's maximum at 10, elapsed/100 fills it after one second.
        progressBar.setMax(MIN_CONFIDENCE);

        findViewById(R.id.scanning_layout).setVisibility(View.VISIBLE);

        findViewById(R.id.cancel_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showingBitmap is cleared so missed frames drive the scanning UI again, and
                // manualCapture so that the next automatic capture is cropped. Loading is
                // re-enabled because showBitmap disabled it. The saved file is deleted before the
                // preview restarts.
                showingBitmap = false;
                manualCapture = false;
                enableLoading();
                removeBitmap();
                restartPreview();
            }
        });

        findViewById(R.id.ok_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "imageUri" carries the file path of the saved JPEG. "manual" is true when the
                // capture button took it.
                Intent data = new Intent();
                data.putExtra("imageUri", imagePath);
                data.putExtra("manual", manualCapture);
                setResult(RESULT_OK, data);

                finish();
            }
        });

        findViewById(R.id.camera_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCustomCamera != null) {
                    // Set before takePicture so that onPictureSaved takes the rotate-only branch
                    // for this photo.
                    manualCapture = true;

                    // Shows the loading dialog unless loading was disabled by a result still on
                    // screen.
                    setLoading(true);
                    hideScanning();

                    mCustomCamera.takePicture(imagePath);

                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These four keys are the ones onCreate reads back.
        outState.putString("imagePath", imagePath);
        outState.putBoolean("firstAlertShowed", firstAlertShowed);
        outState.putBoolean("notDetectionAlertShowed", notDetectionAlertShowed);
        outState.putBoolean("showAlerts", showAlerts);
        super.onSaveInstanceState(outState);
    }

    /**
     * Used for both the initial warning and the no-detection warning; its OK button is what turns
     * detection on after the initial warning, and it restarts the timer so the steady second
     * counts from dismissal.
     */
    private void showAlertDialog(int titleResId, int messageResId) {
        new AlertDialog.Builder(DocumentScannerActivity.this)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(R.string.coverfyscanner_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        detectionEnabled = true;
                        safeToTakePicture = true;
                        startTime = System.currentTimeMillis();
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // firstAlertShowed is saved with the instance state, so the initial alert appears once
        // even across recreation. The view is enabled in both branches once the camera permission
        // is held; else it is asked for. Frames pass through unprocessed until detectionEnabled is
        // set.
        if (mCustomCamera != null && showAlerts && !firstAlertShowed) {
            // Show the alert
            firstAlertShowed = true;

            showAlertDialog(R.string.coverfyscanner_initial_warning_title, R.string.coverfyscanner_initial_warning);
            // Until the OK button is pressed the preview runs but detectionEnabled stays false; if
            // permission is missing, hasPermissions asks for it and onRequestPermissionsResult
            // enables the view later.
            if (hasPermissions()) mCustomCamera.enableView();
        } else if (mCustomCamera != null) {
            startTime = System.currentTimeMillis();
            detectionEnabled = true;
            safeToTakePicture = true;
            if (hasPermissions()) mCustomCamera.enableView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the view here stops frames while the activity is hidden; onResume enables it
        // again.
        if (mCustomCamera != null)
            mCustomCamera.disableView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCustomCamera != null)
            mCustomCamera.disableView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onCameraViewStarted(int width, int height) {
        // Both mats match the preview size; mIntermediateMat is reused for every frame's edge
        // detection.
        mRgba = new Mat(height, width, CvType.CV_8UC4);
        mIntermediateMat = new Mat(height, width, CvType.CV_8UC4);
    }

    public void onCameraViewStopped() {
        if (mRgba != null)
            mRgba.release();
        if (mIntermediateMat != null)
            mIntermediateMat.release();
    }

    /**
     * Deletes the saved photo, if any, so a cancelled capture leaves no file at imagePath.
     */
    private void removeBitmap() {
        if (imagePath != null) {
            File file = new File(imagePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Restarting the timer makes the next automatic capture wait a full steady second from now.
     * The result image is cleared and the camera views are shown again; camera_layout returns only
     * if the no-detection alert was shown.
     */
    private void restartPreview() {
        if (mCustomCamera != null) {
            startTime = System.currentTimeMillis();

            findViewById(R.id.result_layout).setVisibility(View.GONE);
            findViewById(R.id.custom_camera).setVisibility(View.VISIBLE);
            if (notDetectionAlertShowed) {
                findViewById(R.id.camera_layout).setVisibility(View.VISIBLE);
            }
            ((ImageView) findViewById(R.id.result_imageview)).setImageBitmap(null);

            mCustomCamera.enableView();
        }
    }

    /**
     * Runs once per preview frame. A found quad is shaded on the frame and checked against the
     * previous one; a miss resets the timer and updates the scanning views. View changes are
     * posted to the UI thread, while the capture request is made directly from here.
     */
    public Mat onCameraFrame(final CameraBridgeViewBase.CvCameraViewFrame inputFrame) {

        // Before an alert is dismissed or onResume enables detection, frames go to the screen
        // unchanged.
        if (!detectionEnabled) {
            return inputFrame.rgba();
        }

        mRgba = inputFrame.rgba();

        Mat gray = inputFrame.gray();

        // Returns null or a quad of exactly four points, so the corner loop below always compares
        // four against four.
        MatOfPoint selectedPoint = getMatOfPointDocument(gray);

        if (selectedPoint != null) {
            numTimesNotDetected = 0;
            // Recorded on every detected frame, so onPictureSaved scales with the size of the
            // frame whose quad is in detectedPoint.
            previewSizeWidth = mRgba.width();
            previewSizeHeight = mRgba.height();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideScanning();
                }
            });
            List<MatOfPoint> contours = new ArrayList<>();
            contours.add(selectedPoint);

            // The quad is filled on a copy and blended back at 40% copy to 60% frame, so the
            // document shows as a tint and not as a solid shape.
            Mat tempMat = new Mat();
            mRgba.copyTo(tempMat);

            int color = getResources().getColor(R.color.colorPrimaryTrans);

            // The frame is RGBA, so the channels go in that order.
            Scalar scalar = new Scalar(
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color)
            );

            Imgproc.fillConvexPoly(tempMat, selectedPoint, scalar);

            // Creating the mix of images
            Core.addWeighted(tempMat, 0.4, mRgba, 0.6, 0.0, mRgba);
            tempMat.release();

            // Determining if the detection is good
            if (detectedPoint != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.camera_layout).setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });

                boolean lastDetectedIsOk = true;

                Point[] lastDetectedPoints = selectedPoint.toArray();
                Point[] detectedPoints = detectedPoint.toArray();

                for (int i = 0; i < lastDetectedPoints.length; i++) {
                    boolean xIsOk = lastDetectedPoints[i].x >= detectedPoints[i].x * 0.75
                            && lastDetectedPoints[i].x <= detectedPoints[i].x * 1.25;
                    boolean yIsOk = lastDetectedPoints[i].y >= detectedPoints[i].y * 0.75
                            && lastDetectedPoints[i].y <= detectedPoints[i].y * 1.25;

                    if (!(xIsOk && yIsOk)) {
                        Log.d(TAG, "2 last detected points not equal");
                        lastDetectedIsOk = false;
                        break;
                    }
                }

                // A jump restarts the timer and the progress bar; detectedPoint is still set to
                // this frame's quad below, so the next frame is compared against it.
                if (!lastDetectedIsOk) {
                    detectedPoint = null;
                    confidence = 0;
                    startTime = System.currentTimeMillis();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            progressBar.setProgress(0);
                        }
                    });
                } else {
                    confidence++;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The cast applies to the millisecond difference before the division:
                            // 1500 ms gives 15, which the bar caps at its maximum of 10.
                            progressBar.setProgress((int) (System.currentTimeMillis() - startTime) / 100);
                        }
                    });
                }
            }

            // Also runs on the first detection, when there was nothing to compare, so steadiness
            // is always measured from the second detected frame on.
            detectedPoint = selectedPoint;

            // Reached only after one full second with no miss and no jump, because both reset
            // startTime: a quad held steadily from 0 ms reaches 1000 ms, giving 1, which is at
            // least MIN_SECONDS.
            if ((System.currentTimeMillis() - startTime) / 1000 >= MIN_SECONDS) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        setLoading(true);
                    }
                });

                // The loading dialog request above is posted on every frame past the second, but
                // only the first of those frames asks the camera for a photo.
                if (safeToTakePicture) {
                    safeToTakePicture = false;
                    mCustomCamera.takePicture(imagePath);
                }
            }
        } else {
            // A miss restarts the one-second wait and counts toward the 60 needed for the
            // no-detection alert.
            numTimesNotDetected++;
            startTime = System.currentTimeMillis();
            Log.d(TAG, "No detected point");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (showingBitmap) {
                        return;
                    }

                    showScanning();
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(0);

                    // The alert fires once, at 60 or more consecutive misses: the camera thread
                    // may count past 60 before this runs. Any detection resets the count to zero.
                    if (numTimesNotDetected >= 60 && showAlerts && !notDetectionAlertShowed) {
                        notDetectionAlertShowed = true;

                        findViewById(R.id.camera_layout)
                                .setVisibility(View.VISIBLE);

                        showAlertDialog(
                                R.string.coverfyscanner_cannot_detect_title,
                                R.string.coverfyscanner_manual_photo_warning
                        );
                    } else if (!showAlerts || notDetectionAlertShowed) {
                        findViewById(R.id.camera_layout)
                                .setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // This is the blended frame when a quad was found, and the plain RGBA frame from this call
        // otherwise.
        return mRgba;
    }

    private void showScanning() {
        findViewById(R.id.scanning_layout).setVisibility(View.VISIBLE);
    }

    private void hideScanning() {
        findViewById(R.id.scanning_layout).setVisibility(View.GONE);
    }

    private void disableLoading() {
        loadingEnabled = false;
    }

    private void enableLoading() {
        loadingEnabled = true;
    }

    /**
     * The dialog is built once and reused. When loadingEnabled is false the call does nothing, so
     * setLoading(true) calls posted by onCameraFrame while a result is shown are ignored.
     */
    private void setLoading(boolean show) {
        if (!loadingEnabled) {
            return;
        }

        if (loadDialog == null) {
            loadDialog = new ProgressDialog(this);
            loadDialog.setTitle("");
            loadDialog.setMessage(getResources().getString(R.string.coverfyscanner_loading));
            loadDialog.setIndeterminate(true);
            loadDialog.setCancelable(false);
        }

        if (show) {
            if (!loadDialog.isShowing()) {
                loadDialog.show();
            }
        } else {
            if (loadDialog.isShowing()) {
                loadDialog.dismiss();
            }
        }
    }

    /**
     * Crop and warp perspective from a mat
     *
     * @param mat  The source mat where the crop should get the cropped image
     * @param quad The detected corners
     */
    private Mat cropWarpPerspective(Mat mat, MatOfPoint quad) {
        // Sorts the four corners by x+y and x−y. For (10,10), (110,20), (100,200), (5,190) the
        // sums are 20, 130, 300 and 195, so topLeft is (10,10) and bottomRight is (100,200). The
        // differences are 0, 90, −100 and −185, so bottomLeft is (5,190) and topRight is (110,20).
        Point topLeft = null;
        Point topRight = null;
        Point bottomLeft = null;
        Point bottomRight = null;

        // If you sort points x+y smallest will be topLeft and biggest bottomRight
        double smallestXY = 999999;
        double biggestXY = -999999;
        int topLeftIndex = -1, bottomRightIndex = -1;

        // if you subtract x - y smallest will be bottomLeft and biggest topRight
        double smallestYX = 999999;
        double biggestYX = -999999;
        int bottomLeftIndex = -1, topRightIndex = -1;

        Point points[] = quad.toArray();

        for (int i = 0; i < points.length; i++) {
            if (points[i].x + points[i].y < smallestXY) {
                smallestXY = points[i].x + points[i].y;
                topLeftIndex = i;
            }
            if (points[i].x - points[i].y < smallestYX) {
                smallestYX = points[i].x - points[i].y;
                bottomLeftIndex = i;
            }

            if (points[i].x + points[i].y > biggestXY) {
                biggestXY = points[i].x + points[i].y;
                bottomRightIndex = i;
            }
            if (points[i].x - points[i].y > biggestYX) {
                biggestYX = points[i].x - points[i].y;
                topRightIndex = i;
            }
        }

        topLeft = points[topLeftIndex];
        bottomLeft = points[bottomLeftIndex];
        bottomRight = points[bottomRightIndex];
        topRight = points[topRightIndex];

        // Getting the width
        double upperWidth = Math.sqrt(Math.pow(bottomRight.x - topRight.x, 2) + Math.pow(bottomRight.y - topRight.y, 2));
        double downWidth = Math.sqrt(Math.pow(bottomLeft.x - topLeft.x, 2) + Math.pow(bottomLeft.y - topLeft.y, 2));
        // width is the longer of the edges topLeft–bottomLeft and topRight–bottomRight, because
        // those edges are mapped onto the output's horizontal rows below.
        double width = Math.max(upperWidth, downWidth);

        // Getting the height
        double leftHeight = Math.sqrt(Math.pow(bottomLeft.x - bottomRight.x, 2) + Math.pow(bottomLeft.y - bottomRight.y, 2));
        double rightHeight = Math.sqrt(Math.pow(topLeft.x - topRight.x, 2) + Math.pow(topLeft.y - topRight.y, 2));
        // height is the longer of the edges bottomLeft–bottomRight and topLeft–topRight, which are
        // mapped onto the output's columns.
        double height = Math.max(leftHeight, rightHeight);

        // Create an ordered array of the points
        MatOfPoint2f src = new MatOfPoint2f(topLeft, bottomLeft, bottomRight, topRight);

        // Create the points of how the new mat should look like
        MatOfPoint2f dst = new MatOfPoint2f(
                new Point(0, 0),
                new Point(width - 1, 0),
                new Point(width - 1, height - 1),
                new Point(0, height - 1)
        );

        // Get the transform from the matrix
        Mat transformMat = Imgproc.getPerspectiveTransform(src, dst);

        // Apply the transformation
        Mat croppedMat = new Mat((int) height, (int) width, CvType.CV_8UC1); // type: 8uc1 -> texto, 8UC3 color

        // Source order topLeft, bottomLeft, bottomRight, topRight meets targets (0,0), (w−1,0),
        // (w−1,h−1), (0,h−1). The quad's left edge therefore lands on the top row, so the warp
        // transposes it; with the horizontal flip below, the net result is a quarter turn
        // clockwise. The output takes its type from the source mat.
        Imgproc.warpPerspective(mat, croppedMat, transformMat, new Size(width, height));
        transformMat.release();

        // Flip the image
        Core.flip(croppedMat, croppedMat, 1);

        return croppedMat;
    }

    /**
     * Return the first four-corner polygon, among the five biggest contours, that covers
     * at least a quarter of the mat
     *
     * @param mat The mat to search for counters
     */
    private MatOfPoint getMatOfPointDocument(Mat mat) {
        // Takes a single-channel frame and returns a new four-point quad or null. It blurs, finds
        // Canny edges, turns every contour into its convex hull, sorts the hulls by area largest
        // first, and tests at most five of them.
        MatOfPoint selectedPoint = null;

        MatOfInt hull = new MatOfInt();
        // Example: a 640×480 frame gives 307200, so a hull needs an area of at least 76800 to
        // qualify.
        double imageArea = mat.width() * mat.height();

        // The 5×5 blur smooths noise before Canny marks edges with thresholds of 40 and 180; the
        // result overwrites the shared scratch mat.
        Imgproc.GaussianBlur(mat, mIntermediateMat, new Size(5, 5), 0);
        Imgproc.Canny(mIntermediateMat, mIntermediateMat, 40, 180);

        List<MatOfPoint> contours = new ArrayList<>();
        //Create matrix for the hierarchy
        Mat hierarchy = new Mat();

        // RETR_LIST returns every contour with no nesting, so inner outlines compete with outer
        // ones on area alone.
        Imgproc.findContours(mIntermediateMat, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        // Polygon contours
        for (int i = 0; i < contours.size(); i++) {
            // convert to hull
            Imgproc.convexHull(contours.get(i), hull);
            // convexHull gives indices into the contour, so they are mapped back to points before
            // the area sort.
            contours.set(i, convertIndexesToPoints(contours.get(i), hull));
        }

        //Now sort contours in descending order - based on area (larger area shows first)
        Collections.sort(contours, new Comparator<MatOfPoint>() {
            @Override
            public int compare(MatOfPoint o1, MatOfPoint o2) {
                if (Imgproc.contourArea(o1) > Imgproc.contourArea(o2))
                    return -1;
                if (Imgproc.contourArea(o1) < Imgproc.contourArea(o2))
                    return 1;
                return 0;
            }
        });

        // Keep only the five biggest contours
        if (contours.size() > 5) {
            // subList is a view of the sorted list; only these five are tested.
            contours = contours.subList(0, 5);
        }

        Log.d(TAG, "Num of items in list " + contours.size());

        for (MatOfPoint drawContour : contours) {
            //copy points to new object (OpenCV internal reason)
            MatOfPoint2f contourPoly = new MatOfPoint2f(drawContour.toArray());
            double perimeter = Imgproc.arcLength(contourPoly, true);

            //approximate contour poly. to poly. with accuracy ~10% of perimeter
            MatOfPoint2f outContour = new MatOfPoint2f();
            // A tolerance of 10% of the perimeter merges near-straight stretches, so a slightly
            // bent page edge still comes out as four points.
            Imgproc.approxPolyDP(contourPoly, outContour, 0.10 * perimeter, true);

            Log.d(TAG, "Points length in approx " + outContour.toArray().length);

            double minArea = imageArea * 0.25;

            Log.d(TAG, "Area comparison: " + Imgproc.contourArea(drawContour) + " >= " + minArea);

            // select biggest 4 angles polygon
            if (outContour.toArray().length == 4 && Imgproc.contourArea(drawContour) >= minArea) {
                selectedPoint = new MatOfPoint(outContour.toArray());
                break;
            }
        }

        return selectedPoint;
    }

    /**
     * Builds a point list from the hull indices in the order convexHull returned them; every index
     * must be valid for the contour.
     */
    private MatOfPoint convertIndexesToPoints(MatOfPoint contour, MatOfInt indexes) {
        int[] arrIndex = indexes.toArray();
        Point[] arrContour = contour.toArray();
        Point[] arrPoints = new Point[arrIndex.length];

        for (int i = 0; i < arrIndex.length; i++) {
            arrPoints[i] = arrContour[arrIndex[i]];
        }

        MatOfPoint hull = new MatOfPoint();
        hull.fromArray(arrPoints);

        return hull;
    }

    /**
     * Save a mat to disk.
     *
     * @param mat The mat to save
     * @param url The destination to save the file including the file name
     */
    private Bitmap saveMatToDisk(Mat mat, String url) {
        // The bitmap takes the mat's columns and rows as width and height. The returned bitmap is
        // the one written to disk, so the screen shows what the file holds.
        final Bitmap bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bmp);
        saveBitmapToDisk(bmp, url);

        return bmp;
    }

    /**
     * Writes a JPEG at quality 100. Failures are printed and not thrown, so callers carry on as if
     * the write succeeded; the stream is closed in finally either way.
     */
    private void saveBitmapToDisk(Bitmap bmp, String url) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(url);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Touches views, so both callers post it to the UI thread. It hides the camera and scanning
     * views and shows the result.
     */
    private void showBitmap(Bitmap bitmap) {
        showingBitmap = true;
        progressBar.setVisibility(View.GONE);
        findViewById(R.id.custom_camera).setVisibility(View.GONE);
        findViewById(R.id.camera_layout).setVisibility(View.GONE);
        hideScanning();

        ((ImageView) findViewById(R.id.result_imageview)).setImageBitmap(bitmap);
        findViewById(R.id.result_layout).setVisibility(View.VISIBLE);

        // Must come before disableLoading: once loading is disabled, setLoading returns early and
        // could no longer dismiss the dialog.
        setLoading(false);
        disableLoading();
    }

    @Override
    public void onPictureSaved() {
        // Called through the camera listener after takePicture has written imagePath; a missing
        // file ends the call with no change to the views.
        final File saveFile = new File(imagePath);
        if (!saveFile.exists()) {
            return;
        }

        final Bitmap bitmap = BitmapFactory.decodeFile(saveFile.getAbsolutePath());

        // A picture from the capture button takes this path until cancel clears manualCapture:
        // the file is rotated 90° and rewritten, with no corner crop.
        if (manualCapture) {
            mCustomCamera.disableView();

            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBitmap(rotatedBitmap);
                }
            });

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(imagePath);
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    // Ignore
                }
            }

            return;
        }

        // Converting bitmap to mat
        Bitmap drawableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Mat tempPic = new Mat(drawableBitmap.getHeight(), drawableBitmap.getWidth(), CvType.CV_8UC1);
        Utils.bitmapToMat(drawableBitmap, tempPic);
        bitmap.recycle();

        // Scaling to match the preview and picture
        double picWidth = tempPic.width();
        double previewWidth = previewSizeWidth;
        double scalePicToPreviewWidth = picWidth / previewWidth;

        double picHeight = tempPic.height();
        double previewHeight = previewSizeHeight;
        double scalePicToPreviewHeight = picHeight / previewHeight;

        MatOfPoint sizedDetectedPoints = new MatOfPoint();
        // On a two-channel point mat, x is scaled by the width ratio and y by the height ratio.
        // For a 1280×720 preview and a 3840×2160 photo both ratios are 3, so corner (400,200)
        // becomes (1200,600).
        Core.multiply(detectedPoint, new Scalar(scalePicToPreviewWidth, scalePicToPreviewHeight), sizedDetectedPoints);
        Mat croppedPicMat = cropWarpPerspective(tempPic, sizedDetectedPoints);

        // Saving the image
        final Bitmap croppedBitmap = saveMatToDisk(croppedPicMat, imagePath);
        croppedPicMat.release();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBitmap(croppedBitmap);
            }
        });

        // Only the automatic path re-arms capture here; the manual path returns earlier without
        // changing it.
        safeToTakePicture = true;
    }

    /**
     * Equalizes the histogram for an image.
     * first transform the image to gray, then equalize it
     *
     * @param mat The mat to equalize
     * @return Mat
     */
    private Mat equalizeHist(Mat mat) {
        // Writes into a new mat and leaves the input unchanged; the result is single-channel, with
        // its histogram spread over 0–255.
        Mat grayImg = new Mat();
        Imgproc.cvtColor(mat, grayImg, Imgproc.COLOR_BGR2GRAY);
        Imgproc.equalizeHist(grayImg, grayImg);

        return grayImg;
    }

    /**
     * Runs grabCut seeded from a 1×1 rectangle at the origin, so only that pixel starts as
     * probable foreground and the rest as background. Foreground pixels are then laid over a white
     * background of the same size. The input mat is changed, because the rectangle is drawn onto
     * it.
     */
    private Mat grabCutAlgorithm(Mat mat) {
        final Mat background = new Mat(mat.size(), CvType.CV_8UC3, new Scalar(255, 255, 255));

        final Mat firstMask = new Mat();
        final Mat bgdModel = new Mat();
        final Mat fgdModel = new Mat();
        final Mat mask2 = new Mat(1, 1, CvType.CV_8UC1, new Scalar(Imgproc.GC_PR_FGD));
        final Rect rect = new Rect();

        final Point p1 = new Point();
        final Point p2 = new Point();
        p1.x = 0;
        p1.y = 0;
        p2.x = 1;
        p2.y = 1;

        // Rect.set reads x, y, width, height from the array, giving a 1×1 rectangle at (0,0).
        rect.set(new double[]{p1.x, p1.y, p2.x, p2.y});

        Imgproc.grabCut(mat, firstMask, rect, bgdModel, fgdModel, 5, Imgproc.GC_INIT_WITH_RECT);
        // The mask becomes 255 where grabCut marked a pixel as probable foreground and 0
        // elsewhere.
        Core.compare(firstMask, mask2, firstMask, Core.CMP_EQ);

        Mat foreground1 = new Mat(mat.size(), CvType.CV_8UC3, new Scalar(255, 255, 255));

        mat.copyTo(foreground1, firstMask);

        // Drawing the rectangle
        Imgproc.rectangle(mat, p1, p2, new Scalar(255, 0, 0, 255));

        Mat resizedBg = new Mat();
        Imgproc.resize(background, resizedBg, foreground1.size());

        Mat resized_mask = new Mat(foreground1.size(), CvType.CV_8UC1, new Scalar(255, 255, 255));
        Imgproc.cvtColor(foreground1, resized_mask, Imgproc.COLOR_BGR2GRAY);

        // The inverted threshold at 254 gives 255 for every pixel of gray value 254 or less, so
        // every pixel that is not pure white joins the mask.
        Imgproc.threshold(resized_mask, resized_mask, 254, 255, Imgproc.THRESH_BINARY_INV);

        System.out.println();

        Mat blackMat = new Mat(1, 1, CvType.CV_8UC3, new Scalar(0, 0, 0));

        Mat finalMat = new Mat();

        // Copying the background into the result
        resizedBg.copyTo(finalMat);

        // set pixels in destination image that under the mask to black
        resizedBg.setTo(blackMat, resized_mask);

        // copy every pixel in foreground according the mask to your destination image
        Core.add(resizedBg,foreground1, finalMat, resized_mask);

        firstMask.release();
        mask2.release();
        bgdModel.release();
        fgdModel.release();
        blackMat.release();

        return finalMat;
    }

    /**
     * Convert to gray and apply an adaptive threshold
     */
    private Mat clearImage(Mat mat) {
        // Returns a new binary mat and leaves the input unchanged.
        Mat adaptiveTh = new Mat(mat.size(), CvType.CV_8UC1);
        Mat gray = new Mat(mat.size(), CvType.CV_8UC1);
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGR2GRAY);
        // A pixel becomes 255 when it is above its 15×15 neighbourhood mean minus 40, and 0
        // otherwise. With a local mean of 200 the cut-off is 160, so 150 turns black and 170 stays
        // white.
        Imgproc.adaptiveThreshold(gray, adaptiveTh, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 15, 40);

        return adaptiveTh;
    }

    /**
     * Returns a mask of pixels at or below maxBgTolerance, joined with the filled inside of the
     * first contour those pixels form.
     */
    private Mat getHoles(Mat mat, int maxBgTolerance) {

        Mat mask = new Mat(mat.size(), CvType.CV_8UC1);

        Mat bw = new Mat();
        Mat invertBw = new Mat();
        Mat holesInvert = new Mat();
        List<MatOfPoint> contours = new ArrayList<>();

        Imgproc.cvtColor(mat, mask, Imgproc.COLOR_BGR2GRAY);
        // Pixels brighter than maxBgTolerance become 255; the bitwise_not below makes the dark
        // pixels the white ones.
        Imgproc.threshold(mask, bw, maxBgTolerance, 255, Imgproc.THRESH_BINARY);

        Core.bitwise_not(bw, invertBw);

        Imgproc.findContours(invertBw, contours, new Mat(), Imgproc.RETR_CCOMP, Imgproc.CHAIN_APPROX_SIMPLE);
        // Index 0 fills only the first contour found, and the OR below adds back every dark pixel
        // from the threshold.
        Imgproc.drawContours(invertBw, contours, 0, new Scalar(255, 255, 255), Imgproc.FILLED);
        Core.bitwise_not(bw, holesInvert);
        Core.bitwise_or(invertBw, holesInvert, invertBw);

        return invertBw;
    }

    /**
     * Builds a mask from getHoles, closes its gaps at quarter resolution, scales it back to full
     * size, and copies only the masked pixels of the input into a new mat; pixels outside the mask
     * stay zero.
     */
    private Mat removeBackground(Mat mat, int maxBgTolerance) {
        // Getting the bg hole of the mat
        Mat holes = getHoles(mat, maxBgTolerance);
        Mat resized = new Mat();

        // When the target size is given it takes priority over the scale factors. A 1000×800 mask
        // becomes 250×200.
        Imgproc.resize(holes, resized, new Size(holes.width() * 0.25, holes.height() * 0.25), 0.25, 0.25, Imgproc.INTER_LINEAR);

        int borderSize = 20;
        Mat border = new Mat();
        // A 20-pixel zero border around the 250×200 mask gives 290×240, so the growing kernels
        // have room beyond the original edges.
        Core.copyMakeBorder(resized, border, borderSize, borderSize, borderSize, borderSize, Core.BORDER_CONSTANT);

        // Fifteen closings with elliptical kernels of diameter 3, 5, …, 31 fill gaps of growing
        // size in turn.
        for (int i = 1; i <= 15; i++) {
            // Growing the kernel each iteration
            int size = i * 2 + 1;
            Imgproc.morphologyEx(border, border, Imgproc.MORPH_CLOSE,
                    Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(size, size)));
        }

        Mat mask = new Mat();
        // Cuts the padded result back to exactly the unpadded region before it is scaled to the
        // input's size.
        Rect rect = new Rect(borderSize, borderSize, resized.cols(), resized.rows());

        Mat cropped = new Mat(border, rect);
        Imgproc.resize(cropped, mask, new Size(mat.width(), mat.height()));

        Mat newMask = new Mat();
        mat.copyTo(newMask, mask);

        return newMask;
    }

    /**
     * Returns true only when the camera permission is granted, plus write storage on API 18 and
     * below. Otherwise it shows the explanation dialog when a rationale is due, or else requests
     * the permissions, and returns false; the view is then enabled from
     * onRequestPermissionsResult.
     */
    private boolean hasPermissions() {
        int permissionCheckCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        String[] permissions = {Manifest.permission.CAMERA};
        int permissionCheckWriteStorage = PackageManager.PERMISSION_GRANTED;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            permissionCheckWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        if (permissionCheckWriteStorage == PackageManager.PERMISSION_GRANTED
                && permissionCheckCamera == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            boolean showRationaleWrite = false;

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                showRationaleWrite = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            boolean showRationaleCamera = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);

            if (showRationaleWrite || showRationaleCamera) {
                showPermissionExplanationDialog();
            } else {
                ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST);
            }

            return false;
        }
    }

    /**
     * Once any result is denied, accepted stays false for the rest of the loop. An empty
     * grantResults array leaves accepted true, and the view is enabled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            boolean accepted = true;

            for (int grantResult : grantResults) {
                if (!accepted || grantResult != PackageManager.PERMISSION_GRANTED) {
                    accepted = false;
                } else {
                    accepted = true;
                }
            }

            if (!accepted) {
                showPermissionExplanationDialog();
            } else {
                mCustomCamera.enableView();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * If permissions were not accepted, show explanation to user
     */
    private void showPermissionExplanationDialog() {
        // The OK button only closes the dialog; nothing here asks for the permissions again.
        new AlertDialog.Builder(this)
                .setMessage(R.string.coverfyscanner_error_permissions)
                .setPositiveButton(R.string.coverfyscanner_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                }).show();
    }
}
