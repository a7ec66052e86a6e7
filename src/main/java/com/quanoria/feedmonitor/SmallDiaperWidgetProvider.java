/*
 * Renders the diaper 1x1 widget. Every update creates a WidgetDataItem for "diaper" and asks it
 * for views sized to the minimum width the host reports. onUpdate then hands the same ids to
 * WidgetRefreshScheduler to schedule the following update. onAppWidgetOptionsChanged, which fires
 * on resize, re-renders just that widget id without scheduling anything.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

/** 尿布 1x1 小组件 Provider */
public class SmallDiaperWidgetProvider extends AppWidgetProvider {

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Context ctx = context.getApplicationContext();
        for (int appWidgetId : appWidgetIds) {
            int minW = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // An option that was never reported reads as 0, and a negative value is treated the
            // same way. Both fall back to 110, so renderSmallWidgetView never gets a non-positive
            // width.
            if (minW <= 0) minW = 110;
            WidgetDataItem item = new WidgetDataItem(ctx, "diaper");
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
        WidgetRefreshScheduler.scheduleNextUpdate(context, SmallDiaperWidgetProvider.class, appWidgetIds);
    }
}
