/*
 * Gives the React Native bridge one TrackersModule built from two things: the bridge's context,
 * and the Application this package received at construction.
 */
package com.dalnobex.app.trackers;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class TrackersPackage implements ReactPackage {
  /**
   * Kept from construction and passed to every TrackersModule this package creates, so later
   * createNativeModules calls all share the same Application.
   */
  private final Application mApplication;

  public TrackersPackage(Application application) {
    mApplication = application;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.<NativeModule>singletonList(new TrackersModule(reactContext, mApplication));
  }
}
