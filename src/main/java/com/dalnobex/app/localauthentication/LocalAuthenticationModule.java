/*
 * Bridges fingerprint authentication to JavaScript under the name LocalAuthentication.
 * hasBiometrics reports at once whether the hardware exists and fingerprints are enrolled.
 * withBiometrics runs the same checks, then shows LocalAuthenticationDialogFragment with this
 * module as its listener. Each outcome method sends a map with auth and description through the
 * callback stored by withBiometrics. The callbackCalled flag, reset at the start of every
 * withBiometrics call, keeps that callback from running more than once per call, and while the
 * dialog field is set no second prompt is opened.
 */
package com.dalnobex.app.localauthentication;

import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import javax.annotation.Nullable;

public class LocalAuthenticationModule extends ReactContextBaseJavaModule
    implements LocalAuthenticationDialogFragment.LocalAuthenticationDialogListener {

  private ReactApplicationContext mContext;
  private Callback mCallback;
  private FingerprintManagerCompat mFingerprintManager;
  /**
   * Checked by every path that invokes mCallback and set just before the call, so later outcomes
   * from the same prompt are dropped.
   */
  private boolean callbackCalled = false;
  /**
   * Non-null while a prompt is open; cleared by each outcome method and by dismiss.
   */
  private LocalAuthenticationDialogFragment dialog = null;

  private final String AUTH_FAILED = "failed_authentication";
  private final String AUTH_SUCCESS = "succes_authentication";
  private final String NO_FINGERPRINT_AVAILABLE = "biometrics_not_available";
  private final String NO_FINGERPRINT_REGISTERED = "authentication_not_enabled";
  private final String USER_CANCEL = "user_canceled";
  private final String USER_PREFERS_FALLBACK = "user_prefers_fallback";
  private final String SYSTEM_CANCEL = "system_cancelled";
  private final String TOO_MANY_TRIES = "user_authentication_failed_many_times";
  private final String NO_PERMISSION = "no_permission";
  private final String UNKNOWN_ERROR = "uknown_error";
  private final String HAS_FINGERPRINT = "fingerprint";

  public LocalAuthenticationModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.mContext = reactContext;
  }

  @ReactMethod
  public void withBiometrics(String description, String usePinCode, String retryText, Callback callback) {
    // Reset before the checks, so a fresh call can answer even if the previous prompt already used
    // its callback.
    this.callbackCalled = false;
    this.mCallback = callback;

    WritableMap map = Arguments.createMap();
    mFingerprintManager = FingerprintManagerCompat.from(mContext);
    String error = null;

    // The hardware check runs first, so a device with no sensor reports biometrics_not_available
    // and never reaches the enrolment check.
    if (!mFingerprintManager.isHardwareDetected()) {
      error = NO_FINGERPRINT_AVAILABLE;
    } else if (!mFingerprintManager.hasEnrolledFingerprints()) {
      error = NO_FINGERPRINT_REGISTERED;
    }

    if (error != null) {
      if (this.callbackCalled) return;
      this.callbackCalled = true;
      // Check failures pass the code as the callback's first argument with an empty map, whereas
      // prompt outcomes pass null first and put the code in the map's description.
      mCallback.invoke(error, map);
      return;
    }

    // With a prompt already open nothing new is shown, and that prompt's outcome goes to the
    // callback just stored.
    if (dialog == null) {
      if (getCurrentActivity() != null) {
        try {
          dialog = LocalAuthenticationDialogFragment.newInstance(description, usePinCode, retryText);
          dialog.setListener(this);
          dialog.setContext(mContext);
          dialog.setFingerprintManager(mFingerprintManager);
          // show commits a fragment transaction, which can throw IllegalStateException, for
          // example after the activity has saved its state; that case is reported as
          // UNKNOWN_ERROR.
          dialog.show(getCurrentActivity().getFragmentManager(), "LOCAL_AUTHENTICATION_DIALOG_FRAGMENT");
        } catch (IllegalStateException e) {
          if (this.callbackCalled) return;
          this.dialog = null;
          this.callbackCalled = true;
          mCallback.invoke(UNKNOWN_ERROR, map);
        }
      } else {
        if (this.callbackCalled) return;
        this.callbackCalled = true;
        mCallback.invoke(UNKNOWN_ERROR, map);
      }
    }
  }

  @ReactMethod
  public void hasBiometrics(Callback callback) {
    WritableMap map = Arguments.createMap();
    // Leaves callbackCalled and mCallback alone, so it can run while a prompt is open without
    // consuming that prompt's callback.
    mFingerprintManager = FingerprintManagerCompat.from(mContext);

    map.putBoolean("hasBiometrics", false);

    if (!mFingerprintManager.isHardwareDetected()) {
      map.putString("description", NO_FINGERPRINT_AVAILABLE);
    } else if (!mFingerprintManager.hasEnrolledFingerprints()) {
      map.putString("description", NO_FINGERPRINT_REGISTERED);
    } else {
      map.putString("description", HAS_FINGERPRINT);
      map.putBoolean("hasBiometrics", true);
    }

    // Always answers with a null first argument; hasBiometrics is true only when both the hardware
    // and enrolment checks pass.
    callback.invoke(null, map);
  }

  @ReactMethod
  public void hide() {
    // Closing the prompt this way clears dialog through dismiss but invokes no callback, and the
    // scan's cancellation error is not forwarded by the fragment either.
    if (this.dialog != null) {
      this.dialog.hide();
    }
  }

  @Override
  public void onCancel() {
    // Reached when the user backs out of the dialog; reported with auth false and user_canceled.
    if (this.callbackCalled) return;

    this.dialog = null;
    WritableMap map = Arguments.createMap();
    map.putBoolean("auth", false);
    map.putString("description", USER_CANCEL);

    this.callbackCalled = true;
    mCallback.invoke(null, map);
  }

  @Override
  public void onPreferFallback() {
    if (this.callbackCalled) return;

    this.dialog = null;
    WritableMap map = Arguments.createMap();
    map.putBoolean("auth", false);
    map.putString("description", USER_PREFERS_FALLBACK);

    this.callbackCalled = true;
    mCallback.invoke(null, map);
  }

  /**
   * The only outcome that sends auth true.
   */
  @Override
  public void onAuthenticate() {
    if (this.callbackCalled) return;

    this.dialog = null;
    WritableMap map = Arguments.createMap();
    map.putBoolean("auth", true);
    map.putString("description", AUTH_SUCCESS);

    this.callbackCalled = true;
    mCallback.invoke(null, map);
  }

  @Override
  public void onFailedAuthenticate() {
    if (this.callbackCalled) return;

    this.dialog = null;
    WritableMap map = Arguments.createMap();
    map.putBoolean("auth", false);
    map.putString("description", AUTH_FAILED);

    this.callbackCalled = true;
    mCallback.invoke(null, map);
  }

  @Override
  public void onPermissionFailed() {
    if (this.callbackCalled) return;

    this.dialog = null;
    WritableMap map = Arguments.createMap();
    map.putBoolean("auth", false);
    map.putString("description", NO_PERMISSION);

    this.callbackCalled = true;
    mCallback.invoke(null, map);
  }

  @Override
  public void onTooManyTries() {
    if (this.callbackCalled) return;

    this.dialog = null;
    WritableMap map = Arguments.createMap();
    map.putBoolean("auth", false);
    map.putString("description", TOO_MANY_TRIES);

    this.callbackCalled = true;
    mCallback.invoke(null, map);
  }

  /**
   * Every error the prompt reports reaches JavaScript as UNKNOWN_ERROR.
   */
  @Override
  public void onError(@Nullable String errorText) {
    if (this.callbackCalled) return;

    this.dialog = null;
    WritableMap map = Arguments.createMap();
    map.putBoolean("auth", false);
    map.putString("description", UNKNOWN_ERROR);

    this.callbackCalled = true;
    mCallback.invoke(null, map);
  }

  @Override
  public void dismiss() {
    this.dialog = null;
  }

  @Override
  public String getName() {
    return "LocalAuthentication";
  }
}
