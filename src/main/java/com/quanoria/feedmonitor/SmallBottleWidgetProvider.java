/*
 * Renders the bottle 1x1 widget. Each update builds a WidgetDataItem for "bottle" and lets it
 * produce views sized to the widget's reported minimum width. A regular onUpdate also asks
 * WidgetRefreshScheduler to schedule the next update for every placed id. A resize re-renders only
 * the one widget whose options changed and schedules nothing.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * 奶瓶 1x1 小组件 Provider
 */
public class SmallBottleWidgetProvider extends AppWidgetProvider {

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Context ctx = context.getApplicationContext();
        for (int appWidgetId : appWidgetIds) {
            int minW = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // A missing width option reads as 0 from the Bundle, so 110 is used instead and
            // rendering always receives a positive width.
            if (minW <= 0) minW = 110;
            WidgetDataItem item = new WidgetDataItem(ctx, "bottle");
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
        WidgetRefreshScheduler.scheduleNextUpdate(context, SmallBottleWidgetProvider.class, appWidgetIds);
    }
}
