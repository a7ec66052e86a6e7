/*
 * Sets or clears the "widgetPendingRefreshTimeline" flag in the shared "feed_monitor_preferences"
 * store. The application context is used, so any context may be passed; apply() writes to disk
 * asynchronously.
 */
package com.quanoria.feedmonitor;

import android.content.Context;

/**
 * 写入或清除小组件时间轴待刷新标记。
 */
public final class WidgetPendingTimelineRefreshHelper {
    private WidgetPendingTimelineRefreshHelper() {
    }

    /**
     * The stored value is always "1"; the presence of the key is what marks a pending refresh.
     */
    public static void enqueue(Context context) {
        context.getApplicationContext()
                .getSharedPreferences("feed_monitor_preferences", Context.MODE_PRIVATE)
                .edit()
                .putString("widgetPendingRefreshTimeline", "1")
                .apply();
    }

    public static void clear(Context context) {
        context.getApplicationContext()
                .getSharedPreferences("feed_monitor_preferences", Context.MODE_PRIVATE)
                .edit()
                .remove("widgetPendingRefreshTimeline")
                .apply();
    }
}
