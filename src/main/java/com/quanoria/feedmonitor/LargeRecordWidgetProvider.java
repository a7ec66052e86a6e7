/*
 * On each update, decides from the stored feed and sleep drafts whether the periodic tick alarm
 * should run, then rebuilds and pushes the views for each requested widget id and schedules a text
 * refresh. When the last widget is removed, it asks the receiver to resync the alarm for the new
 * widget count.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * 大组件：按喂养/睡眠计时状态调度或取消刷新闹钟，并更新各组件视图。
 */
public class LargeRecordWidgetProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
        LargeRecordBroadcastReceiver.syncTickAlarmAfterQuickRecordWidgetCountChange(context.getApplicationContext());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Context app = context.getApplicationContext();
        FeedTimerDraft fd = LargeRecordWidgetPrefsHelper.readFeedDraft(app);
        SleepTimerDraft sd = LargeRecordWidgetPrefsHelper.readSleepDraft(app);
        // The alarm runs while a feed side is set (a cleared draft holds -1) or sleep timing
        // equals 1; otherwise it is cancelled so idle widgets do not tick.
        if (fd.activeSide >= 0 || sd.timing == 1) {
            LargeRecordBroadcastReceiver.scheduleTickAlarm(app);
        } else {
            LargeRecordBroadcastReceiver.cancelTickAlarm(app);
        }
        for (int id : appWidgetIds) {
            RemoteViews rv = LargeRecordWidgetRemoteViews.build(app, appWidgetManager, id);
            appWidgetManager.updateAppWidget(id, rv);
        }
        WidgetRefreshScheduler.scheduleTextRefresh(app);
    }
}
