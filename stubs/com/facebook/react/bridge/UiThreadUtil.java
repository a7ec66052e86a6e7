/* Stand-in for the React Native host (react-android cannot run on this JVM): only the members the app calls. */
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public final class UiThreadUtil {
  private static Handler handler;

  private UiThreadUtil() {}

  /** Posts the runnable to the main thread's queue. */
  public static synchronized void runOnUiThread(Runnable runnable) {
    if (handler == null) {
      handler = new Handler(Looper.getMainLooper());
    }
    handler.post(runnable);
  }
}
