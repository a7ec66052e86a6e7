/*
 * Exposes to React Native a module named "WidgetUpdater" that stores widget settings and session
 * data in the private preferences file "feed_monitor_preferences" and then redraws the home-screen
 * widgets that read them. Each persist method writes its key first and refreshes afterwards, so
 * the renderers run only after the new value is stored. updateAndroidWidget is the shared full
 * refresh: for each widget provider class it asks AppWidgetManager for the placed instance ids,
 * builds RemoteViews for each one and pushes them. The sleep-timer methods write or clear a draft,
 * reset the plain-text duration flag, schedule or cancel the tick alarm and then redraw the timer
 * widgets, in that order.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONException;

/**
 * One instance is created per React context. Every method reads the context through
 * getReactApplicationContext() rather than keeping its own copy.
 */
public class WidgetUpdaterModule extends ReactContextBaseJavaModule {
    private static final String TAG = "WidgetUpdaterModule";

    public WidgetUpdaterModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string, so renaming it breaks every caller
        // on the JS side.
        return "WidgetUpdater";
    }

    /** 与 {@link WidgetUpdaterModule#persistLargeWidgetRenderTypeConfigAndUpdateWidgets} 相同，仅落盘偏好，不刷新大尺寸小组件。 */
    @ReactMethod
    public void syncLargeWidgetRenderTypeConfig(String renderTypeConfig) {
        ReactApplicationContext context = getReactApplicationContext();
        SharedPreferences prefs =
                context.getSharedPreferences("feed_monitor_preferences", Context.MODE_PRIVATE);
        // A null argument is stored as an empty string, so the key always exists after this call.
        // commit() blocks until the write finishes, but its boolean result is ignored here,
        // whereas the sibling methods log a failure.
        prefs.edit().putString("largeWidgetRenderTypeConfig", renderTypeConfig != null ? renderTypeConfig : "").commit();
    }

    /**
     * 大尺寸字段卡片配置：同步写入偏好后刷新大尺寸小组件，并调用 {@link #updateAndroidWidget()} 刷新其他 widget。
     */
    @ReactMethod
    public void persistLargeWidgetRenderTypeConfigAndUpdateWidgets(String renderTypeConfig) {
        ReactApplicationContext context = getReactApplicationContext();
        SharedPreferences prefs =
                context.getSharedPreferences("feed_monitor_preferences", Context.MODE_PRIVATE);
        // A failed commit is only logged as a warning. Both refresh steps below still run.
        boolean commitOk =
                prefs.edit().putString("largeWidgetRenderTypeConfig", renderTypeConfig != null ? renderTypeConfig : "")
                        .commit();
        if (!commitOk) {
            Log.w(TAG, "persistLargeWidgetRenderTypeConfigAndUpdateWidgets: commit failed");
        }
        // Each refresh sits in its own try block, so a failure while redrawing the large widgets
        // still lets the full refresh run. Only RuntimeException is caught here.
        try {
            LargeRecordWidgetUpdater.updateAll(context);
        } catch (RuntimeException e) {
            Log.e(TAG, "persistLargeWidgetRenderTypeConfigAndUpdateWidgets: large record widget refresh", e);
        }
        // updateAndroidWidget also rebuilds LargeRecordWidgetProvider instances, so each large
        // widget is redrawn twice by this method.
        try {
            // Exception is caught here because updateAndroidWidget declares JSONException, as well
            // as any runtime failure from a renderer.
            updateAndroidWidget();
        } catch (Exception e) {
            Log.e(TAG, "persistLargeWidgetRenderTypeConfigAndUpdateWidgets: full widget refresh", e);
        }
    }

    /**
     * 快捷记录中图小组件：持久化所选 renderType 列表并刷新。
     */
    @ReactMethod
    public void persistMediumQuickRecordRenderTypesAndUpdateWidgets(String renderTypes) {
        ReactApplicationContext context = getReactApplicationContext();
        SharedPreferences prefs =
                context.getSharedPreferences("feed_monitor_preferences", Context.MODE_PRIVATE);
        boolean commitOk =
                prefs.edit().putString("mediumQuickRecordRenderTypes", renderTypes != null ? renderTypes : "").commit();
        if (!commitOk) {
            Log.w(TAG, "persistMediumQuickRecordRenderTypesAndUpdateWidgets: commit failed");
        }
        try {
            MediumQuickRecordWidgetUpdater.updateAll(context);
        } catch (RuntimeException e) {
            Log.e(TAG, "persistMediumQuickRecordRenderTypesAndUpdateWidgets: medium quick record refresh", e);
        }
        try {
            // The full refresh includes MediumQuickRecordWidgetProvider again, so those instances
            // are rebuilt twice in one call.
            updateAndroidWidget();
        } catch (Exception e) {
            Log.e(TAG, "persistMediumQuickRecordRenderTypesAndUpdateWidgets: full widget refresh", e);
        }
    }

    /**
     * Stores the four widget credentials, writing each null argument as "". Unlike the other
     * setters this uses apply(), so the disk write is asynchronous. The new values are still
     * visible in memory to schedulePeriodic, which runs right after.
     */
    @ReactMethod
    public void syncFeedTimerConfig(String apiHost, String token, String babyId, String cooperateId) {
        ReactApplicationContext context = getReactApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("feed_monitor_preferences", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("widgetApiHost", apiHost != null ? apiHost : "")
                .putString("widgetToken", token != null ? token : "")
                .putString("widgetBabyId", babyId != null ? babyId : "")
                .putString("widgetCooperateId", cooperateId != null ? cooperateId : "")
                .apply();
        FeedTimerWidgetScheduler.schedulePeriodic(context);
    }

    /**
     * 清除登录态，并刷新已添加的 widget。
     */
    @ReactMethod
    public void clearFeedTimerWidgetSession() {
        ReactApplicationContext context = getReactApplicationContext();
        // Only JSONException is caught below. A RuntimeException from any widget renderer
        // propagates back through the bridge.
        FeedTimerWidgetAuth.onUnauthorized(context);
        try {
            updateAndroidWidget();
        } catch (JSONException e) {
            Log.e(TAG, "clearFeedTimerWidgetSession update", e);
        }
    }

    /**
     * Clearing order: remove the stored draft, reset the forced plain-text flag, cancel the tick
     * alarm, then redraw the feed and sleep timer widgets.
     */
    @ReactMethod
    public void clearSleepTimerDraft() {
        ReactApplicationContext context = getReactApplicationContext();
        SleepTimerPrefsHelper.clearDraft(context);
        FeedTimerPrefsHelper.setSleepPlainTextDurationForced(context, false);
        SleepTimerBroadcastReceiver.cancelTickAlarm(context);
        FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(context);
    }

    /**
     * JavaScript numbers arrive as doubles. Both casts truncate any fraction. The int cast
     * saturates, so a recordId of 3000000000.0 becomes 2147483647, and NaN becomes 0.
     */
    @ReactMethod
    public void syncSleepTimerDraft(double startTime, String referId, double recordId) {
        ReactApplicationContext context = getReactApplicationContext();
        long wall = (long) startTime;
        int recId = (int) recordId;
        // Running draft whose current segment starts at the given start time
        SleepTimerDraft draft = new SleepTimerDraft();
        draft.timing = 1;
        // The segment start and the overall start both take the same timestamp, so the draft
        // begins with a single segment. An endWallMs of 0 leaves it open.
        draft.segmentWallStartMs = wall;
        draft.startWallMs = wall;
        draft.endWallMs = 0L;
        // A null referId is stored as "", but the log line below prints the raw argument, which
        // shows as "null".
        draft.referId = referId != null ? referId : "";
        draft.recordId = recId;
        // The draft is written before the alarm is scheduled and the widgets are redrawn, so both
        // of those steps see the new draft.
        SleepTimerPrefsHelper.writeDraft(context, draft);
        FeedTimerPrefsHelper.setSleepPlainTextDurationForced(context, false);
        SleepTimerBroadcastReceiver.scheduleTickAlarm(context);
        SleepTimerWidgetUpdater.updateAll(context);
        Log.d(TAG, "syncSleepTimerDraft: startTime=" + wall + " referId=" + referId + " recordId=" + recId);
    }

    /**
     * Also called internally by the persist methods and by clearFeedTimerWidgetSession. Providers
     * are refreshed strictly in sequence, so an exception from one renderer skips every provider
     * after it as well as the final log.
     */
    @ReactMethod
    public void updateAndroidWidget() throws JSONException {
        ReactApplicationContext context = getReactApplicationContext();

        // getAppWidgetIds returns an empty array for a provider with no placed instances, so its
        // loop body never runs.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // The four calendar providers share WidgetCalendarManager and differ only in the int
        // argument: medicine 3, poop 1, feed 2, supplement 4.
        ComponentName componentName = new ComponentName(context, CalenderWidgetMedicineProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // Bundle.getInt returns 0 when the width option is absent, so the renderer can receive
            // a width of 0.
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // A new manager is built for every instance, so each widget renders from its own fresh
            // manager.
            WidgetCalendarManager widgetCalendarManager = new WidgetCalendarManager(context, 3);
            RemoteViews views = widgetCalendarManager.renderCalenderView(minWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        componentName = new ComponentName(context, CalenderWidgetPoopProvider.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            WidgetCalendarManager widgetCalendarManager = new WidgetCalendarManager(context, 1);
            RemoteViews views = widgetCalendarManager.renderCalenderView(minWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        componentName = new ComponentName(context, CalenderWidgetFeedProvider.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            WidgetCalendarManager widgetCalendarManager = new WidgetCalendarManager(context, 2);
            RemoteViews views = widgetCalendarManager.renderCalenderView(minWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        componentName = new ComponentName(context, CalenderWidgetSupplementProvider.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            WidgetCalendarManager widgetCalendarManager = new WidgetCalendarManager(context, 4);
            RemoteViews views = widgetCalendarManager.renderCalenderView(minWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        componentName = new ComponentName(context, MediumWidgetProvider.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // The medium widget renderer takes only the context plus the instance's minimum width.
            WidgetMediumManager widgetMediumManager = new WidgetMediumManager(context);
            RemoteViews views = widgetMediumManager.renderMediumWidgetView(minWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        componentName = new ComponentName(context, SmallBottleWidgetProvider.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // The small single-metric widgets all share WidgetDataItem. Only the type string
            // changes: bottle, diaper, milk, suck, food or supplement.
            WidgetDataItem bottleItem = new WidgetDataItem(context, "bottle");
            RemoteViews views = bottleItem.renderSmallWidgetView(minWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        componentName = new ComponentName(context, SmallDiaperWidgetProvider.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            WidgetDataItem diaperItem = new WidgetDataItem(context, "diaper");
            RemoteViews views = diaperItem.renderSmallWidgetView(minWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        componentName = new ComponentName(context, FeedTimerWidgetProvider.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            // Timer widgets read no width here. build receives the manager and the instance id
            // directly.
            RemoteViews views = FeedTimerWidgetRemoteViews.build(context, appWidgetManager, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        componentName = new ComponentName(context, SleepTimerWidgetProvider.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            // The sleep timer is redrawn here as well as by syncSleepTimerDraft, which refreshes
            // only SleepTimerWidgetUpdater.
            RemoteViews views = SleepTimerWidgetRemoteViews.build(context, appWidgetManager, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        componentName = new ComponentName(context, SmallMilkWidgetProvider.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            WidgetDataItem milkItem = new WidgetDataItem(context, "milk");
            RemoteViews views = milkItem.renderSmallWidgetView(minWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        componentName = new ComponentName(context, SmallSuckWidgetProvider.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            WidgetDataItem suckItem = new WidgetDataItem(context, "suck");
            RemoteViews views = suckItem.renderSmallWidgetView(minWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        componentName = new ComponentName(context, SmallFoodWidgetProvider.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            WidgetDataItem foodItem = new WidgetDataItem(context, "food");
            RemoteViews views = foodItem.renderSmallWidgetView(minWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        componentName = new ComponentName(context, SmallSupplementWidgetProvider.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            WidgetDataItem supplementItem = new WidgetDataItem(context, "supplement");
            RemoteViews views = supplementItem.renderSmallWidgetView(minWidth);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        componentName = new ComponentName(context, LargeRecordWidgetProvider.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            // The large record builder receives the manager and the id, matching the timer
            // builders.
            RemoteViews views = LargeRecordWidgetRemoteViews.build(context, appWidgetManager, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        componentName = new ComponentName(context, MediumQuickRecordWidgetProvider.class);
        appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            // This builder takes only the context and the id, without the AppWidgetManager.
            RemoteViews views = MediumQuickRecordWidgetRemoteViews.build(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        // Reached only when every provider loop finished without throwing.
        Log.d(TAG, "Widget updated");
    }
}
