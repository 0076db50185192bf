// Stand-in for React Native's ReadableMap: a JS object as a module reads it.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  boolean getBoolean(String name);

  double getDouble(String name);

  int getInt(String name);

  String getString(String name);

  HashMap<String, Object> toHashMap();
}
