/*
 * Takes part in the React Native package list without contributing anything: each
 * createNativeModules call returns Collections.emptyList(), an immutable list that cannot be added
 * to.
 */
package com.dalnobex.app.contacts;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Listed in MainApplication; no module of it is named anywhere in this code, so it adds none.
 */
public class ContactsPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
