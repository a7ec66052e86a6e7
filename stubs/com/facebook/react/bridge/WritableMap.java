/* Stand-in for the React Native host (react-android cannot run on this JVM): only the members the app calls. */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
  void putString(String key, String value);

  void putInt(String key, int value);

  HashMap<String, Object> toHashMap();
}
