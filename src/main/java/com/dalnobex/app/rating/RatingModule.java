/*
 * Bridges a React Native module named Rating that sends the user to this app's store listing.
 * goToStore builds a market view intent and starts it from the current activity, and if no
 * installed app handles the market scheme, the same listing opens through its web address instead.
 */
package com.dalnobex.app.rating;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RatingModule extends ReactContextBaseJavaModule {
    public static boolean isEasyRatingAvailable = false;

    /**
     * RatingModule constructor
     *
     * @param reactContext ReactApplicationContext
     */
    public RatingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Rating";
    }

    /**
     * Currently does nothing
     */
    @ReactMethod
    public void showEasyRating() {
    }

    /**
     * Redirect to google play immediate
     */
    @ReactMethod
    public void goToStore() {
        Uri uri = Uri.parse("market://details?id=com.dalnobex.app");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // No-history keeps the store screen off the back stack, while new-document together with
        // multiple-task opens it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            getCurrentActivity().startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.dalnobex.app")));
        }
    }
}
