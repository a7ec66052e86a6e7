/*
 * Redraws the feed and sleep widgets in two ways. updateAll makes the feed provider run its own
 * onUpdate through an update broadcast. updateFeedAndSleepTimerWidgets first aligns both tick
 * alarms with the stored drafts, then builds and pushes RemoteViews directly without going through
 * the providers.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

/** 触发母乳亲喂与睡眠小部件重绘。 */
public final class FeedTimerWidgetUpdater {

  private FeedTimerWidgetUpdater() {}

  public static boolean hasInstances(@NonNull Context context) {
    Context app = context.getApplicationContext();
    AppWidgetManager mgr = AppWidgetManager.getInstance(app);
    // True when at least one feed widget instance is placed.
    return mgr.getAppWidgetIds(new ComponentName(app, FeedTimerWidgetProvider.class)).length > 0;
  }

  public static void updateAll(@NonNull Context context) {
    Context app = context.getApplicationContext();
    AppWidgetManager mgr = AppWidgetManager.getInstance(app);
    int[] ids = mgr.getAppWidgetIds(new ComponentName(app, FeedTimerWidgetProvider.class));
    // With no placed instances, no broadcast is sent.
    if (ids.length == 0) {
      return;
    }
    // This is an explicit broadcast to the provider carrying the ids; AppWidgetProvider routes it
    // to onUpdate, which also syncs the tick alarm and schedules the text refresh.
    Intent update = new Intent(app, FeedTimerWidgetProvider.class);
    update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    app.sendBroadcast(update);
  }

  /** 同步计时 Alarm，并直接刷新母乳亲喂计时小部件与睡眠计时小部件。 */
  public static void updateFeedAndSleepTimerWidgets(@NonNull Context context) {
    Context app = context.getApplicationContext();
    // Alarms are synced before drawing, so the tick state matches the drafts the views are built
    // from.
    syncFeedTimerTickAlarm(app);
    syncSleepTimerTickAlarm(app);

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
    pushFeedTimerRemoteViews(app, appWidgetManager);
    pushSleepTimerRemoteViews(app, appWidgetManager);
  }

  private static void syncFeedTimerTickAlarm(Context context) {
    FeedTimerDraft draft = FeedTimerPrefsHelper.readDraft(context);
    if (draft.activeSide >= 0) {
      FeedTimerBroadcastReceiver.scheduleTickAlarm(context);
    } else {
      FeedTimerBroadcastReceiver.cancelTickAlarm(context);
    }
  }

  private static void syncSleepTimerTickAlarm(Context context) {
    // Only timing == 1 arms the sleep tick alarm; any other value cancels it.
    if (SleepTimerPrefsHelper.readDraft(context).timing == 1) {
      SleepTimerBroadcastReceiver.scheduleTickAlarm(context);
    } else {
      SleepTimerBroadcastReceiver.cancelTickAlarm(context);
    }
  }

  /**
   * Same build-and-push loop as the provider's onUpdate, but it does not schedule the text
   * refresh.
   */
  private static void pushFeedTimerRemoteViews(Context context, AppWidgetManager appWidgetManager) {
    int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, FeedTimerWidgetProvider.class));
    for (int id : ids) {
      RemoteViews views = FeedTimerWidgetRemoteViews.build(context, appWidgetManager, id);
      appWidgetManager.updateAppWidget(id, views);
    }
  }

  private static void pushSleepTimerRemoteViews(Context context, AppWidgetManager appWidgetManager) {
    int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, SleepTimerWidgetProvider.class));
    for (int id : ids) {
      RemoteViews views = SleepTimerWidgetRemoteViews.build(context, appWidgetManager, id);
      appWidgetManager.updateAppWidget(id, views);
    }
  }
}
