// Stand-in for React Native's WritableMap: a JS object that a module builds.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putBoolean(String key, boolean value);

  void putString(String key, String value);

  void putMap(String key, ReadableMap value);
}
