/*
 * Responds to system widget callbacks for the sleep timer. onUpdate first aligns the tick alarm
 * with the stored draft, then renders every requested widget and asks WidgetRefreshScheduler for a
 * text refresh. onEnabled starts the periodic scheduler when the first widget is placed, and
 * onDisabled cancels the tick alarm when the last one is removed.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;

/** AppWidgetProvider for the sleep timer widget. */
public class SleepTimerWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Context app = context.getApplicationContext();
        Log.d(SleepTimerWidgetContract.LOG_TAG, "Provider.onUpdate: count=" + appWidgetIds.length + " ids=" + Arrays.toString(appWidgetIds));
        SleepTimerDraft draft = SleepTimerPrefsHelper.readDraft(app);
        // The tick alarm stays scheduled only while the draft reports timing 1. Any other value
        // cancels it, so an alarm left from an earlier run is dropped once the timer has stopped.
        if (draft.timing == 1) {
            SleepTimerBroadcastReceiver.scheduleTickAlarm(app);
        } else {
            SleepTimerBroadcastReceiver.cancelTickAlarm(app);
        }
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = SleepTimerWidgetRemoteViews.build(app, appWidgetManager, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        WidgetRefreshScheduler.scheduleTextRefresh(app);
    }

    @Override
    public void onEnabled(Context context) {
        Log.i(SleepTimerWidgetContract.LOG_TAG, "Provider.onEnabled: first widget placed");
        FeedTimerWidgetScheduler.schedulePeriodic(context.getApplicationContext());
    }

    @Override
    public void onDisabled(Context context) {
        Log.i(SleepTimerWidgetContract.LOG_TAG, "Provider.onDisabled: last widget removed");
        SleepTimerBroadcastReceiver.cancelTickAlarm(context.getApplicationContext());
    }
}
