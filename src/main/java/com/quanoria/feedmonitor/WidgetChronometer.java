/*
 * Shows a record's age or a running elapsed time in widget RemoteViews, either as a live
 * Chronometer or as static text. The mode is decided once at class load by usesText, from the
 * device's manufacturer, brand and incremental version, and cached in USE_TEXT. Each bind method
 * shows one of the two views and sets the other to GONE. Text mode does not tick, so its text is
 * only as fresh as the last rebind.
 */
package com.quanoria.feedmonitor;

import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds record ages and elapsed times as native Chronometers, or as plain text on Xiaomi, Redmi
 * and POCO devices running HyperOS 4.0.4.0 or later.
 */
public final class WidgetChronometer {
    /**
     * The pattern must match the whole trimmed string: OS plus four dot-separated numbers and an
     * optional letter-led suffix, so "OS4.0.10.0.ABC" yields groups 4, 0, 10 and 0.
     */
    private static final Pattern HYPER_OS_VERSION = Pattern.compile(
            "OS([0-9]{1,9})\\.([0-9]{1,9})\\.([0-9]{1,9})\\.([0-9]{1,9})"
                    + "(?:\\.[A-Z][A-Z0-9]*)?",
            Pattern.CASE_INSENSITIVE);
    private static final int[] TEXT_FALLBACK_MIN_VERSION = new int[] {4, 0, 4, 0};
    private static final String AGO_FORMAT = "%s之前";
    private static final boolean USE_TEXT = usesText(
            Build.MANUFACTURER,
            Build.BRAND,
            Build.VERSION.INCREMENTAL);

    /**
     * Returns false for other makers, for a null version, or for a version the pattern does not
     * fully match.
     */
    static boolean usesText(String manufacturer, String brand, String systemVersion) {
        if (!("Xiaomi".equalsIgnoreCase(manufacturer)
                || "Xiaomi".equalsIgnoreCase(brand)
                || "Redmi".equalsIgnoreCase(brand)
                || "POCO".equalsIgnoreCase(brand))
                || systemVersion == null) {
            return false;
        }

        Matcher matcher = HYPER_OS_VERSION.matcher(systemVersion.trim());
        if (!matcher.matches()) {
            return false;
        }

        // The first differing part decides: 4, 0, 10, 0 passes at the third part and 3, 9, 9, 9
        // fails at the first, while four equal parts give true.
        for (int i = 0; i < TEXT_FALLBACK_MIN_VERSION.length; i++) {
            int version = Integer.parseInt(matcher.group(i + 1));
            int compared = Integer.compare(version, TEXT_FALLBACK_MIN_VERSION[i]);
            if (compared != 0) {
                return compared > 0;
            }
        }
        return true;
    }

    private WidgetChronometer() { }

    static boolean usesText() {
        return USE_TEXT;
    }

    static void bindRecord(RemoteViews views, int chronometerId, int textViewId, long recordTime) {
        bindRecord(views, chronometerId, textViewId, recordTime,
                System.currentTimeMillis(), usesText());
    }

    /**
     * With no record, the text view is made INVISIBLE rather than GONE, so it keeps its space.
     */
    static void bindRecord(RemoteViews views, int chronometerId, int textViewId, long recordTime,
                           long nowMs, boolean usesText) {
        if (usesText) {
            views.setViewVisibility(chronometerId, View.GONE);
            views.setViewVisibility(textViewId, recordTime > 0 ? View.VISIBLE : View.INVISIBLE);
            views.setTextViewText(textViewId, recordTime > 0
                    ? formatRecordAge(recordTime, nowMs) : "");
            return;
        }

        views.setViewVisibility(textViewId, View.GONE);
        bind(views, chronometerId, recordTime, nowMs, SystemClock.elapsedRealtime());
    }

    static void bind(RemoteViews views, int chronometerId, long recordTime, long nowMs,
                     long elapsedRealtimeMs) {
        views.setChronometerCountDown(chronometerId, false);
        boolean hasRecord = recordTime > 0;
        // A future record time counts as just made, and the chronometer is stopped at the current
        // base.
        boolean recordInPast = hasRecord && recordTime <= nowMs;
        views.setChronometer(chronometerId, baseForRecordTime(recordTime, nowMs, elapsedRealtimeMs),
                AGO_FORMAT, recordInPast);
        views.setViewVisibility(chronometerId, hasRecord ? View.VISIBLE : View.INVISIBLE);
        if (!recordInPast) {
            // A stopped chronometer gets fixed text instead of a frozen count: the zero-age text
            // when there is a record, and empty text when there is none.
            views.setTextViewText(chronometerId, hasRecord ? "刚刚" : "");
        }
    }

