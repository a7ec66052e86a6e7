/*
 * Redraws every placed instance of a widget kind from outside its provider, so app code can push
 * new data without waiting for a scheduled update. The small kinds share updateSmallWidget, which
 * repeats the providers' per-instance rendering, including the 110 fallback width, but never
 * schedules a next refresh. The feed and sleep timers delegate to their own updaters. updateAll
 * runs six of these in a fixed order.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

public final class SmallWidgetUpdater {
    private SmallWidgetUpdater() { }

    public static void updateBottle(Context context) {
        // Each item type string must equal the one its provider passes to WidgetDataItem, so both
        // paths draw the same data.
        updateSmallWidget(context, SmallBottleWidgetProvider.class, "bottle");
    }

    public static void updateMilk(Context context) {
        updateSmallWidget(context, SmallMilkWidgetProvider.class, "milk");
    }

    public static void updateDiaper(Context context) {
        updateSmallWidget(context, SmallDiaperWidgetProvider.class, "diaper");
    }

    public static void updateSuck(Context context) {
        updateSmallWidget(context, SmallSuckWidgetProvider.class, "suck");
    }

    public static void updateFeed(Context context) {
        FeedTimerWidgetUpdater.updateAll(context);
    }

    public static void updateSleep(Context context) {
        SleepTimerWidgetUpdater.updateAll(context);
    }

    public static void updateAll(Context context) {
        updateBottle(context);
        updateMilk(context);
        updateDiaper(context);
        updateSuck(context);
        updateFeed(context);
        updateSleep(context);
    }

    /**
     * Instance ids come from the provider class's component, so widgets of other kinds are
     * untouched, and when none are placed the loop does nothing.
     */
    private static void updateSmallWidget(Context context, Class<?> providerClass, String itemType) {
        Context applicationContext = context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(applicationContext);
        int[] appWidgetIds =
                appWidgetManager.getAppWidgetIds(new ComponentName(applicationContext, providerClass));
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // Same fallback as in the providers: a missing width reads as 0 and becomes 110.
            if (minWidth <= 0) {
                minWidth = 110;
            }
            RemoteViews views =
                    new WidgetDataItem(applicationContext, itemType).renderSmallWidgetView(minWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
