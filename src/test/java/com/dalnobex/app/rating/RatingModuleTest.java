/*
 * Robolectric tests of RatingModule.goToStore, which sends the user to the app's store page. The
 * first test lets any intent start and checks for a market: intent for com.dalnobex.app with the
 * no-history, new-document and multiple-task flags. The second test makes only http views resolve,
 * to a fake browser, and expects the Play web page for the same package instead.
 */
package com.dalnobex.app.rating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalnobex.app.MainActivity;
import com.dalnobex.app.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingModuleTest {

  @Test
  public void goToStoreOpensTheStoreApp() throws Exception {
    // get() hands back the launched activity, whose shadow records every intent that goToStore
    // starts.
    MainActivity activity = TestApp.launch().get();
    ((RatingModule) TestApp.module("Rating")).goToStore();

    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals("market://details?id=com.dalnobex.app", started.getDataString());
    assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, started.getFlags());
  }

  @Test
  public void goToStoreWithoutStoreAppOpensThePlayWebPage() throws Exception {
    MainActivity activity = TestApp.launch().get();
    // With activity checks on, starting an intent that no activity resolves throws
    // ActivityNotFoundException. Only the browser's http filter resolves here, so the market:
    // intent fails and only the web fallback can start.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ComponentName browser = new ComponentName("web.browser", "web.browser.Browser");
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("http");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

    ((RatingModule) TestApp.module("Rating")).goToStore();

    assertEquals("http://play.google.com/store/apps/details?id=com.dalnobex.app",
        shadowOf(activity).getNextStartedActivity().getDataString());
  }
}
