/*
 * Keeps the breastfeeding timer widget in step with the stored timer draft. Each update arms the
 * repeating tick alarm only while a side is timing, renders every placed instance from current
 * state, and then asks for a text refresh. Enabling the first instance starts the periodic server
 * refresh.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

/** 桌面小部件：安排计时中持续 Alarm 刷新；其余更新使用静态 RemoteViews 快照。 */
public class FeedTimerWidgetProvider extends AppWidgetProvider {
  @Override
  public void onUpdate(
      @NonNull Context context, @NonNull AppWidgetManager appWidgetManager, @NonNull int[] appWidgetIds) {
    Context app = context.getApplicationContext();
    FeedTimerDraft draft = FeedTimerPrefsHelper.readDraft(app);
    // A negative activeSide means no side is timing, so the tick alarm is cancelled instead of
    // kept running.
    if (draft.activeSide >= 0) {
      FeedTimerBroadcastReceiver.scheduleTickAlarm(app);
    } else {
      FeedTimerBroadcastReceiver.cancelTickAlarm(app);
    }
    for (int appWidgetId : appWidgetIds) {
      RemoteViews views = FeedTimerWidgetRemoteViews.build(app, appWidgetManager, appWidgetId);
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    // This runs after every instance is redrawn, so the text refresh follows the snapshot just
    // pushed.
    WidgetRefreshScheduler.scheduleTextRefresh(app);
  }

  @Override
  public void onEnabled(@NonNull Context context) {
    FeedTimerWidgetScheduler.schedulePeriodic(context.getApplicationContext());
  }

  @Override
  public void onDisabled(@NonNull Context context) {
    FeedTimerBroadcastReceiver.cancelTickAlarm(context.getApplicationContext());
  }
}
