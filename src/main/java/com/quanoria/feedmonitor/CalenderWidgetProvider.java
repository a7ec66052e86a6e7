/*
 * Shared by the four calendar widgets: renders WidgetCalendarManager for the subclass's calendar
 * type at each widget's current minimum width, like MediumWidgetProvider does for the medium
 * widget.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public abstract class CalenderWidgetProvider extends AppWidgetProvider {

    /** The WidgetCalendarManager type: poop 1, feed 2, medicine 3, supplement 4. */
    abstract int calendarType();

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Context appContext = context.getApplicationContext();
        for (int appWidgetId : appWidgetIds) {
            int minWidth = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // Before the launcher sends sizes the width reads 0; fall back to the declared minWidth.
            if (minWidth <= 0) {
                minWidth = 250;
            }
            WidgetCalendarManager calendarManager = new WidgetCalendarManager(appContext, calendarType());
            appWidgetManager.updateAppWidget(appWidgetId, calendarManager.renderCalenderView(minWidth));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
        WidgetRefreshScheduler.scheduleNextUpdate(context, getClass(), appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidgets(context, appWidgetManager, new int[]{appWidgetId});
    }
}
