/*
 * Registers the app's own modules with React Native: WidgetUpdaterModule (WidgetUpdater) and
 * WeChatModule; no native views are provided.
 */
package com.quanoria.feedmonitor;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FeedMonitorPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
    return Arrays.asList(new WidgetUpdaterModule(reactContext), new WeChatModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
