/*
 * Gives the React Native bridge exactly one native module, a RatingModule built on the context
 * passed to each createNativeModules call, in an immutable single-element list.
 */
package com.dalnobex.app.rating;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class RatingPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.<NativeModule>singletonList(new RatingModule(reactContext));
  }
}
