/*
 * The app's Application: the React Native host takes its modules from these packages.
 */
package com.quanoria.feedmonitor;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The Application implements ReactApplication, so the React Native activity gets its host from
 * getReactNativeHost instead of building its own.
 */
public class MainApplication extends Application implements ReactApplication {
  /**
   * The host is created once with the Application, so getReactNativeHost returns the same host on
   * every call.
   */
  private final ReactNativeHost reactNativeHost =
      new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
          return Arrays.asList(new HuaweiAccountPackage(), new FeedMonitorPackage());
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }
}
