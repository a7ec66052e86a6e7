/* Stand-in for react-native-splash-screen (an npm source package this build cannot compile): show only. */
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public final class SplashScreen {
  private static Dialog splashDialog;

  private SplashScreen() {}

  /** Shows the app's launch_screen layout in a full-window dialog with the app's SplashTheme. */
  public static void show(Activity activity) {
    String pkg = activity.getPackageName();
    int theme = activity.getResources().getIdentifier("SplashTheme", "style", pkg);
    int layout = activity.getResources().getIdentifier("launch_screen", "layout", pkg);
    splashDialog = new Dialog(activity, theme);
    splashDialog.setContentView(layout);
    splashDialog.setCancelable(false);
    if (!activity.isFinishing()) {
      splashDialog.show();
    }
  }
}
