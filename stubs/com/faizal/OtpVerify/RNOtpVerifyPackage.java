// Stand-in for the React Native plug-in package RNOtpVerifyPackage: its JS side is not run here, so it adds no module.
package com.faizal.OtpVerify;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class RNOtpVerifyPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
