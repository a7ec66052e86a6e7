/*
 * Renders the food 1x1 widget. For each id it builds a WidgetDataItem for "food" and lets it
 * render views for the widget's current minimum width. After a full onUpdate,
 * WidgetRefreshScheduler is asked to schedule the next one for every placed id. An options change, such
 * as a resize, only repaints the single affected widget.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

/** 辅食 1x1 小组件 Provider */
public class SmallFoodWidgetProvider extends AppWidgetProvider {

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Context ctx = context.getApplicationContext();
        for (int appWidgetId : appWidgetIds) {
            int minW = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // The Bundle returns 0 when the width option is absent. Replacing any value of 0 or
            // less with 110 keeps the width passed to rendering positive.
            if (minW <= 0) minW = 110;
            WidgetDataItem item = new WidgetDataItem(ctx, "food");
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
        WidgetRefreshScheduler.scheduleNextUpdate(context, SmallFoodWidgetProvider.class, appWidgetIds);
    }
}
