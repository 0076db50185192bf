/*
 * Tests the local authentication module against Robolectric's fingerprint manager. setUp reports
 * the fingerprint feature, detected hardware and one enrolled finger, and individual tests remove
 * one of these to reach the other answers. withBiometrics shows a dialog fragment on the current
 * activity. The tests drive each outcome and check that it reaches the callback exactly once, as
 * null followed by an {auth, description} map.
 */
package com.dalnobex.app.localauthentication;

import static com.dalnobex.app.TestApp.Calls.of;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.dalnobex.app.MainActivity;
import com.dalnobex.app.R;
import com.dalnobex.app.TestApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalAuthenticationModuleTest {
  private ShadowFingerprintManager fingerprints;
  private MainActivity activity;
  private LocalAuthenticationModule module;

  @Before
  public void setUp() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    // Shadow.extract returns the shadow of the same FingerprintManager the module gets from the
    // application, so the settings below are what the module sees.
    fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    fingerprints.setIsHardwareDetected(true);
    fingerprints.setDefaultFingerprints(1);
    // The module is fetched before any launch; tests that need the dialog launch an activity
    // afterwards.
    module = TestApp.module("LocalAuthentication");
  }

  private static Map<String, Object> outcome(boolean auth, String description) {
    Map<String, Object> map = new HashMap<>();
    map.put("auth", auth);
    map.put("description", description);
    return map;
  }

  private TestApp.Calls request() {
    TestApp.Calls callback = new TestApp.Calls();
    // The dialog shows these three strings as the prompt, the secondary button's label and the
    // text after a failed attempt; idling the looper lets the dialog appear before the test goes
    // on.
    module.withBiometrics("Pon tu dedo", "Usar PIN", "Otra vez", callback);
    shadowOf(Looper.getMainLooper()).idle();
    return callback;
  }

  private DialogFragment dialog() {
    // The fragment is looked up by its tag; null means the dialog has been removed.
    return (DialogFragment) activity.getFragmentManager().findFragmentByTag("LOCAL_AUTHENTICATION_DIALOG_FRAGMENT");
  }

  private static void error(int code) {
    // The pending callback is read from the shadow's private static field, and the error code is
    // passed to it directly.
    FingerprintManager.AuthenticationCallback callback =
        ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
    callback.onAuthenticationError(code, "error " + code);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void hasBiometricsTellsHardwareFingerAndBoth() {
    Map<String, Object> both = new HashMap<>();
    both.put("hasBiometrics", true);
    both.put("description", "fingerprint");
    TestApp.Calls callback = new TestApp.Calls();
    module.hasBiometrics(callback);
    // Hardware plus an enrolled finger gives true with "fingerprint", passed as the second
    // argument after null.
    assertEquals(of(null, both), callback.only());

    // With no enrolled finger the answer becomes false with authentication_not_enabled.
    fingerprints.setDefaultFingerprints(0);
    both.put("hasBiometrics", false);
    both.put("description", "authentication_not_enabled");
    callback = new TestApp.Calls();
    module.hasBiometrics(callback);
    assertEquals(of(null, both), callback.only());

    // Missing hardware gives biometrics_not_available even though no finger is enrolled either, so
    // the hardware check decides first.
    fingerprints.setIsHardwareDetected(false);
    both.put("description", "biometrics_not_available");
    callback = new TestApp.Calls();
    module.hasBiometrics(callback);
    assertEquals(of(null, both), callback.only());
  }

  @Test
  public void withBiometricsShowsTheDialogAndReportsARecognisedFinger() throws Exception {
    activity = TestApp.launch().get();
    TestApp.Calls callback = request();

    TextView description = dialog().getView().findViewById(R.id.fingerprint_description);
    TextView button = dialog().getView().findViewById(R.id.secondary_button);
    assertEquals("Pon tu dedo", description.getText().toString());
    assertEquals("Usar PIN", button.getText().toString());
    assertTrue(dialog().getDialog().isShowing());

    // Recognition reports auth true with "succes_authentication", spelled as the module sends it,
    // and removes the dialog.
    fingerprints.authenticationSucceeds();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(of(null, outcome(true, "succes_authentication")), callback.only());
    assertNull(dialog());
  }

  @Test
  public void withBiometricsFailsBeforeAnyDialog() throws Exception {
    TestApp.Calls callback = request();
    // With no activity, the reason comes first and the map is empty, instead of null followed by
    // an outcome.
    assertEquals(of("uknown_error", Collections.emptyMap()), callback.only());

    activity = TestApp.launch().get();
    fingerprints.setDefaultFingerprints(0);
    callback = request();
    // A missing finger or missing hardware also fails before any dialog is shown, again with the
    // reason first.
    assertEquals(of("authentication_not_enabled", Collections.emptyMap()), callback.only());

    fingerprints.setIsHardwareDetected(false);
    callback = request();
    assertEquals(of("biometrics_not_available", Collections.emptyMap()), callback.only());
    assertNull(dialog());
  }

  @Test
  public void dialogReportsEachOutcomeOnce() throws Exception {
    activity = TestApp.launch().get();

    TestApp.Calls callback = request();
    // A failed attempt shows the retry text with one animation and makes no callback, leaving the
    // dialog open for another try.
    fingerprints.authenticationFails();
    shadowOf(Looper.getMainLooper()).idle();
    TextView description = dialog().getView().findViewById(R.id.fingerprint_description);
    assertEquals("Otra vez", description.getText().toString());
    assertEquals(1, shadowOf(description).getAnimations().size());
    assertTrue(callback.calls.isEmpty());
    // The secondary button ends the attempt with user_prefers_fallback.
    dialog().getView().findViewById(R.id.secondary_button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(of(null, outcome(false, "user_prefers_fallback")), callback.only());

    callback = request();
    // Error code 7 becomes user_authentication_failed_many_times, while code 5 becomes
    // "uknown_error".
    error(7);
    assertEquals(of(null, outcome(false, "user_authentication_failed_many_times")), callback.only());

    callback = request();
    error(5);
    assertEquals(of(null, outcome(false, "uknown_error")), callback.only());

    callback = request();
    // Cancelling the dialog reports user_canceled and removes the fragment.
    dialog().getDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(of(null, outcome(false, "user_canceled")), callback.only());
    assertNull(dialog());

    callback = request();
    // hide dismisses the dialog without reporting anything, so the callback is never called.
    module.hide();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog() != null && dialog().getDialog().isShowing());
    assertTrue(callback.calls.isEmpty());
  }
}
