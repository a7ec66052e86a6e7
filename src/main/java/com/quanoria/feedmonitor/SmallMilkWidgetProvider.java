/*
 * Renders the milk 1x1 widget. Each widget id gets a fresh WidgetDataItem for "milk", whose
 * renderSmallWidgetView output is sized by the host's reported minimum width. onUpdate follows
 * rendering with a call to WidgetRefreshScheduler for the next scheduled update of every placed id. A
 * change of widget options re-renders only that one id and leaves scheduling alone.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * 奶粉 1x1 小组件 Provider
 */
public class SmallMilkWidgetProvider extends AppWidgetProvider {

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Context ctx = context.getApplicationContext();
        for (int appWidgetId : appWidgetIds) {
            int minW = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // When the host has not supplied a minimum width the option reads as 0. In that case,
            // or for any non-positive value, 110 is substituted so the item always renders with a
            // positive width.
            if (minW <= 0) minW = 110;
            WidgetDataItem item = new WidgetDataItem(ctx, "milk");
            RemoteViews views = item.renderSmallWidgetView(minW);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
        scheduleNextUpdate(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidgets(context, appWidgetManager, new int[] { appWidgetId });
    }

    private void scheduleNextUpdate(Context context, int[] appWidgetIds) {
        WidgetRefreshScheduler.scheduleNextUpdate(context, SmallMilkWidgetProvider.class, appWidgetIds);
    }
}
