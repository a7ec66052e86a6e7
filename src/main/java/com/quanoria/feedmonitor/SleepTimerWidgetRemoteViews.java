/*
 * Builds the sleep timer widget's RemoteViews from two sources: the locally stored draft and the
 * record data exposed by WidgetDataManager. build picks one of three displays. It shows a local
 * elapsed time while the draft is timing or has just been stopped, and a server-side elapsed time
 * when the data says sleep is ongoing. Otherwise it shows the last sleep duration with an
 * elapsed-since subtitle. The same choice sets the stop or start icon and label. Every build wires
 * the main button to SleepTimerBroadcastReceiver and the root view to the timeline.
 */
package com.quanoria.feedmonitor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

/** RemoteViews for sleep timer widget. */
public final class SleepTimerWidgetRemoteViews {

    private SleepTimerWidgetRemoteViews() {
    }

    /**
     * Formats a duration with hour and minute units, and shows seconds only when it is under one
     * minute. For example, 3,725,000 ms gives hours 1 and minutes 2, so "1小时2分钟"; 45,000 ms gives
     * "45秒"; zero gives an empty string.
     */
    private static String durationStringFromMs(long ms) {
        long hours = ms / 3600000L;
        long minutes = (ms % 3600000L) / 60000L;
        long seconds = (ms % 60000L) / 1000L;
        StringBuilder out = new StringBuilder();
        if (hours > 0) {
            out.append(hours).append("小时");
        }
        if (minutes > 0) {
            out.append(minutes).append("分钟");
        }
        if (seconds > 0 && hours == 0 && minutes == 0) {
            out.append(seconds).append("秒");
        }
        return out.toString();
    }

    private static long lastSleepWallMs(WidgetDataManager dm) {
        return dm.getRecordTime("sleep");
    }

    /**
     * True when a stopped draft still holds a complete range (both times positive, end not before
     * start). This makes build show that range instead of the server data.
     */
    private static boolean sleepStoppedPendingWidgetDataSync(Context app, SleepTimerDraft d) {
        if (d.timing == 1) {
            return false;
        }
        // Only applies when plain-text duration is forced.
        if (!FeedTimerPrefsHelper.isSleepPlainTextDurationForced(app)) {
            return false;
        }
        return d.endWallMs > 0 && d.startWallMs > 0 && d.endWallMs >= d.startWallMs;
    }

    public static RemoteViews build(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Context app = context.getApplicationContext();
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_sleep_timer);
        WidgetDataManager dm = new WidgetDataManager(app);
        SleepTimerDraft d = SleepTimerPrefsHelper.readDraft(app);

        boolean plainDur = FeedTimerPrefsHelper.isSleepPlainTextDurationForced(app);
        boolean stoppedPendingSync = sleepStoppedPendingWidgetDataSync(app, d);

        views.setTextViewText(R.id.sleep_timer_title, "睡眠");

        boolean timing = d.timing == 1;
        boolean showCard = dm.getRecordShow("sleep");
        long cardMs = dm.getRecordAmount("sleepDuration");
        long lastWall = lastSleepWallMs(dm);

        // Server state counts only when no local state overrides it and the card has a positive
        // last-record time to measure from.
        boolean serverSleeping = !timing
                && !stoppedPendingSync
                && dm.getRecordBoolean("sleeping")
                && showCard
                && lastWall > 0L;

