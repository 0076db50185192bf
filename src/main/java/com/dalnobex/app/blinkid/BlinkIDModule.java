/*
 * Exposes a native module named BlinkID whose scan opens the Microblink document verification
 * screen for a machine-readable travel document. It resolves a JavaScript promise with the
 * holder's data and the paths of both side images. scan stores the promise, recognizer and bundle
 * in fields. The listener registered in the constructor reads those fields when the screen returns
 * with REQUEST_CODE, so the two steps share that state. A valid result resolves the promise, and
 * an invalid or canceled scan rejects it; both clear the stored promise.
 */
package com.dalnobex.app.blinkid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.microblink.MicroblinkSDK;
import com.microblink.entities.recognizers.Recognizer;
import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.entities.recognizers.blinkid.mrtd.MrtdCombinedRecognizer;
import com.microblink.entities.recognizers.blinkid.mrtd.MrzResult;
import com.microblink.image.Image;
import com.microblink.intent.IntentDataTransferMode;
import com.microblink.locale.LanguageUtils;
import com.microblink.results.date.Date;
import com.microblink.uisettings.ActivityRunner;
import com.microblink.uisettings.DocumentVerificationUISettings;

import java.io.FileOutputStream;
import java.io.IOException;

public class BlinkIDModule extends ReactContextBaseJavaModule {
  private static final String ERROR_ACTIVITY_DOES_NOT_EXIST = "ERROR_ACTIVITY_DOES_NOT_EXIST";
  private static final String ERROR_LICENSE_KEY_NOT_SET = "ERROR_LICENSE_KEY_NOT_SET";
  private static final String STATUS_INVALID_SCAN = "STATUS_INVALID_SCAN";
  private static final String STATUS_SCAN_CANCELED = "STATUS_SCAN_CANCELED";
  /**
   * Checked in onActivityResult so results of other activities started from the same activity are
   * ignored.
   */
  private static final int REQUEST_CODE = 6666;

  /**
   * Promise of the scan in progress, or null when there is none.
   */
  private Promise mScanPromise;
  private RecognizerBundle mRecognizerBundle;
  private MrtdCombinedRecognizer mrtdRecognizer;
  private String baseFilename;

