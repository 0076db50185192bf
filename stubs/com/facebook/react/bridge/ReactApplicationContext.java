// Stand-in for React Native's ReactApplicationContext: holds the modules, the current activity and
// the activity event listeners.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> mModules = new ConcurrentHashMap<>();
  private final List<ActivityEventListener> mListeners = new CopyOnWriteArrayList<>();
  private volatile Activity mCurrentActivity;

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  public void addNativeModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      mModules.put(module.getName(), module);
    }
  }

  public NativeModule getNativeModule(String name) {
    return mModules.get(name);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mListeners.add(listener);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void onHostResume(Activity activity) {
    // React Native also notifies every LifecycleEventListener here; this stub only records the
    // activity.
    mCurrentActivity = activity;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : mListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
