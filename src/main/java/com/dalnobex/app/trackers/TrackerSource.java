/*
 * Wraps the AppsFlyer, Mixpanel and Bugsnag SDKs behind one process-wide instance. Which SDKs are
 * enabled is fixed at construction by whether their key string resources are empty. initTracker
 * must run before the other public methods, because each of them calls checkInitialization, which
 * throws IllegalStateException while an enabled SDK has no client. After that, identify,
 * updateUserData, alias and clearUser keep the Mixpanel people profile and the AppsFlyer customer
 * id in step with the signed-in user. trackEvent sends each event to the enabled SDKs and leaves a
 * Bugsnag breadcrumb.
 */
package com.dalnobex.app.trackers;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.bugsnag.android.Bugsnag;
import com.dalnobex.app.R;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TrackerSource {

    /**
     * Created lazily by getInstance and kept for the whole process.
     */
    private static TrackerSource instance;
    /**
     * Static so the token outlives individual calls. setPushToken stores it and clearUser hands it
     * back to Mixpanel to unregister it. It stays null until a non-empty token is set.
     */
    private static String mPushToken;
    private Context mContext;
    private Application mApplication;
    private boolean activeAppsFlyer = false;
    private boolean activeMixpanel = false;
    private AppsFlyerLib appsFlyer = null;
    private MixpanelAPI mixpanel = null;
    /**
     * Filled on a background thread by getAdvertisingId, so it stays empty until that lookup
     * finishes and becomes null if the lookup returns no info.
     */
    private String advertisingId = "";

    /**
     * Конструктор класа без доступа в интернет
     */
    private TrackerSource(Context context, Application application) {
        mContext = context;
        mApplication = application;
        // An SDK counts as enabled only when its key resource is non-empty. These flags never
        // change afterwards and gate every later SDK call.
        activeAppsFlyer = !mContext.getResources().getString(R.string.appsflyer_key).isEmpty();
        activeMixpanel = !mContext.getResources().getString(R.string.mixpanel_key).isEmpty();
    }

    /**
     * Singleton trackers pattern
     *
     * @return instance
     */
    public static TrackerSource getInstance(Context context, Application application) {
        // Only the first call's context and application are kept, and arguments passed on later
        // calls are ignored.
        if (instance == null) {
            // создаем класс трекера
            instance = new TrackerSource(context, application);
        }

        return instance;
    }

    /**
     * Creates the clients for the enabled SDKs, which is what lets checkInitialization pass. With
     * firstOpen true it also stamps the Mixpanel profile with the current time. It then starts the
     * asynchronous advertising id lookup.
     */
    public void initTracker(boolean firstOpen) {
        if (activeAppsFlyer) {
            appsFlyer = AppsFlyerLib.getInstance();
        }
        if (activeMixpanel) {
            mixpanel = MixpanelAPI.getInstance(mContext, mContext.getResources().getString(R.string.mixpanel_key));
            String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            mixpanel.getPeople().set("device_id", deviceId);
            if (firstOpen) {
                // Formatted in UTC with a literal T between date and time, the same layout that
                // identify and updateUserData produce.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    Date date = new Date();
                    String formattedNow = formatter.format(date);
                    mixpanel.getPeople().set("fist_open", formattedNow);
                } catch (Exception e) {
                }
            }

            mixpanel.getPeople().set("device_id", deviceId);
        }

        Bugsnag.leaveBreadcrumb("initTracker");
        getAdvertisingId();
    }

    /**
     * Идентификация пользователя
     */
    public void identify(ReadableMap profile, String push_token) {
        // Throws IllegalStateException if initTracker has not run for an enabled SDK. Without a
        // profile or a numeric_id no profile data is sent, but a non-empty push token is still
        // registered.
        checkInitialization();
        if (profile != null && profile.hasKey("numeric_id")) {
            // numeric_id is read as an int and sent as its decimal string, so 42 becomes "42".
            String userId = String.valueOf(profile.getInt("numeric_id"));

            if (activeMixpanel) {
                // создаем профиль юзера для Миксапанел
                mixpanel.identify(userId);
                mixpanel.getPeople().identify(userId);

                // Parts are joined with single spaces, e.g. "A", "B", "C" gives "A B C". A part that
                // is missing or null is empty, so "A" alone gives "A  ".
                String sName = profile.getString("name")
                        + " " + (profile.hasKey("surname") && !profile.isNull("surname") ? profile.getString("surname") : "")
                        + " " + (profile.hasKey("lastname") && !profile.isNull("lastname") ? profile.getString("lastname") : "");

                // When the email or mobile key is absent these stay null, and the null is still
                // written to the profile below.
                String sEmail = profile.hasKey("email") ? profile.getString("email") : null;
                String sMobile = profile.hasKey("mobile") ? profile.getString("mobile") : null;
                // Defaults to false when the key is absent, so identify always writes is_verified.
                boolean isVerified = false;
                if (profile.hasKey("is_verified")) {
                    isVerified = profile.getBoolean("is_verified");
                }

                if (profile.hasKey("is_verified_at")) {
                    String verifiedAt = profile.getString("is_verified_at");
                    if (verifiedAt != null) {
                        try {
                            // The incoming layout has a space between date and time and is
                            // rewritten with a T in its place. Both formatters use the device
                            // default zone, so the clock time is unchanged. A value that fails to
                            // parse is skipped silently and verified_at is not set.
                            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(verifiedAt);
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                            String formattedNow = formatter.format(date);
                            mixpanel.getPeople().set("verified_at", formattedNow);
                        } catch (Exception e) {
                        }
                    }
                }

                if (profile.hasKey("created_at")) {
                    String createdAt = profile.getString("created_at");
                    if (createdAt != null) {
                        try {
                            // Same conversion as verified_at, so an unparsable value leaves
                            // created_at unset.
                            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(createdAt);
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                            String formattedNow = formatter.format(date);
                            mixpanel.getPeople().set("created_at", formattedNow);
                        } catch (Exception e) {
                        }
                    }
                }
                //mixpanel profile attributes
                mixpanel.getPeople().set("user_id", userId);
                mixpanel.getPeople().set("$name", sName);
                mixpanel.getPeople().set("$email", sEmail);
                mixpanel.getPeople().set("$phone", sMobile);
                mixpanel.getPeople().set("is_verified", isVerified);
            }

            // AppsFlyer receives only the user id, and the profile fields go only to Mixpanel.
            if (activeAppsFlyer) {
                appsFlyer.setCustomerUserId(userId);
            }
        }
        if (push_token != null && !push_token.isEmpty()) {
            setPushToken(push_token);
        }
    }

    /**
     * Gives Mixpanel's people profile the current distinct id when no user is known. Does nothing
     * when Mixpanel is disabled.
     */
    public void createEmptyProfile() {
        checkInitialization();
        if (activeMixpanel == false) {
            return;
        }

        // создаем профиль юзера для Миксапанел
        mixpanel.getPeople().identify(mixpanel.getDistinctId());
    }

    /**
     * Unlike identify, this sets only the attributes whose keys are present, so a partial map
     * updates just those fields and never identifies the user. Does nothing when Mixpanel is
     * disabled.
     */
    public void updateUserData(ReadableMap profile) {
        checkInitialization();
        if (activeMixpanel == false) {
            return;
        }

        if (profile.hasKey("numeric_id")) {
            String userId = String.valueOf(profile.getInt("numeric_id"));
            mixpanel.getPeople().set("user_id", userId);
        }

        if (profile.hasKey("name")) {

            // Joins the name with the surname only, leaving out lastname, so "A" and "B" give "A
            // B". Without a surname key the result is "A ".
            String sName = profile.getString("name")
                + " " + (profile.hasKey("surname") ? profile.getString("surname") : "");

            mixpanel.getPeople().set("$name", sName);
        }

        if (profile.hasKey("email")) {
            String sEmail = profile.getString("email");
            mixpanel.getPeople().set("$email", sEmail);
        }

        if (profile.hasKey("mobile")) {
            String sMobile = profile.getString("mobile");
            mixpanel.getPeople().set("$phone", sMobile);
        }

        if (profile.hasKey("is_verified")) {
            boolean isVerified = profile.getBoolean("is_verified");
            mixpanel.getPeople().set("is_verified", isVerified);
        }

        if (profile.hasKey("is_verified_at")) {
            String verifiedAt = profile.getString("is_verified_at");
            if (verifiedAt != null) {
                try {
                    // Parsed and rewritten as in identify. Parse failures are swallowed and leave
                    // the attribute unset.
                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(verifiedAt);
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    String formattedNow = formatter.format(date);
                    mixpanel.getPeople().set("verified_at", formattedNow);
                } catch (Exception e) {
                }
            }
        }

        if (profile.hasKey("created_at")) {
            String createdAt = profile.getString("created_at");
            if (createdAt != null) {
                try {
                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(createdAt);
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    String formattedNow = formatter.format(date);
                    mixpanel.getPeople().set("created_at", formattedNow);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Регистрация пуш токена
     */
    public void setPushToken(String push_token) {
        checkInitialization();
        // Null or empty tokens are ignored, so any token stored earlier is kept.
        if (push_token == null || push_token.isEmpty()) {
            return;
        }

        mPushToken = push_token;

        if (activeMixpanel) {
            mixpanel.getPeople().setPushRegistrationId(push_token);
        }
    }

    /**
     * Склеиваем девайса
     */
    public void alias(String userId) {
        // Links userId to the current device in both enabled SDKs. It then re-identifies the
        // people profile with Mixpanel's current distinct id.
        checkInitialization();
        if (activeAppsFlyer) {
            appsFlyer.setCustomerUserId(userId);
        }

        if (activeMixpanel) {
            // установка айди юзера для трекера
            mixpanel.alias(userId, null);
            mixpanel.getPeople().identify(mixpanel.getDistinctId()); // обновляем відношения в аналітиці
        }
    }

    /**
     * Сброс пользователя
     */
    public void clearUser() {
        checkInitialization();
        if (activeAppsFlyer) {
            appsFlyer.setCustomerUserId("");
        }

        if (activeMixpanel) {
            // отвязываем пуш токен
            mixpanel.getPeople().clearPushRegistrationId(mPushToken);
        }
    }

    /**
     * Метод для трекинга ивета
     */
    public void trackEvent(String eventName, Map<String, Object> params) {
        // params go unchanged to both enabled SDKs. The event name also becomes a Bugsnag
        // breadcrumb whether or not any SDK is enabled.
        checkInitialization();
        if (activeAppsFlyer) {
            appsFlyer.trackEvent(mContext, eventName, params);
        }

        if (activeMixpanel) {
            mixpanel.trackMap(eventName, params);
        }
        Bugsnag.leaveBreadcrumb(eventName);
    }

    public void trackEvent(String eventName) {
        checkInitialization();
        if (activeAppsFlyer) {
            // The parameterless form passes null params to AppsFlyer.
            appsFlyer.trackEvent(mContext, eventName, null);
        }

        if (activeMixpanel) {
            mixpanel.track(eventName);
        }
        Bugsnag.leaveBreadcrumb(eventName);
    }

    /**
     * флфшим трекера
     */
    public void flushTracker() {
        // Sends queued Mixpanel data right away. AppsFlyer is not flushed here.
        checkInitialization();
        if (activeMixpanel) {
            mixpanel.flush();
        }
    }

    /**
     * Passes when every enabled SDK has a client. If both keys are empty it never throws, and
     * every SDK call is then skipped.
     */
    private void checkInitialization() {
        if (activeAppsFlyer && appsFlyer == null || activeMixpanel && mixpanel == null)
            throw new IllegalStateException("Tracker class must be initializated!!");
    }

    private void getAdvertisingId() {
        if (activeMixpanel) {
            // The advertising id lookup blocks, so it runs on AsyncTask's shared executor instead
            // of the calling thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                        // Any failure leaves advertisingId at its previous value, but the profile
                        // attribute is written either way.
                        advertisingId = adInfo != null ? adInfo.getId() : null;
                    } catch (Exception e) {
                    }
                    mixpanel.getPeople().set("advertising_id", advertisingId);
                }
            });
        }
    }

    public String getAppsFlyerUID() {
        checkInitialization();
        // Returns an empty string when AppsFlyer is disabled.
        return activeAppsFlyer ? appsFlyer.getAppsFlyerUID(mContext) : "";
    }

    public String getGoogleAdvertisingId() {
        checkInitialization();
        // May still be empty if the background lookup has not finished, or null if it found no
        // info.
        return advertisingId;
    }
}
