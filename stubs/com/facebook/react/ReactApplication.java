/* Stand-in for the React Native host (react-android cannot run on this JVM): only the members the app calls. */
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
