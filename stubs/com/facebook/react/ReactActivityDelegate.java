/* Stand-in for the React Native host (react-android cannot run on this JVM): only the members the app calls. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private ReactApplicationContext reactContext;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public ReactApplicationContext getCurrentReactContext() {
    return reactContext;
  }

  /**
   * In this stub the React context is built at once in onCreate, so getCurrentReactContext is
   * non-null right after it. React Native instead creates the context in the background, where it
   * may still be null.
   */
  public void onCreate(Bundle savedInstanceState) {
    reactContext =
        ((ReactApplication) activity.getApplication()).getReactNativeHost().getOrCreateReactContext();
  }

  public void onResume() {
    reactContext.onHostResume(activity);
  }

  public void onPause() {
    reactContext.onHostPause();
  }

  public void onDestroy() {
    reactContext.onHostDestroy(activity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    reactContext.onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Intent intent) {
    reactContext.onNewIntent(intent);
  }
}
