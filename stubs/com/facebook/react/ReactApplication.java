// Stand-in for React Native's ReactApplication (the host is not run here).
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
