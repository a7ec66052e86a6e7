/*
 * Renders the medicine calendar widget (calendar type 3) through WidgetCalendarManager at each
 * widget's current minimum width, like MediumWidgetProvider does for the medium widget.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public class CalenderWidgetMedicineProvider extends AppWidgetProvider {

    private static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Context appContext = context.getApplicationContext();
        for (int appWidgetId : appWidgetIds) {
            int minWidth = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            WidgetCalendarManager calendarManager = new WidgetCalendarManager(appContext, 3);
            appWidgetManager.updateAppWidget(appWidgetId, calendarManager.renderCalenderView(minWidth));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
        WidgetRefreshScheduler.scheduleNextUpdate(context, CalenderWidgetMedicineProvider.class, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidgets(context, appWidgetManager, new int[]{appWidgetId});
    }
}
