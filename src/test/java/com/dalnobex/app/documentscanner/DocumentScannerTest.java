/*
 * Runs DocumentScannerActivity under Robolectric with a shadow camera whose preview frames and
 * pictures are both drawn from one synthetic scene: dark ground, plus a bright rectangle when
 * document is set. The tests cover the initial alert, automatic capture of a steady document, the
 * manual fallback when nothing is found, recreation, the camera permission, and how results and
 * cancellations reach the JS callbacks. startScanner launches the app, asks the module for the
 * scanner and builds that activity from the recorded intent. finishScanner hands the scanner's
 * result back to the main activity.
 */
package com.dalnobex.app.documentscanner;

import static com.dalnobex.app.TestApp.Calls.of;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.dalnobex.app.MainActivity;
import com.dalnobex.app.R;
import com.dalnobex.app.TestApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Instrumented, so that the scanner's clock is the looper's.
@Config(shadows = DocumentScannerTest.PictureCamera.class, instrumentedPackages = "com.dalnobex.app.documentscanner")
public class DocumentScannerTest {
  /**
   * The device's camera: its picture is the scene in front of it, at twice the preview size, and
   * taking it stops the preview.
   */
  @Implements(Camera.class)
  public static class PictureCamera extends ShadowCamera {
    /**
     * Static, because the shadow and scene() share it; setUp clears it so one test's document
     * never carries into the next.
     */
    static boolean document;
    /**
     * Robolectric injects the Camera this shadow belongs to.
     */
    @RealObject Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
      ByteArrayOutputStream picture = new ByteArrayOutputStream();
      // The picture is 1280x960, twice the 640x480 preview, saved at JPEG quality 95.
      scene(1280, 960).compress(Bitmap.CompressFormat.JPEG, 95, picture);
      // The preview is stopped before the callback, which is why cancelling a capture has to start
      // the preview again.
      camera.stopPreview();
      jpeg.onPictureTaken(picture.toByteArray(), camera);
    }
  }

  private MainActivity main;
  private TestApp.Calls success = new TestApp.Calls();
  private TestApp.Calls failure = new TestApp.Calls();
  private ShadowActivity.IntentForResult request;
  private ActivityController<DocumentScannerActivity> controller;
  private DocumentScannerActivity scanner;

  /** A dark ground, with a bright document covering well over a quarter of it when there is one. */
  static Bitmap scene(int width, int height) {
    // The rectangle runs from 3/16 to 13/16 of each side, about 39% of the area; at 1280x960 that
    // is 800x600 pixels starting at (240, 180).
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(20, 20, 20));
    if (PictureCamera.document) {
      Paint white = new Paint();
      white.setColor(Color.rgb(230, 230, 230));
      new Canvas(bitmap).drawRect(width * 3 / 16f, height * 3 / 16f, width * 13 / 16f, height * 13 / 16f, white);
    }
    return bitmap;
  }

  /** The same scene as an NV21 preview frame of 640x480. */
  private static byte[] frame() {
    int[] pixels = new int[640 * 480];
    scene(640, 480).getPixels(pixels, 0, 640, 0, 0, 640, 480);
    // NV21 is a full luma plane followed by interleaved chroma at quarter resolution, so
    // 640*480*3/2 = 460800 bytes. The value 128 makes the chroma neutral, and each luma byte takes
    // the pixel's red value, which equals its grey level because the scene is grey.
    byte[] nv21 = new byte[640 * 480 * 3 / 2];
    Arrays.fill(nv21, (byte) 128);
    for (int i = 0; i < pixels.length; i++) nv21[i] = (byte) Color.red(pixels[i]);
    return nv21;
  }

  private void feed(int frames) {
    // The camera sits in the custom_camera view's private mCamera field, which stays null until
    // the permission is granted.
    Camera camera = ReflectionHelpers.getField(scanner.findViewById(R.id.custom_camera), "mCamera");
    for (int i = 0; i < frames; i++) {
      ((ShadowCamera) shadowOf(camera)).invokePreviewCallback(frame());
    }
  }

  private static void clickAlert(int titleOrMessage) {
    AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    String text = RuntimeEnvironment.getApplication().getString(titleOrMessage);
    ShadowAlertDialog shadow = shadowOf(alert);
    // The alert must be showing and carry the string as either its title or its message. Its
    // positive button is then pressed, and the looper is idled so the click's work runs.
    assertTrue(alert.isShowing() && (text.contentEquals(shadow.getTitle()) || text.contentEquals(shadow.getMessage())));
    alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private boolean shown(int id) {
    return scanner.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void startScanner(boolean cameraAllowed) throws Exception {
    main = TestApp.launch().get();
    // Granting CAMERA first lets the scanner open the camera during setup; otherwise it has to ask
    // for the permission.
    if (cameraAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    ((DocumentScannerModule) TestApp.module("DocumentScanner")).startScanner(true, success, failure);
    request = shadowOf(main).getNextStartedActivityForResult();
    assertTrue(request.intent.getBooleanExtra("showAlerts", false));
    // The module's request is only recorded, so the scanner activity is built from that intent
    // here.
    controller = Robolectric.buildActivity(DocumentScannerActivity.class, request.intent).setup();
    scanner = controller.get();
  }

  private void finishScanner() {
    // Returns the scanner's result code and data to the main activity under the recorded request,
    // as the system would once the scanner finishes.
    shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
  }

  private static int[] jpegSize(String path) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    assertEquals("image/jpeg", options.outMimeType);
    return new int[] {options.outWidth, options.outHeight};
  }

  /** With the alert's OK, a document held still for a second is taken and shown cropped. */
  private String captureDocument() {
    clickAlert(R.string.coverfyscanner_initial_warning_title);
    PictureCamera.document = true;
    // A single document frame is not enough: the capture happens only on a frame that arrives
    // after the document has stayed in view for more than a second of looper time, here 1100 ms.
    feed(1);
    assertFalse(shown(R.id.result_layout));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    feed(1);
    assertTrue(shown(R.id.result_layout) && !shown(R.id.custom_camera));
    return ReflectionHelpers.getField(scanner, "imagePath");
  }

  @Before
  public void setUp() {
    PictureCamera.document = false;
  }

  @Test
  public void documentFoundIsCroppedAndReachesJs() throws Exception {
    startScanner(true);
    String imagePath = captureDocument();

    // OK finishes the scanner, and finishScanner then hands its result back.
    scanner.findViewById(R.id.ok_capture).performClick();
    assertTrue(scanner.isFinishing());
    finishScanner();

    // success receives a single JSON string. manual is false for an automatic capture, and
    // imageUri is the path the scanner held.
    JSONObject result = new JSONObject((String) success.only().get(0));
    assertFalse(result.getBoolean("manual"));
    assertEquals(imagePath, result.getString("imageUri"));
    int[] size = jpegSize(imagePath);
    // The crop is the document, turned a quarter: 600x800 at the picture's scale.
    assertTrue(Arrays.toString(size), Math.abs(size[0] - 600) < 12 && Math.abs(size[1] - 800) < 12);
    // Handing the same result back again adds no success call, so the callbacks are used only
    // once.
    finishScanner();
    assertEquals(1, success.calls.size());
    assertTrue(failure.calls.isEmpty());
  }

  @Test
  public void cancelCaptureDeletesThePictureAndRestartsThePreview() throws Exception {
    startScanner(true);
    String imagePath = captureDocument();

    scanner.findViewById(R.id.cancel_capture).performClick();

    // Cancelling the capture deletes the file and returns to the live preview.
    assertFalse(new File(imagePath).exists());
    assertTrue(shown(R.id.custom_camera) && !shown(R.id.result_layout));
    Camera camera = ReflectionHelpers.getField(scanner.findViewById(R.id.custom_camera), "mCamera");
    assertTrue(shadowOf(camera).isPreviewing());
  }

  @Test
  public void nothingFoundOffersAManualPictureTurnedAQuarter() throws Exception {
    startScanner(true);
    clickAlert(R.string.coverfyscanner_initial_warning_title);
    // With no document, the fallback appears on the 60th frame: after 59 frames camera_layout is
    // still hidden.
    feed(59);
    assertFalse(shown(R.id.camera_layout));
    feed(1);
    assertTrue(shown(R.id.camera_layout));
    clickAlert(R.string.coverfyscanner_cannot_detect_title);

    // The manual picture is kept whole and turned a quarter, so the 1280x960 picture is saved as
    // 960x1280.
    scanner.findViewById(R.id.camera_action).performClick();
    assertTrue(shown(R.id.result_layout));
    scanner.findViewById(R.id.ok_capture).performClick();
    finishScanner();

    JSONObject result = new JSONObject((String) success.only().get(0));
    assertTrue(result.getBoolean("manual"));
    assertArrayEquals(new int[] {960, 1280}, jpegSize(result.getString("imageUri")));
  }

  @Test
  public void stateSurvivesRecreation() throws Exception {
    startScanner(true);
    clickAlert(R.string.coverfyscanner_initial_warning_title);
    String imagePath = ReflectionHelpers.getField(scanner, "imagePath");
    AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();

    // Recreation keeps imagePath and shows no second alert; the latest dialog is still the one
    // from before.
    scanner = controller.recreate().get();

    assertEquals(imagePath, ReflectionHelpers.getField(scanner, "imagePath"));
    assertTrue(alert == ShadowAlertDialog.getLatestDialog());
  }

  @Test
  public void cameraPermissionIsAskedAndExplainedWhenRefused() throws Exception {
    startScanner(false);
    // Without the permission, the scanner requests CAMERA with request code 1234 and opens no
    // camera.
    assertEquals(of(1234, Manifest.permission.CAMERA),
        of(shadowOf(scanner).getLastRequestedPermission().requestCode, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]));
    assertNull(ReflectionHelpers.getField(scanner.findViewById(R.id.custom_camera), "mCamera"));

    String[] camera = {Manifest.permission.CAMERA};
    // A denial shows the permissions alert and still opens no camera; a later grant through the
    // same method opens it.
    scanner.onRequestPermissionsResult(1234, camera, new int[] {PackageManager.PERMISSION_DENIED});
    clickAlert(R.string.coverfyscanner_error_permissions);
    assertNull(ReflectionHelpers.getField(scanner.findViewById(R.id.custom_camera), "mCamera"));

    scanner.onRequestPermissionsResult(1234, camera, new int[] {PackageManager.PERMISSION_GRANTED});
    assertNotNull(ReflectionHelpers.getField(scanner.findViewById(R.id.custom_camera), "mCamera"));
  }

  @Test
  public void cancelledErrorAndStrayResults() throws Exception {
    main = TestApp.launch().get();
    DocumentScannerModule module = TestApp.module("DocumentScanner");
    // A result for request code 1 reaches the main activity first; even though it carries an
    // imageUri, it must not touch the scanner callbacks.
    Intent data = new Intent().putExtra("imageUri", "x.jpg");
    main.startActivityForResult(new Intent("other"), 1);
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, data);

    module.startScanner(false, success, failure);
    Intent scan = shadowOf(main).getNextStartedActivity();
    // A cancelled scan reports to failure with E_SCANNER_CANCELLED.
    shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
    assertEquals(of("E_SCANNER_CANCELLED", "Scanner was cancelled"), failure.only());

    failure = new TestApp.Calls();
    module.startScanner(false, success, failure);
    scan = shadowOf(main).getNextStartedActivity();
    // Any other result code, here RESULT_FIRST_USER, is reported as E_SCANNER_ERROR. The OK that
    // follows for the same request adds nothing, so success stays empty.
    shadowOf(main).receiveResult(scan, Activity.RESULT_FIRST_USER, data);
    shadowOf(main).receiveResult(scan, Activity.RESULT_OK, data);
    assertEquals(of("E_SCANNER_ERROR", "There was an error in scanner"), failure.only());
    assertTrue(success.calls.isEmpty());
  }
}
