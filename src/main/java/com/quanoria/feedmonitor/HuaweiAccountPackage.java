/*
 * Registers HuaweiAccountModule with React Native, exposing it to JavaScript as HuaweiAccount; no
 * native views are provided.
 */
package com.quanoria.feedmonitor;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public final class HuaweiAccountPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
    // A new module is created for each React context, so the request code counter starts over with
    // every context.
    return Collections.singletonList(new HuaweiAccountModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
