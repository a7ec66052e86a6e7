/*
 * Refreshes the large record widget, and through updateAllWidgets every quick-record, medium and
 * timer widget. updateAll asks AppWidgetManager for all LargeRecordWidgetProvider ids and pushes a
 * freshly built RemoteViews to each one.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * 大型记录小组件（{@link LargeRecordWidgetProvider}）刷新入口。
 */
public final class LargeRecordWidgetUpdater {

    private static final String TAG = "LargeRecordWidgetUpdater";

    private LargeRecordWidgetUpdater() {
    }

    /** 是否存在任意大型 {@link LargeRecordWidgetProvider} 实例 */
    public static boolean hasLargeInstances(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, LargeRecordWidgetProvider.class);
        int[] ids = mgr.getAppWidgetIds(component);
        // A null or empty id array both count as no instances.
        return ids != null && ids.length > 0;
    }

    public static boolean hasQuickRecordWidgetInstances(Context context) {
        // True when either the large or the medium quick-record widget is placed.
        return hasLargeInstances(context) || MediumQuickRecordWidgetUpdater.hasInstances(context);
    }

    /**
     * 刷新全部大型组件；没有实例时直接返回。
     */
    public static void updateAll(Context context) {
        if (!hasLargeInstances(context)) {
            return;
        }
        // Uses the application context for both the manager and the views, whatever context the
        // caller passed.
        Context app = context.getApplicationContext();
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        ComponentName component = new ComponentName(app, LargeRecordWidgetProvider.class);
        int[] ids = mgr.getAppWidgetIds(component);
        for (int appWidgetId : ids) {
            // Each instance is built with its own id, so per-instance options from the manager can
            // differ.
            RemoteViews views = LargeRecordWidgetRemoteViews.build(app, mgr, appWidgetId);
            mgr.updateAppWidget(appWidgetId, views);
        }
    }

    /** 同时刷新大型、中型快速记录、中型及计时小组件。 */
    public static void updateAllWidgets(Context context) {
        // Refresh order is large first, then medium quick-record, medium, and lastly the feed and
        // sleep timer widgets.
        updateAll(context);
        MediumQuickRecordWidgetUpdater.updateAll(context);

        MediumWidgetProvider.updateAll(context);

        // 刷新喂奶与睡眠计时小组件
        FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(context);
    }
}
