/*
 * Provider for the medium quick-record widget. On each update it starts or stops the shared tick
 * alarm from the feed and sleep drafts, rebuilds every requested instance, then schedules a text
 * refresh.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class MediumQuickRecordWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Context app = context.getApplicationContext();
        FeedTimerDraft draft = LargeRecordWidgetPrefsHelper.readFeedDraft(app);
        SleepTimerDraft sleepDraft = LargeRecordWidgetPrefsHelper.readSleepDraft(app);

        // The alarm runs while a feed side is active (activeSide 0 or more) or sleep timing is on;
        // otherwise it is cancelled.
        if (draft.activeSide >= 0 || sleepDraft.timing == 1) {
            LargeRecordBroadcastReceiver.scheduleTickAlarm(app);
        } else {
            LargeRecordBroadcastReceiver.cancelTickAlarm(app);
        }

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = MediumQuickRecordWidgetRemoteViews.build(app, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        WidgetRefreshScheduler.scheduleTextRefresh(app);
    }

    @Override
    public void onDisabled(Context context) {
        Context app = context.getApplicationContext();
        // Runs when the last instance is removed, letting the receiver re-evaluate the tick alarm
        // for the new widget count.
        LargeRecordBroadcastReceiver.syncTickAlarmAfterQuickRecordWidgetCountChange(app);
    }
}
