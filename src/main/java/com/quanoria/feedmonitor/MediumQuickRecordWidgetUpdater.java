/*
 * Refreshes every placed medium quick-record widget by asking AppWidgetManager for the provider's
 * ids and pushing a freshly built view set to each. hasInstances also serves callers as a quick
 * check.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Пересобирает набор виджетов «быстрая запись» (средний размер) — см. {@link MediumQuickRecordWidgetRemoteViews}.
 */
public final class MediumQuickRecordWidgetUpdater {

    private MediumQuickRecordWidgetUpdater() {}

    public static boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, MediumQuickRecordWidgetProvider.class));
        // A null id array and an empty one both count as no widgets.
        return ids != null && ids.length > 0;
    }

    public static void updateAll(Context context) {
        // Returning early means no views are built when nothing is placed.
        if (!hasInstances(context)) {
            return;
        }

        Context appContext = context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        ComponentName componentName =
                new ComponentName(appContext, MediumQuickRecordWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        for (int appWidgetId : appWidgetIds) {
            // Views are built per widget because each id feeds that widget's row click values.
            RemoteViews views =
                    MediumQuickRecordWidgetRemoteViews.build(appContext, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
