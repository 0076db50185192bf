/*
 * Holds the helpers the module tests share. launch drives Robolectric through the real launcher
 * intent, and module fetches a registered native module from the running React context. js builds
 * bridge maps, and Calls records what a module sends back. module works even before launch,
 * because it only reads the application Robolectric already created; tests use that to reach a
 * module with no current activity.
 */
package com.dalnobex.app;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android would, and plays the JS side of the modules. */
public final class TestApp {

  /** Launches the manifest's launcher activity, which brings up MainApplication first. */
  @SuppressWarnings("unchecked")
  public static ActivityController<MainActivity> launch() throws Exception {
    // The launcher is looked up in the package manager rather than named, so the test starts
    // whatever the manifest declares; with no launcher, intent is null and getComponent throws.
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Class<? extends Activity> launcher =
        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    // setup() runs the whole startup sequence through resume. The cast to MainActivity is
    // unchecked, so a different launcher would only fail where a caller assigns get() to
    // MainActivity.
    return (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, intent).setup();
  }

  /** The module that JS reaches under this name. */
  @SuppressWarnings("unchecked")
  public static <T> T module(String name) {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    // The name is the one JS uses, such as "BlinkID" or "SupportedDatePicker", not the Java class
    // name. The cast to T is unchecked and fails only where the caller assigns the result.
    return (T) app.getReactNativeHost().getReactApplicationContext().getNativeModule(name);
  }

  /** A JS object, from keys and values. */
  public static ReadableMap js(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    // Arguments are read as key, value pairs: js("date", 1.0) gives {date: 1.0}. A repeated key
    // keeps its last value. An odd count throws on the missing value, and a non-String key throws
    // ClassCastException.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return Arguments.makeNativeMap(map);
  }

  /** A JS callback or promise that keeps what it was called with; maps are read back as maps. */
  public static final class Calls implements Callback, Promise {
    /**
     * Holds one entry per call, in call order; each entry is that call's argument list.
     */
    public final List<List<Object>> calls = new ArrayList<>();

    @Override
    public void invoke(Object... args) {
      List<Object> call = new ArrayList<>();
      for (Object arg : args) {
        // Bridge maps are turned back into HashMaps so tests can compare them to plain maps with
        // equals; every other argument is stored as it came.
        call.add(arg instanceof ReadableMap ? ((ReadableMap) arg).toHashMap() : arg);
      }
      calls.add(call);
    }

    @Override
    public void resolve(Object value) {
      // Promise calls go through invoke with a leading "resolve" or "reject" tag, so resolve(v) is
      // stored as [resolve, v]; a plain callback call has no tag.
      invoke("resolve", value);
    }

    @Override
    public void reject(String code, String message) {
      invoke("reject", code, message);
    }

    @Override
    public void reject(Throwable throwable) {
      invoke("reject", throwable);
    }

    /** The one call made, as a list. */
    public List<Object> only() {
      // Both zero calls and several calls fail, which lets a test prove that a result was reported
      // exactly once.
      if (calls.size() != 1) {
        throw new AssertionError("expected one call, got " + calls);
      }
      return calls.get(0);
    }

    /**
     * Arrays.asList accepts nulls and, by List.equals, compares equal to the recorded ArrayLists
     * with the same elements.
     */
    public static List<Object> of(Object... args) {
      return Arrays.asList(args);
    }
  }
}
