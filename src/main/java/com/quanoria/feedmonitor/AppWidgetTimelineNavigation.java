/*
 * Opens the app's main screen from a widget tap, as the receivers' openMainHome does. The caller's
 * request code keeps each widget's PendingIntent distinct.
 */
package com.quanoria.feedmonitor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class AppWidgetTimelineNavigation {
    private AppWidgetTimelineNavigation() { }

    public static PendingIntent openTimeline(Context context, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
