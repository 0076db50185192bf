package com.dalnobex.app.trackers;

import android.app.Application;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

/**
 * TrackersModule class for work with API trackers
 */
public class TrackersModule extends ReactContextBaseJavaModule {
    /**
     * Error codes are passed as the first callback argument; a null first argument means success.
     */
    public static final String E_INIT_ERROR = "E_INIT_ERROR";
    public static final String E_JSON_ERROR = "E_JSON_ERROR";

    private ReactApplicationContext mContext;
    private Application mApplication;
    private TrackerSource mTrackerSource;

    /**
     * TrackersModule constructor
     *
     * @param reactContext ReactApplicationContext
     */
    public TrackersModule(ReactApplicationContext reactContext, Application application) {
        super(reactContext);

        mContext = reactContext;
        mApplication = application;
        // Every module instance shares the one TrackerSource, which keeps the context from its
        // first creation.
        mTrackerSource = TrackerSource.getInstance(mContext, mApplication);
    }

    @Override
    public String getName() {
        // This name is what JavaScript uses to reach the module.
        return "Trackers";
    }

    /**
     * Init tracker sdks
     * @param firstOpen bool
     * @param callback Callback
     */
    @ReactMethod
    public void initTracker(boolean firstOpen, Callback callback) {
        // Stays null on success. Only IllegalStateException is turned into E_INIT_ERROR; any other
        // exception propagates.
        String errorMessage = null;
        try {
            mTrackerSource.initTracker(firstOpen);
        } catch (IllegalStateException e) {
            errorMessage = E_INIT_ERROR;
        }
        callback.invoke(errorMessage);
    }

    /**
     * Alias user id for trackers id'pics
     *
     * @param userId String
     */
    @ReactMethod
    public void alias(String userId) {
        // Like the other pass-through methods, this throws IllegalStateException if initTracker
        // has not succeeded yet.
        mTrackerSource.alias(userId);
    }

    /**
     * Track identify profile
     *
     * @param userProfile ReadableMap
     * @param pushToken String | Null
     */
    @ReactMethod
    public void identify(ReadableMap userProfile, String pushToken) {
        mTrackerSource.identify(userProfile, pushToken);
    }

    /**
     * Create empty user profile
     */
    @ReactMethod
    public void createEmptyProfile() {
        mTrackerSource.createEmptyProfile();
    }

    /**
     * Update user profile from parameters
     *
     * @param userProfile ReadableMap
     */
    @ReactMethod
    public void updateUserData(ReadableMap userProfile) {
        mTrackerSource.updateUserData(userProfile);
    }

    /**
     * Set the push token for the current user
     *
     * @param push_token String
     */
    @ReactMethod
    public void setPushToken(String push_token) {
        mTrackerSource.setPushToken(push_token);
    }

    /**
     * User logout
     */
    @ReactMethod
    public void clearUser() {
        mTrackerSource.clearUser();
    }

    @ReactMethod
    public void flushTracker() {
        mTrackerSource.flushTracker();
    }

    /**
     * Tracking event
     *
     * @param event_name String
     */
    @ReactMethod
    public void trackEvent(String event_name) {
        mTrackerSource.trackEvent(event_name);
    }

    /**
     * Get current device data from tracker sdks
     *
     * @param callback Callback
     */
    @ReactMethod
    public void getAppsFlyerDeviceData(Callback callback) {
        // The callback gets (E_INIT_ERROR) on failure or (null, data) on success, never both.
        WritableMap data = Arguments.createMap();

        try {
            data.putString("appsflyer_id", mTrackerSource.getAppsFlyerUID());
            // Stays "" until the background advertising-id lookup has completed.
            data.putString("advertising_id", mTrackerSource.getGoogleAdvertisingId());
        } catch (IllegalStateException e) {
            callback.invoke(E_INIT_ERROR);
            return;
        }

        callback.invoke(null, data);
    }
}
