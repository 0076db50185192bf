/*
 * Robolectric tests of TrackersModule, which feeds Mixpanel, AppsFlyer and Bugsnag. Each test
 * checks what lands in those libraries' own state: Mixpanel's SQLite queue tables, AppsFlyer's
 * user id property and Bugsnag's breadcrumbs. setUp clears TrackerSource's static state, fixes
 * ANDROID_ID and launches the app before it fetches the module. initTracker must run before every
 * other call: without it they throw IllegalStateException, or pass E_INIT_ERROR to the callback.
 */
package com.dalnobex.app.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.bugsnag.android.Breadcrumb;
import com.bugsnag.android.Bugsnag;
import com.dalnobex.app.R;
import com.dalnobex.app.TestApp;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackersModuleTest {
  private Context context;
  private TrackersModule trackers;

  @Before
  public void setUp() throws Exception {
    // TrackerSource outlives a test in this process: each test starts it anew, as a new process would.
    ReflectionHelpers.setStaticField(TrackerSource.class, "instance", null);
    // mPushToken is static like instance, so a token set in one test would otherwise still be
    // there in the next.
    ReflectionHelpers.setStaticField(TrackerSource.class, "mPushToken", null);
    context = RuntimeEnvironment.getApplication();
    // A fixed ANDROID_ID lets everyCallReachesTheTrackers find device_id device-1 in the people
    // rows.
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    TestApp.launch();
    trackers = TestApp.module("Trackers");
  }

  /** Every row of Mixpanel's queue tables, once the row with this text is there. */
  private String queued(String table, String text) throws Exception {
    StringBuilder rows = new StringBuilder();
    // Mixpanel writes on a thread of its own, so this polls every 50 ms, up to 100 times (about 5
    // s). Each pass rereads all rows until the text shows up.
    for (int tries = 0; tries < 100 && rows.indexOf(text) < 0; tries++) {
      Thread.sleep(50);
      rows.setLength(0);
      // Flags 0 opens read-write without CREATE_IF_NECESSARY, so opening a missing file would
      // throw; the loop waits for the file instead.
      if (!context.getDatabasePath("mixpanel").exists()) continue;
      SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mixpanel").getPath(), null, 0);
      // The table name is spliced into the SQL, which lets people pass a UNION of two tables. The
      // file can exist before its tables are made; that error just counts as no rows for this
      // pass.
      try (Cursor cursor = db.rawQuery("SELECT data FROM " + table, null)) {
        while (cursor.moveToNext()) rows.append(cursor.getString(0)).append('\n');
      } catch (SQLiteException tablesNotMadeYet) {
      }
      db.close();
    }
    // The failure message lists every row read, to show what was queued instead.
    if (rows.indexOf(text) < 0) fail(text + " not in " + table + ":\n" + rows);
    return rows.toString();
  }

  private String people(String text) throws Exception {
    // Searches both people tables, so a profile row is found whichever one Mixpanel put it in.
    return queued("people UNION ALL SELECT data FROM anonymous_people", text);
  }

  private static String appsFlyerUserId() {
    return AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID);
  }

  private static List<String> breadcrumbs() {
    List<String> messages = new ArrayList<>();
    for (Breadcrumb crumb : Bugsnag.getClient().getBreadcrumbs()) messages.add(crumb.getMetadata().get("message"));
    return messages;
  }

  @Test
  public void everyCallReachesTheTrackers() throws Exception {
    TestApp.Calls init = new TestApp.Calls();
    trackers.initTracker(true, init);
    // Calls.of((Object) null) is one argument that is null, not a null array: initTracker must
    // call back exactly once, with no error.
    assertEquals(TestApp.Calls.of((Object) null), init.only());
    assertTrue(breadcrumbs().contains("initTracker"));
    // The group captures a 19-character timestamp, for example 2020-01-02T03:04:05, with no zone.
    Matcher firstOpen = Pattern.compile("\"fist_open\":\"([0-9-]{10}T[0-9:]{8})\"").matcher(people("fist_open"));
    assertTrue(firstOpen.find());
    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Parsed as UTC, the stamp must lie within 60 s of now, so the module writes the current time
    // in UTC, not in local time.
    assertTrue(Math.abs(System.currentTimeMillis() - utc.parse(firstOpen.group(1)).getTime()) < 60000);
    people("\"device_id\":\"device-1\"");
    // These rows are kept so that the advertising id in the profile can be matched with the one
    // getAppsFlyerDeviceData reports.
    String advertising = people("advertising_id");

    TestApp.Calls device = new TestApp.Calls();
    trackers.getAppsFlyerDeviceData(device);
    String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    // The callback's second argument is a map holding advertising_id and appsflyer_id; its first
    // argument is null when there is no error.
    String advertisingId = (String) ((java.util.Map<?, ?>) device.only().get(1)).get("advertising_id");
    assertTrue(advertising.contains("\"advertising_id\":\"" + advertisingId + "\""));
    assertTrue(appsFlyerId.matches("[0-9]+-[0-9]+"));
    assertEquals(appsFlyerId, ((java.util.Map<?, ?>) device.only().get(1)).get("appsflyer_id"));
    assertEquals(null, device.only().get(0));

    trackers.createEmptyProfile();
    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_key));
    // createEmptyProfile ties the people profile to the same distinct id as the events.
    assertEquals(mixpanel.getDistinctId(), mixpanel.getPeople().getDistinctId());

    trackers.alias("user-7");
    assertEquals("user-7", appsFlyerUserId());
    // alias sets the AppsFlyer user id and queues an alias event in Mixpanel.
    queued("events", "\"alias\":\"user-7\"");

    trackers.setPushToken("token-1");
    people("{\"$union\":{\"$android_devices\":[\"token-1\"]}");

    trackers.trackEvent("opened_offers");
    // getInstance is reached directly to send an event with properties, which the module's
    // trackEvent does not take.
    TrackerSource.getInstance(null, null).trackEvent("signed", Collections.<String, Object>singletonMap("plan", "gold"));
    queued("events", "\"event\":\"opened_offers\"");
    assertTrue(queued("events", "\"event\":\"signed\"").contains("\"plan\":\"gold\""));
    // Each event also leaves a Bugsnag breadcrumb whose message is the event name.
    assertTrue(breadcrumbs().containsAll(java.util.Arrays.asList("opened_offers", "signed")));

    trackers.clearUser();
    // clearUser drops the AppsFlyer user id; null and empty are both accepted. It also removes the
    // push token from the profile.
    assertTrue(appsFlyerUserId() == null || appsFlyerUserId().isEmpty());
    people("{\"$remove\":{\"$android_devices\":\"token-1\"}");

    // flushTracker is only checked not to throw once initTracker has run.
    trackers.flushTracker();
  }

  @Test
  public void identifyJoinsTheProfileAndRewritesItsDates() throws Exception {
    trackers.initTracker(false, new TestApp.Calls());
    String userId = appsFlyerUserId();
    trackers.identify(TestApp.js("name", "Ana"), "token-2");
    people("{\"$union\":{\"$android_devices\":[\"token-2\"]}");
    // An identify without numeric_id registers the token but leaves the AppsFlyer user id as it
    // was.
    assertEquals(userId, appsFlyerUserId());

    // JS numbers arrive as doubles: 42.0 must become the id "42" for Mixpanel's events and people
    // and for AppsFlyer.
    trackers.identify(TestApp.js("numeric_id", 42.0, "name", "Ana", "surname", "Ruiz", "lastname", "Gil",
        "email", "ana@example.com", "mobile", "600111222", "is_verified", true,
        "is_verified_at", "2020-01-02 03:04:05", "created_at", "2 Jan 2020"), null);

    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_key));
    assertEquals("42", mixpanel.getDistinctId());
    assertEquals("42", mixpanel.getPeople().getDistinctId());
    assertEquals("42", appsFlyerUserId());
    String rows = people("\"is_verified\":true");
    // is_verified_at "2020-01-02 03:04:05" is written as verified_at with a T in place of the
    // space. name, surname and lastname are joined with spaces into $name "Ana Ruiz Gil".
    for (String set : new String[] {"\"verified_at\":\"2020-01-02T03:04:05\"", "\"user_id\":\"42\"",
        "\"$name\":\"Ana Ruiz Gil\"", "\"$email\":\"ana@example.com\"", "\"$phone\":\"600111222\""}) {
      assertTrue(set, rows.contains(set));
    }
    // A created_at such as "2 Jan 2020", which is not in yyyy-MM-dd HH:mm:ss form, must not be
    // written as a string.
    assertFalse(rows.contains("created_at\":\""));

    trackers.identify(TestApp.js("numeric_id", 43.0, "name", "Eva", "lastname", null), null);
    // The missing surname and the null lastname leave empty parts, so $name is "Eva" followed by
    // two spaces.
    people("\"$name\":\"Eva  \"");
    assertEquals("43", appsFlyerUserId());
  }

  @Test
  public void updateUserDataWritesOnlyTheGivenKeys() throws Exception {
    trackers.initTracker(false, new TestApp.Calls());
    trackers.updateUserData(TestApp.js("name", "Ana", "surname", "Ruiz", "created_at", "2019-05-06 07:08:09"));

    // created_at "2019-05-06 07:08:09" is written with a T in place of the space, as identify does
    // for verified_at.
    String rows = people("\"created_at\":\"2019-05-06T07:08:09\"");
    assertTrue(rows.contains("\"$name\":\"Ana Ruiz\""));
    // Unlike identify, keys that were not given must produce no properties at all.
    for (String unset : new String[] {"$email", "$phone", "is_verified", "verified_at", "user_id"}) {
      assertFalse(unset, rows.contains("\"" + unset + "\""));
    }
  }

  @Test
  public void callsBeforeInitTrackerFail() {
    TestApp.Calls device = new TestApp.Calls();
    trackers.getAppsFlyerDeviceData(device);
    // getAppsFlyerDeviceData reports the error through its callback, with the single code
    // E_INIT_ERROR, instead of throwing.
    assertEquals(TestApp.Calls.of("E_INIT_ERROR"), device.only());

    Runnable[] calls = {
        () -> trackers.alias("u"), () -> trackers.identify(TestApp.js(), null), trackers::createEmptyProfile,
        () -> trackers.updateUserData(TestApp.js()), () -> trackers.setPushToken("t"), trackers::clearUser,
        trackers::flushTracker, () -> trackers.trackEvent("e")};
    // fail throws AssertionError, which the catch does not take, so a call that returns normally
    // fails the test.
    for (Runnable call : calls) {
      try {
        call.run();
        fail("no IllegalStateException");
      } catch (IllegalStateException expected) {
      }
    }
  }
}
