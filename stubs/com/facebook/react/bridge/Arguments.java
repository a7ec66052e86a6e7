/* Stand-in for the React Native host (react-android cannot run on this JVM): only the members the app calls. */
package com.facebook.react.bridge;

import java.util.HashMap;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new WritableMap() {
      private final HashMap<String, Object> values = new HashMap<>();

      @Override
      public void putString(String key, String value) {
        values.put(key, value);
      }

      @Override
      public void putInt(String key, int value) {
        values.put(key, value);
      }

      @Override
      public HashMap<String, Object> toHashMap() {
        return new HashMap<>(values);
      }
    };
  }
}
