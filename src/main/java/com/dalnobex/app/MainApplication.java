/*
 * Sets up, once per process, the React Native host and the libraries the app needs before any
 * activity runs. The host lists the native packages whose modules and views JavaScript can reach,
 * turns developer support on only in debug builds, and names "index" as the JavaScript entry
 * module. Activities get this host through getReactNativeHost. attachBaseContext installs MultiDex
 * before onCreate runs. onCreate then starts crash reporting, vector drawable compat, analytics
 * and the native library loader, and starts install tracking when a key is set.
 */
package com.dalnobex.app;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;

import com.RNFetchBlob.RNFetchBlobPackage;
import com.RNTextInputMask.RNTextInputMaskPackage;
import com.airbnb.android.react.lottie.LottiePackage;
import com.androiddialogpicker.RNAndroidDialogPickerPackage;
import com.appsflyer.AppsFlyerLib;
import com.bugsnag.BugsnagReactNative;
import com.dalnobex.app.appinfo.AppInfoPackage;
import com.dalnobex.app.blinkid.BlinkIDPackage;
import com.dalnobex.app.contacts.ContactsPackage;
import com.dalnobex.app.datepicker.DatepickerPackage;
import com.dalnobex.app.documentscanner.DocumentScannerPackage;
import com.dalnobex.app.localauthentication.LocalAuthenticationPackage;
import com.dalnobex.app.rating.RatingPackage;
import com.dalnobex.app.trackers.TrackersPackage;
import com.dieam.reactnativepushnotification.ReactNativePushNotificationPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.faizal.OtpVerify.RNOtpVerifyPackage;
import com.github.yamill.orientation.OrientationPackage;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.keyee.pdfview.PDFView;
import com.reactcommunity.rnlocalize.RNLocalizePackage;
import com.reactnative.ivpusic.imagepicker.PickerPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.rssignaturecapture.RSSignatureCapturePackage;

import fr.bamlab.rnimageresizer.ImageResizerPackage;

import io.codebakery.imagerotate.ImageRotatePackage;
import io.github.elyx0.reactnativedocumentpicker.DocumentPickerPackage;

import java.util.Arrays;
import java.util.List;

import org.reactnative.camera.RNCameraPackage;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Created in the field initializer, so the host exists before onCreate and is the single
   * instance getReactNativeHost returns.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // BuildConfig.DEBUG parses "false" here, so the developer menu and loading from a packager
      // are off.
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // A native module or view is reachable from JavaScript only if its package is in this list.
      // TrackersPackage takes MainApplication.this, the Application itself, not this anonymous
      // host.
      return Arrays.<ReactPackage>asList(
        new MainReactPackage(),
        new RNLocalizePackage(),
        new ImageResizerPackage(),
        new ImageRotatePackage(),
        new RNAndroidDialogPickerPackage(),
        new AsyncStoragePackage(),
        new NetInfoPackage(),
        new RNTextInputMaskPackage(),
        new RSSignatureCapturePackage(),
        new ReactNativePushNotificationPackage(),
        new PDFView(),
        new OrientationPackage(),
        new PickerPackage(),
        new RNFetchBlobPackage(),
        new DocumentPickerPackage(),
        new RNCameraPackage(),
        new RNOtpVerifyPackage(),
        new LottiePackage(),
        new DocumentScannerPackage(),
        new TrackersPackage(MainApplication.this),
        new RatingPackage(),
        new AppInfoPackage(),
        new ContactsPackage(),
        new DatepickerPackage(),
        new LocalAuthenticationPackage(),
        new BlinkIDPackage(),
        // bugsnag
        BugsnagReactNative.getPackage()
      );
    }

    @Override
    protected String getJSMainModuleName() {
      // In developer mode the packager serves the bundle starting from this entry module.
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Crash reporting starts before the rest of the setup, so failures in the steps below are
    // reported.
    BugsnagReactNative.start(this);

    // add vector backport support
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    // enable analytics
    FirebaseAnalytics.getInstance(this);

    // SoLoader must be set up before React Native loads its native libraries; false turns off
    // exopackage loading.
    SoLoader.init(this, /* native exopackage */ false);

    // appsflyer: the key is its dev key, which startTracking needs when no init call came first
    if (!getResources().getString(R.string.appsflyer_key).isEmpty()) {
      // An empty key resource skips tracking, so a build with no key runs without AppsFlyer.
      AppsFlyerLib.getInstance().startTracking(this, getResources().getString(R.string.appsflyer_key));
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);
      // Installed in attachBaseContext so that classes in secondary dex files can be loaded before
      // onCreate or any of them is touched.
      MultiDex.install(this);
  }
}