    /**
     * Shows the record age on the running chronometer; in text mode or without a record, hides the
     * chronometer and shows static text instead.
     */
    static void bindSubtitle(RemoteViews views, int chronometerId, int textViewId,
                             long recordTime, String emptyText) {
        long nowMs = System.currentTimeMillis();
        boolean usesText = usesText();

        // The text view receives emptyText, but bindElapsed then sets it to GONE. A future record
        // gives an age of zero.
        if (recordTime > 0 && !usesText) {
            views.setTextViewText(textViewId, emptyText);
            bindElapsed(views, chronometerId, textViewId, Math.max(0, nowMs - recordTime), "%s前");
            return;
        }

        hide(views, chronometerId);
        views.setViewVisibility(textViewId, View.VISIBLE);
        views.setTextViewText(textViewId, recordTime > 0
                ? formatRecordAge(recordTime, nowMs)
                : emptyText);
    }

    static void bindElapsed(RemoteViews views, int chronometerId, int textViewId,
                            long elapsedMs, String format) {
        bindElapsed(views, chronometerId, textViewId, elapsedMs, format, usesText());
    }

    static void bindElapsed(RemoteViews views, int chronometerId, int textViewId,
                            long elapsedMs, String format, boolean usesText) {
        long safeElapsedMs = Math.max(0, elapsedMs);
        views.setViewVisibility(chronometerId, usesText ? View.GONE : View.VISIBLE);
        views.setViewVisibility(textViewId, usesText ? View.VISIBLE : View.GONE);
        if (usesText) {
            // The literal %s replacement mirrors the chronometer format, and a null format shows
            // the bare time.
            String elapsed = formatElapsedColons(safeElapsedMs / 1000L);
            views.setTextViewText(textViewId, format != null
                    ? format.replace("%s", elapsed) : elapsed);
            return;
        }

        // Setting the base back by the elapsed time makes the started chronometer show that time
        // at once and keep counting.
        long base = SystemClock.elapsedRealtime() - safeElapsedMs;
        views.setChronometer(chronometerId, base, format, true);
    }

    static void stop(RemoteViews views, int chronometerId) {
        // Resets the chronometer base to now and stops it.
        if (!usesText()) {
            views.setChronometer(chronometerId, SystemClock.elapsedRealtime(), null, false);
        }
    }

    static void hide(RemoteViews views, int chronometerId) {
        stop(views, chronometerId);
        views.setViewVisibility(chronometerId, View.GONE);
    }

    /**
     * Zero, negative or future times and ages under one minute give the zero-age text. Minutes are
     * truncated, so 90 minutes gives 1 hour 30 minutes, and 120 minutes gives 2 hours with the
     * minute part dropped.
     */
    static String formatRecordAge(long recordTime, long nowMs) {
        if (recordTime <= 0 || recordTime >= nowMs) {
            return "刚刚";
        }
        long totalMinutes = (nowMs - recordTime) / 60_000L;
        if (totalMinutes == 0) {
            return "刚刚";
        }
        long hours = totalMinutes / 60L;
        long minutes = totalMinutes % 60L;
        if (hours == 0) {
            return totalMinutes + "分钟前";
        }
        return hours + "小时" + (minutes == 0 ? "" : minutes + "分钟") + "前";
    }

    /**
     * Hours appear only when nonzero and are not padded: 3725 seconds gives 1:02:05 and 65 seconds
     * gives 01:05.
     */
    static String formatElapsedColons(long totalSeconds) {
        long safeSeconds = Math.max(0, totalSeconds);
        long hours = safeSeconds / 3_600L;
        long minutes = (safeSeconds % 3_600L) / 60L;
        long seconds = safeSeconds % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * For a past record the base is set back by the record's age; otherwise it is the current
     * elapsedRealtime, which shows a zero count. With a record 600,000 ms before nowMs and
     * elapsedRealtimeMs of 50,000,000, the base is 49,400,000, shown as 10:00.
     */
    public static long baseForRecordTime(long recordTime, long nowMs, long elapsedRealtimeMs) {
        boolean recordInPast = recordTime > 0 && recordTime <= nowMs;
        long recordAgeMs = recordInPast ? nowMs - recordTime : 0L;
        return elapsedRealtimeMs - recordAgeMs;
    }
}
