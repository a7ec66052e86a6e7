/* Stand-in for the React Native host (react-android cannot run on this JVM): only the members the app calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The React context: it holds the native modules, hands them the current activity, forwards
 * activity results and host lifecycle to their listeners, and keeps each event emitted to
 * JavaScript.
 */
public class ReactApplicationContext extends ContextWrapper {
  private final List<NativeModule> modules = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
  private final List<Map.Entry<String, Object>> emittedEvents = new CopyOnWriteArrayList<>();
  private Activity currentActivity;

  public ReactApplicationContext(Context base) {
    super(base.getApplicationContext());
  }

  public void registerNativeModule(NativeModule module) {
    modules.add(module);
  }

  public NativeModule getNativeModule(String name) {
    for (NativeModule module : modules) {
      if (module.getName().equals(name)) {
        return module;
      }
    }
    return null;
  }

  /**
   * Unlike React Native, whose JavaScript module proxy sends each event to JavaScript, this stub
   * only records the event name and payload in emittedEvents; the cast throws ClassCastException
   * for any module class other than RCTDeviceEventEmitter.
   */
  public <T> T getJSModule(Class<T> jsModule) {
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
        (eventName, data) -> emittedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
    return jsModule.cast(emitter);
  }

  /** Every event emitted to JavaScript so far, oldest first: event name and payload. */
  public List<Map.Entry<String, Object>> getEmittedEvents() {
    return new ArrayList<>(emittedEvents);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityListeners.remove(listener);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : lifecycleListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy(Activity activity) {
    if (currentActivity == activity) {
      currentActivity = null;
    }
    for (LifecycleEventListener listener : lifecycleListeners) {
      listener.onHostDestroy();
    }
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Intent intent) {
    for (ActivityEventListener listener : activityListeners) {
      listener.onNewIntent(intent);
    }
  }
}
