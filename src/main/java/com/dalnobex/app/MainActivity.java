/*
 * Hosts the React Native screen and, each time the activity is created, publishes four launcher
 * shortcuts that open deep links into that screen. onCreate runs the base setup first and then
 * addShortCuts. addShortCuts builds each shortcut as a VIEW intent whose URI joins the custom_host
 * string resource with a fixed "://app/..." path, so the JavaScript side must route those paths.
 * setDynamicShortcuts replaces any dynamic shortcuts set before, so repeating this on every
 * creation leaves one set, not duplicates.
 */
package com.dalnobex.app;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.ReactActivity;

import java.util.Arrays;

public class MainActivity extends ReactActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The React Native base setup must finish before shortcuts are built from this activity's
    // resources.
    super.onCreate(savedInstanceState);

    // add app shortcuts
    this.addShortCuts();
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "Dalnobex";
  }

  /**
   * ShortcutManager and ShortcutInfo exist only from API 25, so older devices get no shortcuts and
   * nothing else here runs.
   */
  protected void addShortCuts() {
    // skip if sdk < 25
    if (Build.VERSION.SDK_INT < 25) return;

    // add shortcuts
    ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

    // The string ids name each shortcut to the system, so publishing the same id again updates
    // that shortcut instead of adding one.
    ShortcutInfo importar = new ShortcutInfo.Builder(this, "import")
      .setShortLabel(getString(R.string.importar))
      .setLongLabel(getString(R.string.importar_long))
      .setIcon(Icon.createWithResource(this, R.drawable.importar))
      .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.custom_host) + "://app/importar")))
      .build();

    ShortcutInfo asesor = new ShortcutInfo.Builder(this, "advisor")
      .setShortLabel(getString(R.string.advisor))
      .setLongLabel(getString(R.string.advisor_long))
      .setIcon(Icon.createWithResource(this, R.drawable.advisor))
      .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.custom_host) + "://app/asesor")))
      .build();

    // The list below puts the offers shortcut first and then these three, whatever order they are
    // built in here.
    ShortcutInfo contratar = new ShortcutInfo.Builder(this, "contract")
      .setShortLabel(getString(R.string.contract))
      .setLongLabel(getString(R.string.contract_long))
      .setIcon(Icon.createWithResource(this, R.drawable.contract))
      .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.custom_host) + "://app/contratar")))
      .build();

    // add ordered shortcuts
    shortcutManager.setDynamicShortcuts(Arrays.asList(
      new ShortcutInfo.Builder(this, "my_offers")
          .setShortLabel(getString(R.string.offers))
          .setLongLabel(getString(R.string.offers_long))
          .setIcon(Icon.createWithResource(this, R.drawable.offers))
          .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.custom_host) + "://app/ofertas")))
          .build(),
      asesor, importar, contratar
    ));
  }
}
