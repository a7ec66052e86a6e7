/*
 * Renders the medium widget through WidgetMediumManager at each widget's current minimum width and
 * pushes the result to AppWidgetManager. The one updateWidgets path serves system update
 * broadcasts, size changes and app-triggered refreshes through updateAll. Only onUpdate also asks
 * WidgetRefreshScheduler for the next update.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

public class MediumWidgetProvider extends AppWidgetProvider {

    private static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Context appContext = context.getApplicationContext();
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // A missing key reads as 0, so an absent or non-positive width falls back to 349.
            int widgetWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            if (widgetWidth <= 0) {
                widgetWidth = 349;
            }
            // A new manager is created for every widget id.
            WidgetMediumManager mediumManager = new WidgetMediumManager(appContext);
            RemoteViews views = mediumManager.renderMediumWidgetView(widgetWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Обновляет все размещённые экземпляры среднего виджета.
     */
    public static void updateAll(Context context) {
        Context appContext = context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        ComponentName componentName = new ComponentName(appContext, MediumWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        // With no placed widgets nothing is rendered.
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        updateWidgets(appContext, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
        // The next update is scheduled only after all given widgets have been rendered.
        scheduleNextUpdate(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize re-renders only this widget and schedules nothing new.
        updateWidgets(context, appWidgetManager, new int[]{appWidgetId});
    }

    private void scheduleNextUpdate(Context context, int[] appWidgetIds) {
        WidgetRefreshScheduler.scheduleNextUpdate(context, MediumWidgetProvider.class, appWidgetIds);
    }
}
