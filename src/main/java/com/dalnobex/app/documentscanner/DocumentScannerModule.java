/*
 * Lets JavaScript open the document scanner activity and receive its outcome through one of two
 * callbacks. startScanner stores the success and failure callbacks in fields and launches the
 * activity for result with REQUEST_SCANNER. The listener registered in the constructor later picks
 * up that result. A cancelled result or any other non-OK code goes to the failure callback with an
 * error code and message, and an OK result sends a JSON string built from the returned extras to
 * the success callback. Both fields are then cleared, so a result that arrives later for the same
 * request code is dropped.
 */
package com.dalnobex.app.documentscanner;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentScannerModule extends ReactContextBaseJavaModule {

    /**
     * The request code links the launched activity to its result; results carrying other codes
     * pass through this listener untouched.
     */
    public static final int REQUEST_SCANNER = 5681;
    public static final String E_SCANNER_CANCELLED = "E_SCANNER_CANCELLED";
    public static final String E_SCANNER_ERROR = "E_SCANNER_ERROR";
    private Callback mSuccess;
    private Callback mFailure;

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_SCANNER) {
                // Null callbacks mean no scan is waiting for a result, either because it was never
                // started or because it was already answered, so the result is ignored.
                if (mSuccess != null && mFailure != null) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        mFailure.invoke(E_SCANNER_CANCELLED, "Scanner was cancelled");
                    } else if (resultCode == Activity.RESULT_OK) {

                        JSONObject result = new JSONObject();

                        try {
                            // Only extras that are present are copied, so with neither extra the
                            // success callback receives "{}".
                            if (data.hasExtra("manual")) {
                                result.put("manual", data.getBooleanExtra("manual", false));
                            }

                            if (data.hasExtra("imageUri")) {
                                result.put("imageUri", data.getStringExtra("imageUri"));
                            }
                        } catch (JSONException ignored) {
                        }

                        // The result goes to JavaScript as a JSON string, not as a map, so the
                        // caller has to parse it.
                        mSuccess.invoke(result.toString());
                    } else {
                        mFailure.invoke(E_SCANNER_ERROR, "There was an error in scanner");
                    }

                    mSuccess = null;
                    mFailure = null;
                }
            }
        }
    };

    public DocumentScannerModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Registered once for the module's lifetime, so scanner results reach the listener even
        // though startScanner returns right after launching.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @ReactMethod
    public void startScanner(boolean showAlerts, Callback success, Callback failure) {
        Intent intent = new Intent();
        intent.setClass(getReactApplicationContext(), DocumentScannerActivity.class);
        intent.putExtra("showAlerts", showAlerts);

        // A second call before the first result replaces these callbacks, and the earlier pair is
        // then never invoked.
        this.mSuccess = success;
        this.mFailure = failure;

        Activity currentActivity = getCurrentActivity();
        // Without an activity the scanner cannot start, so the stored callbacks are cleared and
        // the failure is reported at once.
        if (currentActivity == null) {
            this.mSuccess = null;
            this.mFailure = null;
            failure.invoke(E_SCANNER_ERROR, "Activity does not exist");
            return;
        }
        currentActivity.startActivityForResult(intent, REQUEST_SCANNER);
    }

    @Override
    public String getName() {
        return "DocumentScanner";
    }
}
