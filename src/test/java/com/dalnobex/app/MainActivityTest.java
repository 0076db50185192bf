/*
 * Launches the app through its launcher intent and checks, in one pass, what startup leaves
 * behind: a working Bugsnag client, the AppsFlyer key taken from resources, four dynamic shortcuts
 * that open deep links, and the native module registered under each JS name.
 */
package com.dalnobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.appsflyer.AppsFlyerProperties;
import com.bugsnag.android.Breadcrumb;
import com.bugsnag.android.Bugsnag;
import com.dalnobex.app.blinkid.BlinkIDModule;
import com.dalnobex.app.datepicker.DatepickerModule;
import com.dalnobex.app.documentscanner.DocumentScannerModule;
import com.dalnobex.app.localauthentication.LocalAuthenticationModule;
import com.dalnobex.app.rating.RatingModule;
import com.dalnobex.app.trackers.TrackersModule;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithBugsnagShortcutsAndModules() throws Exception {
    MainActivity activity = TestApp.launch().get();

    Bugsnag.leaveBreadcrumb("started");
    // The breadcrumb is found by its metadata value, not by position, so other breadcrumbs
    // recorded during startup do not matter; once any crumb matches, |= keeps found true.
    boolean found = false;
    for (Breadcrumb crumb : Bugsnag.getClient().getBreadcrumbs()) {
      found |= crumb.getMetadata().containsValue("started");
    }
    assertTrue(found);
    assertEquals(activity.getString(R.string.appsflyer_key),
        AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));

    Map<String, String> shortcuts = new HashMap<>();
    for (ShortcutInfo info : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
      assertEquals(Intent.ACTION_VIEW, info.getIntent().getAction());
      shortcuts.put(info.getId(), info.getShortLabel() + " " + info.getIntent().getDataString());
    }
    Map<String, String> expected = new HashMap<>();
    expected.put("my_offers", "Ofertas dalnobex://app/ofertas");
    expected.put("advisor", "Asesor dalnobex://app/asesor");
    expected.put("import", "Importar dalnobex://app/importar");
    expected.put("contract", "Contratar dalnobex://app/contratar");
    // Map equality also fails on an extra or a missing shortcut, not only on a wrong label or
    // link.
    assertEquals(expected, shortcuts);

    // getClass() is compared exactly, so a subclass registered under the JS name would fail as
    // well.
    assertEquals(BlinkIDModule.class, TestApp.module("BlinkID").getClass());
    assertEquals(DatepickerModule.class, TestApp.module("SupportedDatePicker").getClass());
    assertEquals(DocumentScannerModule.class, TestApp.module("DocumentScanner").getClass());
    assertEquals(LocalAuthenticationModule.class, TestApp.module("LocalAuthentication").getClass());
    assertEquals(RatingModule.class, TestApp.module("Rating").getClass());
    assertEquals(TrackersModule.class, TestApp.module("Trackers").getClass());
  }
}
