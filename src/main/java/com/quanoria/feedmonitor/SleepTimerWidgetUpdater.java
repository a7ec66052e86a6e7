/*
 * Lets other code check whether any sleep timer widgets are placed and refresh all of them.
 * updateAll looks up the provider's widget ids and, if there are any, sends an
 * ACTION_APPWIDGET_UPDATE broadcast to SleepTimerWidgetProvider with those ids. That broadcast is
 * delivered to the provider's onUpdate, so no views are built here.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public final class SleepTimerWidgetUpdater {

    private SleepTimerWidgetUpdater() {
    }

    public static boolean hasInstances(Context context) {
        Context app = context.getApplicationContext();
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int[] ids = awm.getAppWidgetIds(new ComponentName(app, SleepTimerWidgetProvider.class));
        return ids.length > 0;
    }

    public static void updateAll(Context context) {
        Context app = context.getApplicationContext();
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int[] ids = awm.getAppWidgetIds(new ComponentName(app, SleepTimerWidgetProvider.class));
        // With no placed widgets the broadcast is skipped, because onUpdate would have nothing to
        // render.
        if (ids.length == 0) {
            Log.d(SleepTimerWidgetContract.LOG_TAG, "updateAll: no instances, skip");
            return;
        }
        Log.d(SleepTimerWidgetContract.LOG_TAG, "updateAll: broadcast APPWIDGET_UPDATE ids=" + Arrays.toString(ids));
        Intent update = new Intent(app, SleepTimerWidgetProvider.class);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        app.sendBroadcast(update);
    }
}
