/*
 * Queues the next widget refresh through AlarmManager, always one minute ahead. In the text
 * chronometer mode (WidgetChronometer.usesText()), refreshes run as a self-rescheduled one-shot
 * broadcast to WidgetClockChangeReceiver. In the other mode, an ACTION_APPWIDGET_UPDATE broadcast
 * is sent to the provider. Exact alarms are used when allowed, and SecurityException falls back to
 * inexact ones.
 */
package com.quanoria.feedmonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * Schedules widget timeline and chronometer refresh work.
 */
public final class WidgetRefreshScheduler {
    private static final long REFRESH_INTERVAL_MS = 60_000L;

    private WidgetRefreshScheduler() {
    }

    /**
     * The alarm carries every placed widget of the provider, whichever ids the caller updated (a
     * newly placed widget arrives alone). With none placed there is nothing to refresh and no alarm
     * is set. Otherwise the request code is always 0 with FLAG_UPDATE_CURRENT, so each call
     * replaces the pending update with one carrying the latest ids, and the new alarm supersedes
     * the previous one.
     */
    public static void scheduleNextUpdate(Context context, Class<?> providerClass, int[] appWidgetIds) {
        appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, providerClass));
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        if (WidgetChronometer.usesText()) {
            scheduleTextRefresh(context);
            return;
        }

        Intent updateIntent = new Intent(context, providerClass);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        long triggerAt = SystemClock.elapsedRealtime() + REFRESH_INTERVAL_MS;
        // canScheduleExactAlarms exists only from API 31; short-circuiting skips it on older
        // versions, where exact alarms need no permission.
        scheduleAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, updatePendingIntent, triggerAt,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms());
    }

    /**
     * Cancels the provider's pending update alarm. The intent matches the one scheduleNextUpdate
     * and the small feed and sleep providers arm (same component, action and request code 0).
     */
    static void cancelNextUpdate(Context context, Class<?> providerClass) {
        Intent updateIntent = new Intent(context, providerClass);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        }
    }

    static void scheduleTextRefresh(Context context) {
        if (!WidgetChronometer.usesText()) {
            return;
        }
        // Registers WidgetClockChangeReceiver's text-refresh listener before any tick is queued.
        WidgetClockChangeReceiver.listenForTextRefresh(context.getApplicationContext());
        Intent tick = new Intent(context, WidgetClockChangeReceiver.class);
        tick.setAction("com.quanoria.feedmonitor.action.REFRESH_WIDGET_TEXT");
        // Skip if a one-shot tick is already pending
        PendingIntent existing = PendingIntent.getBroadcast(
                context, 0, tick,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (existing != null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent pending = PendingIntent.getBroadcast(
                context,
                0,
                tick,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        scheduleTextAlarm(alarmManager, pending, REFRESH_INTERVAL_MS);
    }

    /**
     * A one-second tick. Text mode uses a non-wakeup elapsed-time alarm, while the other mode uses
     * a wake-up alarm on wall-clock time.
     */
    static void scheduleTimerTick(AlarmManager alarmManager, PendingIntent updatePendingIntent) {
        if (WidgetChronometer.usesText()) {
            scheduleTextAlarm(alarmManager, updatePendingIntent, 1_000L);
        } else {
            scheduleAlarm(alarmManager, AlarmManager.RTC_WAKEUP, updatePendingIntent,
                    System.currentTimeMillis() + 1_000L, true);
        }
    }

    private static void scheduleTextAlarm(AlarmManager alarmManager, PendingIntent pending, long delayMs) {
        long triggerAt = SystemClock.elapsedRealtime() + delayMs;
        boolean canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || alarmManager.canScheduleExactAlarms();
        scheduleTextAlarm(alarmManager, pending, triggerAt, canExact);
    }

    /**
     * ELAPSED_REALTIME does not wake the device, so a tick due during sleep is delivered once the
     * device wakes.
     */
    static void scheduleTextAlarm(
            AlarmManager alarmManager, PendingIntent updatePendingIntent, long triggerAtMillis, boolean canExact) {
        if (canExact) {
            try {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, triggerAtMillis, updatePendingIntent);
                return;
            } catch (SecurityException ignored) {
                // Exact alarm not permitted; fall back to an inexact one.
            }
        }
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerAtMillis, updatePendingIntent);
    }

    /**
     * The AllowWhileIdle variants can fire during Doze.
     */
    static void scheduleAlarm(AlarmManager alarmManager, int type, PendingIntent updatePendingIntent,
            long triggerAtMillis, boolean canExact) {
        if (canExact) {
            try {
                alarmManager.setExactAndAllowWhileIdle(
                        type,
                        triggerAtMillis,
                        updatePendingIntent);
                return;
            } catch (SecurityException ignored) {
                // Exact alarm not permitted; fall back to an inexact one.
            }
        }
        alarmManager.setAndAllowWhileIdle(
                type,
                triggerAtMillis,
                updatePendingIntent);
    }
}
