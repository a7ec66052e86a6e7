package com.quanoria.feedmonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Renders the small "feed" widget and re-arms a one-minute alarm that sends the update broadcast
 * back to this provider.
 */
public class SmallFeedWidgetProvider extends AppWidgetProvider {
    private static final int UPDATE_INTERVAL =  1 * 60 * 1000; // 设置更新间隔时间1分钟
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // With an empty id array nothing is drawn, but the next alarm is still scheduled.
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // A missing width option reads as 0, so fall back to 110 dp.
            if (minWidth <= 0) {
                minWidth = 110; // 默认值
            }

            WidgetDataItem widgetDataItem = new WidgetDataItem(context, "feed");
            // 渲染小尺寸布局
            RemoteViews remoteViews = widgetDataItem.renderSmallWidgetView(minWidth);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
        // 调度下一次更新: the shared alarm carries every placed widget, not only the ids of this
        // update (a newly placed widget arrives alone).
        scheduleNextUpdate(context, appWidgetManager.getAppWidgetIds(new ComponentName(context, SmallFeedWidgetProvider.class)));
    }

    /** The last widget is gone, so the minute alarm is cancelled instead of re-arming itself. */
    @Override
    public void onDisabled(Context context) {
        WidgetRefreshScheduler.cancelNextUpdate(context, SmallFeedWidgetProvider.class);
    }
    private void scheduleNextUpdate(Context context, int[] appWidgetIds) {
        Intent intent = new Intent(context, SmallFeedWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // The same component and request code 0 reuse one PendingIntent, so each call replaces the
        // pending alarm and its id list instead of adding a new one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires even in Doze; the broadcast calls onUpdate again, which keeps the chain
        // going. UPDATE_INTERVAL is 60,000 ms.
        // From Android 12 an exact alarm needs the user's permission; without it an inexact one is set.
        WidgetRefreshScheduler.scheduleAlarm(alarmManager, AlarmManager.RTC_WAKEUP, pendingIntent, System.currentTimeMillis() + UPDATE_INTERVAL, true);
    }
}
