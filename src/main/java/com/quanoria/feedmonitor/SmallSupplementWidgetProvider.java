/*
 * Renders the small "supplement" widget, building one RemoteViews per placed instance through
 * WidgetDataItem at that instance's reported minimum width. The periodic onUpdate path redraws and
 * then hands the same ids to WidgetRefreshScheduler, which keeps a refresh pending. The
 * options-changed path only redraws the one resized widget.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

public class SmallSupplementWidgetProvider extends AppWidgetProvider {
    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Context applicationContext = context.getApplicationContext();
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // The width option is missing or zero before sizes are reported, since getInt defaults
            // to 0. In that case 110 is used so WidgetDataItem never gets a non-positive width.
            if (minWidth <= 0) {
                minWidth = 110;
            }
            RemoteViews views =
                    new WidgetDataItem(applicationContext, "supplement").renderSmallWidgetView(minWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The order matters only in that the views are current before the next refresh is queued.
        updateWidgets(context, appWidgetManager, appWidgetIds);
        scheduleNextUpdate(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // The resize path leaves any existing schedule as it is and redraws this single instance.
        updateWidgets(context, appWidgetManager, new int[] {appWidgetId});
    }

    private void scheduleNextUpdate(Context context, int[] appWidgetIds) {
        WidgetRefreshScheduler.scheduleNextUpdate(context, SmallSupplementWidgetProvider.class,
                appWidgetIds);
    }
}
