/*
 * Draws the small widget for the "suck" item type. Each placed instance gets a view from
 * WidgetDataItem, sized by the minimum width that instance reports. A system update redraws the
 * given ids and then asks WidgetRefreshScheduler to schedule the next refresh for every placed one. A resize
 * redraws only the resized instance and schedules nothing.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

public class SmallSuckWidgetProvider extends AppWidgetProvider {
    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Context applicationContext = context.getApplicationContext();
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // Bundle.getInt yields 0 when the width option is absent, so any non-positive width
            // falls back to 110 and rendering always gets a positive size.
            if (minWidth <= 0) {
                minWidth = 110;
            }

            // The "suck" key must match the one SmallWidgetUpdater passes for this provider, or
            // the two redraw paths would show different data.
            RemoteViews views =
                    new WidgetDataItem(applicationContext, "suck").renderSmallWidgetView(minWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
        // Scheduling comes after drawing, so every system update sets up the next one.
        scheduleNextUpdate(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Wrapping the single id in an array reuses the same loop, and unlike onUpdate this path
        // does not reschedule.
        updateWidgets(context, appWidgetManager, new int[] {appWidgetId});
    }

    private void scheduleNextUpdate(Context context, int[] appWidgetIds) {
        WidgetRefreshScheduler.scheduleNextUpdate(context, SmallSuckWidgetProvider.class, appWidgetIds);
    }
}
