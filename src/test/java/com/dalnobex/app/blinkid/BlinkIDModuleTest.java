/*
 * Tests BlinkIDModule's scan flow around a licence check that throws for the key used here.
 * scanBehindTheLicenceCheck writes, through reflection, the fields a passed check leaves: the
 * pending promise, the recognizer, its bundle and the output folder. It then starts the SDK's
 * verification activity itself and keeps the request. Each test delivers a hand-built result
 * against that request and reads what the promise received.
 */
package com.dalnobex.app.blinkid;

import static com.dalnobex.app.TestApp.Calls.of;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import com.dalnobex.app.MainActivity;
import com.dalnobex.app.TestApp;
import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.entities.recognizers.blinkid.mrtd.MrtdCombinedRecognizer;
import com.microblink.uisettings.ActivityRunner;
import com.microblink.uisettings.DocumentVerificationUISettings;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlinkIDModuleTest {
  private MainActivity activity;
  private BlinkIDModule blinkId;
  /**
   * The intent the activity asked for; results are delivered against it, so they carry request
   * code 6666.
   */
  private Intent scanRequest;

  /** Puts the module in the state that a passed licence check leaves, and starts the scan activity. */
  private TestApp.Calls scanBehindTheLicenceCheck() throws Exception {
    activity = TestApp.launch().get();
    blinkId = TestApp.module("BlinkID");
    TestApp.Calls promise = new TestApp.Calls();
    MrtdCombinedRecognizer recognizer = new MrtdCombinedRecognizer();
    // Full document images are switched on; the tests expect them back as the front and back
    // JPEGs.
    recognizer.setReturnFullDocumentImage(true);
    RecognizerBundle bundle = new RecognizerBundle(recognizer);
    // These names must match BlinkIDModule's private fields exactly; if one is renamed,
    // ReflectionHelpers fails at run time.
    ReflectionHelpers.setField(blinkId, "mScanPromise", promise);
    ReflectionHelpers.setField(blinkId, "mrtdRecognizer", recognizer);
    ReflectionHelpers.setField(blinkId, "mRecognizerBundle", bundle);
    // The path ends in "/", so it serves as a folder prefix inside the app's external Pictures
    // directory.
    ReflectionHelpers.setField(blinkId, "baseFilename",
        activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/");
    // Results for request code 6666 reach the module; a result for request code 1 does not, as
    // scanResultRulesAndErrors shows.
    ActivityRunner.startActivityForResult(activity, 6666, new DocumentVerificationUISettings(bundle));
    // Robolectric records started activities instead of running them; the recorded intent is what
    // later results are matched to.
    scanRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
    return promise;
  }

  /** The result intent of the SDK's scan activity. */
  private static Intent scanResult(String state, String primaryId, String gender) {
    Bundle result = new Bundle();
    result.putString("state", state);
    result.putString("primaryId", primaryId);
    result.putString("secondaryId", "JUAN");
    // MRZ filler is stripped from the NIF: "12345678Z<<<" comes back as "12345678Z".
    result.putString("opt1", "12345678Z<<<");
    result.putString("gender", gender);
    // Dates are {year, month, day} with months counted from 1, so {1985, 3, 7} comes back as
    // "1985-03-07".
    result.putIntArray("dateOfBirth", new int[] {1985, 3, 7});
    result.putIntArray("dateOfExpiry", new int[] {2030, 12, 1});
    // Front and back differ in size, so each saved JPEG can be matched to its side by its
    // dimensions.
    result.putParcelable("frontImage", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
    result.putParcelable("backImage", Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
    return new Intent().putExtra(MrtdCombinedRecognizer.class.getName(), result);
  }

  private static void assertJpeg(String uri, int width, int height) {
    // Only bounds are decoded from the path after the scheme, which checks format and size without
    // loading any pixels.
    assertTrue(uri, uri.startsWith("file://") && uri.endsWith(".jpg"));
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(uri.substring("file://".length()), options);
    assertEquals(of("image/jpeg", width, height), of(options.outMimeType, options.outWidth, options.outHeight));
  }

  @Test
  public void scanResultReachesJsWithBothImages() throws Exception {
    TestApp.Calls promise = scanBehindTheLicenceCheck();

    // "GARCIA LOPEZ" is split at the space into surname and lastname, the upper-case names come
    // back capitalised, and "F" becomes "female".
    shadowOf(activity).receiveResult(scanRequest, Activity.RESULT_OK, scanResult("Valid", "GARCIA LOPEZ", "F"));

    Map<String, Object> user = new HashMap<>();
    user.put("name", "Juan");
    user.put("surname", "Garcia");
    user.put("lastname", "Lopez");
    user.put("nif", "12345678Z");
    user.put("gender", "female");
    user.put("birthdate", "1985-03-07");
    user.put("expiration_date", "2030-12-01");
    assertEquals("resolve", promise.only().get(0));
    Map<?, ?> result = (Map<?, ?>) promise.only().get(1);
    assertEquals(user, result.get("user"));
    assertJpeg((String) result.get("front"), 40, 30);
    assertJpeg((String) result.get("back"), 20, 10);
  }

  @Test
  public void theLicenceCheckRefusesEveryKey() throws Exception {
    activity = TestApp.launch().get();
    blinkId = TestApp.module("BlinkID");

    // The licence check throws out of scan itself rather than rejecting the promise, and no
    // activity has been started.
    assertThrows(IllegalStateException.class, () -> blinkId.scan("any-licence-key", new TestApp.Calls()));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void scanRejectsWithoutActivityOrKey() throws Exception {
    blinkId = TestApp.module("BlinkID");
    TestApp.Calls promise = new TestApp.Calls();
    // No activity exists yet, so scan rejects at once instead of reaching the licence check.
    blinkId.scan("any-licence-key", promise);
    assertEquals(of("reject", "ERROR_ACTIVITY_DOES_NOT_EXIST", "Activity does not exist"), promise.only());

    TestApp.launch();
    // null and "" both count as an unset key, and both reject before the licence check could
    // throw.
    for (String key : new String[] {null, ""}) {
      promise = new TestApp.Calls();
      blinkId.scan(key, promise);
      assertEquals(of("reject", "ERROR_LICENSE_KEY_NOT_SET", "License key not set"), promise.only());
    }
  }

  @Test
  public void scanResultRulesAndErrors() throws Exception {
    TestApp.Calls promise = scanBehindTheLicenceCheck();
    // A single-word primaryId gives a surname and a null lastname, and "M" becomes "male".
    // Delivering the same result again adds no call, so the pending promise is used only once.
    shadowOf(activity).receiveResult(scanRequest, Activity.RESULT_OK, scanResult("Valid", "GARCIA", "M"));
    Map<?, ?> user = (Map<?, ?>) ((Map<?, ?>) promise.only().get(1)).get("user");
    assertEquals(of("Garcia", null, "male"), of(user.get("surname"), user.get("lastname"), user.get("gender")));
    shadowOf(activity).receiveResult(scanRequest, Activity.RESULT_OK, scanResult("Valid", "GARCIA", "M"));
    assertEquals(1, promise.calls.size());

    promise = scanBehindTheLicenceCheck();
    // A double space still yields exactly "Garcia" and "Lopez", and an empty secondaryId yields an
    // empty name rather than null.
    Intent oneName = scanResult("Valid", "GARCIA  LOPEZ", "F");
    oneName.getBundleExtra(MrtdCombinedRecognizer.class.getName()).putString("secondaryId", "");
    shadowOf(activity).receiveResult(scanRequest, Activity.RESULT_OK, oneName);
    user = (Map<?, ?>) ((Map<?, ?>) promise.only().get(1)).get("user");
    assertEquals(of("", "Garcia", "Lopez"), of(user.get("name"), user.get("surname"), user.get("lastname")));

    promise = scanBehindTheLicenceCheck();
    // Any state other than "Valid", here "Uncertain", rejects instead of resolving.
    shadowOf(activity).receiveResult(scanRequest, Activity.RESULT_OK, scanResult("Uncertain", "GARCIA", "F"));
    assertEquals(of("reject", "STATUS_INVALID_SCAN", "Scan result is not valid"), promise.only());

    promise = scanBehindTheLicenceCheck();
    // A result for another request code, here 1, is ignored and leaves the promise pending.
    activity.startActivityForResult(new Intent("other"), 1);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, scanResult("Valid", "A", "F"));
    assertTrue(promise.calls.isEmpty());
    // The first cancellation rejects; the second finds no pending promise, so the promise still
    // holds only one call.
    shadowOf(activity).receiveResult(scanRequest, Activity.RESULT_CANCELED, null);
    shadowOf(activity).receiveResult(scanRequest, Activity.RESULT_CANCELED, null);
    assertEquals(of("reject", "STATUS_SCAN_CANCELED", "Scanning has been canceled"), promise.only());
  }
}
