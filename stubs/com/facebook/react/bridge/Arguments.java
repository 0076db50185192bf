// Stand-in for React Native's Arguments: makes the maps that cross between JS and the modules.
package com.facebook.react.bridge;

import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableNativeMap makeNativeMap(Map<String, Object> values) {
    WritableNativeMap map = new WritableNativeMap();
    // Values go in unconverted, whereas React Native converts nested maps and lists.
    map.putAll(values);
    return map;
  }
}