  public BlinkIDModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addActivityEventListener(mScanActivityListener);
  }

  @Override
  public String getName() {
    return "BlinkID";
  }

  /**
   * A no-op when no promise is pending, so a scan is settled at most once through this path.
   */
  private void rejectPromise(String code, String message) {
    if (mScanPromise == null) {
      return;
    }

    mScanPromise.reject(code, message);
    mScanPromise = null;
  }

  @ReactMethod
  public void scan(String licenseKey, Promise promise) {
    // Stored before the checks below, so their early rejections reach this caller through
    // rejectPromise.
    mScanPromise = promise;

    Activity mCurrentActivity = getCurrentActivity();

    if (mCurrentActivity == null) {
      rejectPromise(ERROR_ACTIVITY_DOES_NOT_EXIST, "Activity does not exist");
      return;
    }

    // Images go under the app's external Pictures directory; the trailing slash lets
    // saveBitmapToDisk append a file name directly.
    baseFilename = mCurrentActivity
        .getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        .getPath() + "/";

    if (licenseKey == null || licenseKey.isEmpty()) {
      rejectPromise(ERROR_LICENSE_KEY_NOT_SET, "License key not set");
      return;
    }

    // In this transfer mode the recognizer bundle travels through intents, and loadFromIntent in
    // the listener reads the result back into the same bundle.
    MicroblinkSDK.setLicenseKey(licenseKey, mCurrentActivity);
    MicroblinkSDK.setIntentDataTransferMode(IntentDataTransferMode.PERSISTED_OPTIMISED);

    mrtdRecognizer = new MrtdCombinedRecognizer();
    // Needed so the result has the full front and back images that are saved below.
    mrtdRecognizer.setReturnFullDocumentImage(true);
    mRecognizerBundle = new RecognizerBundle(mrtdRecognizer);

    DocumentVerificationUISettings settings = new DocumentVerificationUISettings(mRecognizerBundle);

    // Sets the scan screen's language to Spanish, with no country.
    LanguageUtils.setLanguageAndCountry("es", "", getCurrentActivity());
    ActivityRunner.startActivityForResult(getCurrentActivity(), REQUEST_CODE, settings);
  }

  private final ActivityEventListener mScanActivityListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
      // A null promise here means this scan was already settled, so a late result is dropped.
      if (requestCode != REQUEST_CODE || mScanPromise == null) {
        return;
      }

      if (resultCode == Activity.RESULT_OK) {
        // Refills mRecognizerBundle, and with it mrtdRecognizer, from the returned intent; this
        // must come before getResult.
        mRecognizerBundle.loadFromIntent(intent);

        MrtdCombinedRecognizer.Result result = mrtdRecognizer.getResult();
        if (result.getResultState() != Recognizer.Result.State.Valid) {
          rejectPromise(STATUS_INVALID_SCAN, "Scan result is not valid");
          return;
        }

        WritableMap scanResult = Arguments.createMap();
        WritableMap userData = Arguments.createMap();

        MrzResult mrzResult = result.getMrzResult();
        userData.putString("name", this.ucFirst(mrzResult.getSecondaryId()));

        String primaryId = mrzResult.getPrimaryId();
        // Only the first two tokens, split on runs of spaces, are used. For example, "GARCIA LOPEZ"
        // gives surname "Garcia" and lastname "Lopez".
        if (primaryId.contains(" ")) {
          String[] primaryIds = primaryId.split(" +");
          userData.putString("surname", this.ucFirst(primaryIds[0]));
          userData.putString("lastname", this.ucFirst(primaryIds[1]));
        } else {
          userData.putString("surname", this.ucFirst(primaryId));
        }

        // Removes the '<' fillers, so "12345678<<<" becomes "12345678".
        userData.putString("nif", mrzResult.getOpt1().replace("<", ""));
        // Any value other than "F", including an empty one, maps to "male".
        userData.putString("gender", "F".equals(mrzResult.getGender()) ? "female" : "male");

        Date date = mrzResult.getDateOfBirth().getDate();
        // Month and day are padded to two digits, so year 1985, month 3 and day 7 give
        // "1985-03-07"; the year is printed as returned.
        userData.putString("birthdate", "" + date.getYear() + "-" + (date.getMonth() < 10 ? "0" : "") + date.getMonth() + "-" + (date.getDay() < 10 ? "0" : "") + date.getDay());
        Date expirationDate = mrzResult.getDateOfExpiry().getDate();
        userData.putString("expiration_date", "" + expirationDate.getYear() + "-" + (expirationDate.getMonth() < 10 ? "0" : "") + expirationDate.getMonth() + "-" + (expirationDate.getDay() < 10 ? "0" : "") + expirationDate.getDay());

        scanResult.putMap("user", userData);

        Image frontImage = result.getFullDocumentFrontImage();
        Image backImage = result.getFullDocumentBackImage();

        String frontFilename = saveBitmapToDisk(frontImage.convertToBitmap(), "front");
        String backFilename = saveBitmapToDisk(backImage.convertToBitmap(), "back");

        scanResult.putString("front", "file://" + frontFilename);
        scanResult.putString("back", "file://" + backFilename);

        // Resolves with a map holding "user", "front" and "back", then clears the pending promise.
        mScanPromise.resolve(scanResult);
        mScanPromise = null;
        return;
      }

      // Result codes other than OK and CANCELED fall through with no action.
      if (resultCode == Activity.RESULT_CANCELED) {
        Log.e("BLINK", "Scan canceled");
        rejectPromise(STATUS_SCAN_CANCELED, "Scanning has been canceled");
        return;
      }
    }

    // Writes a JPEG at quality 100 to baseFilename plus the current millis, the side and ".jpg",
    // so both sides saved in one millisecond keep their own files. Returns that path, or null on
    // any exception. The stream is closed in every case.
    private String saveBitmapToDisk(Bitmap bitmap, String side) {
      FileOutputStream out = null;
      // At millis 1234 the front image goes to baseFilename followed by "1234-front.jpg".
      String file = baseFilename + System.currentTimeMillis() + "-" + side + ".jpg";

      try {
        out = new FileOutputStream(file);
        // 100 is the highest JPEG quality, so the least detail is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return file;
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      } finally {
        try {
          if (out != null) {
            out.close();
          }
        } catch (IOException ignored) {
        }
      }
    }

    // For example, "GARCIA" becomes "Garcia". An empty input, such as the secondary id of a holder
    // with one name only, stays empty.
    private String ucFirst(String input) {
      if (input.isEmpty()) {
        return input;
      }
      return input.substring(0, 1).toUpperCase() + input.substring(1).toLowerCase();
    }
  };
}