        // Local draft state takes precedence over server data. The elapsed-since subtitle is
        // hidden and its chronometer stopped, so only the main row shows time.
        if (timing || stoppedPendingSync) {
            views.setViewVisibility(R.id.sleep_timer_ago_container, View.INVISIBLE);
            WidgetChronometer.stop(views, R.id.sleep_timer_ago_chrono);

            views.setViewVisibility(R.id.sleep_timer_main_row, View.VISIBLE);
            long elapsedMs;
            if (timing) {
                // A running draft measures from segmentWallStartMs. A stopped one uses the fixed
                // span from startWallMs to endWallMs. Both are floored at 0.
                elapsedMs = Math.max(0L, System.currentTimeMillis() - d.segmentWallStartMs);
            } else {
                elapsedMs = Math.max(0L, d.endWallMs - d.startWallMs);
            }
            long totalSec = elapsedMs / 1000L;
            // A stopped draft always gets fixed text because its span no longer changes. A running
            // draft gets fixed text too when plain-text duration is forced.
            if (plainDur || stoppedPendingSync) {
                views.setViewVisibility(R.id.sleep_timer_main_timing_prefix, View.GONE);
                views.setViewVisibility(R.id.sleep_timer_main_static, View.VISIBLE);
                WidgetChronometer.hide(views, R.id.sleep_timer_main_chrono);
                views.setTextViewText(
                        R.id.sleep_timer_main_static,
                        "已睡 " + WidgetChronometer.formatElapsedColons(totalSec));
            } else {
                views.setViewVisibility(R.id.sleep_timer_main_timing_prefix, View.VISIBLE);
                WidgetChronometer.bindElapsed(
                        views,
                        R.id.sleep_timer_main_chrono,
                        R.id.sleep_timer_main_static,
                        elapsedMs,
                        null);
            }
        } else {
            if (serverSleeping) {
                views.setViewVisibility(R.id.sleep_timer_ago_container, View.INVISIBLE);
                WidgetChronometer.stop(views, R.id.sleep_timer_ago_chrono);

                views.setViewVisibility(R.id.sleep_timer_main_row, View.VISIBLE);
                // Elapsed time runs from the last recorded sleep time. For example, a record
                // 90,000 ms old gives 90,000 ms, and a timestamp in the future is floored to 0.
                long elapsedMs = Math.max(0L, System.currentTimeMillis() - lastWall);
                views.setViewVisibility(R.id.sleep_timer_main_timing_prefix, View.VISIBLE);
                WidgetChronometer.bindElapsed(
                        views,
                        R.id.sleep_timer_main_chrono,
                        R.id.sleep_timer_main_static,
                        elapsedMs,
                        null);
            } else {
                views.setViewVisibility(R.id.sleep_timer_main_timing_prefix, View.GONE);
                views.setViewVisibility(R.id.sleep_timer_main_row, View.VISIBLE);
                WidgetChronometer.hide(views, R.id.sleep_timer_main_chrono);
                views.setViewVisibility(R.id.sleep_timer_main_static, View.VISIBLE);
                // The last duration is shown only for a visible card with a positive amount. A
                // hidden card also removes the whole main row.
                if (showCard && cardMs > 0L) {
                    views.setTextViewText(R.id.sleep_timer_main_static, durationStringFromMs(cardMs));
                } else {
                    views.setTextViewText(R.id.sleep_timer_main_static, "");
                    if (!showCard) {
                        views.setViewVisibility(R.id.sleep_timer_main_row, View.GONE);
                    }
                }
                views.setViewVisibility(R.id.sleep_timer_ago_container, View.VISIBLE);
                // A hidden card passes 0 as the time, along with the "暂无记录" fallback text. The ago
                // row is visible only with a real time and when WidgetChronometer is not in text
                // mode.
                long showLast = showCard ? lastWall : 0L;
                views.setViewVisibility(
                        R.id.sleep_timer_ago_row,
                        (showLast > 0 && !WidgetChronometer.usesText()) ? View.VISIBLE : View.GONE);
                WidgetChronometer.bindSubtitle(
                        views,
                        R.id.sleep_timer_ago_chrono,
                        R.id.sleep_timer_ago_empty,
                        showLast,
                        "暂无记录");
            }
        }

        // Any of the three active states shows the stop icon and label; every other state shows
        // start.
        boolean showStop = timing || stoppedPendingSync || serverSleeping;
        views.setImageViewResource(
                R.id.sleep_timer_state_icon,
                showStop ? R.drawable.sleep_timer_ic_stop_rounded_square : R.drawable.sleep_timer_ic_play_triangle);
        views.setTextViewText(
                R.id.sleep_timer_btn_label,
                app.getString(showStop ? R.string.sleep_timer_btn_stop : R.string.sleep_timer_btn_start));
        // The button background follows the stop pending-sync flag, independently of which label
        // is shown.
        boolean stopSyncing = SleepTimerPrefsHelper.isSleepStopPendingSync(app);
        views.setInt(
                R.id.sleep_timer_btn_bg,
                "setBackgroundResource",
                stopSyncing ? R.drawable.sleep_timer_btn_saving_bg : R.drawable.sleep_timer_btn_bg);

        Intent main = new Intent(app, SleepTimerBroadcastReceiver.class);
        main.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        main.setAction(SleepTimerWidgetContract.ACTION_MAIN_TAP);
        int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Adding appWidgetId to the request code gives each widget its own broadcast.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent, and
        // FLAG_IMMUTABLE keeps them fixed once handed to the widget host.
        PendingIntent mainPi = PendingIntent.getBroadcast(app, appWidgetId + 9600, main, piFlags);
        views.setOnClickPendingIntent(R.id.sleep_timer_main_btn, mainPi);

        // Offset requestCode keeps this PendingIntent distinct per widget
        PendingIntent openApp = AppWidgetTimelineNavigation.openTimeline(app, appWidgetId + 10500);
        views.setOnClickPendingIntent(R.id.sleep_timer_root, openApp);
        return views;
    }
}
