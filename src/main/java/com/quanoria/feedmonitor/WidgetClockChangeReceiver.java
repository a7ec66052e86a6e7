/*
 * Keeps widget views current after boot, clock, time zone and package-replaced events, and in text
 * mode refreshes them once a minute. Those four actions rebuild every widget. TIME_TICK and
 * SCREEN_ON come from one instance registered at runtime and held in the static
 * textRefreshReceiver. These two, plus ACTION_REFRESH_TEXT, redraw only in text mode and only
 * while the device is interactive. lastTextRefreshMinute, shared across instances, limits redraws
 * to one per wall-clock minute, and the runtime listener is unregistered once no counted widget is
 * placed.
 */
package com.quanoria.feedmonitor;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class WidgetClockChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "WidgetClockChange";

    /**
     * Explicit refresh action: unlike a tick, it re-registers the listener while the screen is
     * off, and when it is skipped as a duplicate it schedules the next refresh.
     */
    static final String ACTION_REFRESH_TEXT =
            "com.quanoria.feedmonitor.action.REFRESH_WIDGET_TEXT";
    private static WidgetClockChangeReceiver textRefreshReceiver;
    /**
     * Holds the minute index (epoch millis divided by 60,000) of the last successful redraw.
     * MIN_VALUE means none yet, so the first event always redraws.
     */
    private static long lastTextRefreshMinute = Long.MIN_VALUE;

    /**
     * Synchronized and idempotent: while a receiver is registered, further calls return at once,
     * so repeated refresh actions never stack receivers.
     */
    static synchronized void listenForTextRefresh(Context context) {
        if (textRefreshReceiver != null) {
            return;
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Only system broadcasts are listened for, so the receiver is not exported.
        WidgetClockChangeReceiver receiver = new WidgetClockChangeReceiver();
        ContextCompat.registerReceiver(context, receiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        textRefreshReceiver = receiver;
    }

    /**
     * Resetting the minute marker means a later registration redraws on its first event.
     */
    private static synchronized void stopListeningForTextRefresh(Context context) {
        if (textRefreshReceiver != null) {
            context.unregisterReceiver(textRefreshReceiver);
            textRefreshReceiver = null;
            lastTextRefreshMinute = Long.MIN_VALUE;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_TIME_TICK.equals(action)
                || Intent.ACTION_SCREEN_ON.equals(action)
                || ACTION_REFRESH_TEXT.equals(action)) {
            // In chronometer mode the views count by themselves, so these events do nothing.
            if (WidgetChronometer.usesText()) {
                refreshTextWhenInteractive(context.getApplicationContext(), action);
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Rebuild all widgets after boot, clock, time zone or package changes.
            refreshWidgets(context.getApplicationContext());
        }
    }

    void refreshTextWhenInteractive(Context context, String action) {
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        // A missing PowerManager is treated like a screen that is off. Nothing is drawn then, and
        // only the explicit action re-registers the listener so that ticks resume.
        if (powerManager == null || !powerManager.isInteractive()) {
            if (ACTION_REFRESH_TEXT.equals(action)) {
                listenForTextRefresh(context);
            }
            return;
        }

        // 120,000 ms and 179,999 ms both give minute 2, so a tick and a refresh action inside that
        // minute draw only once.
        long minute = System.currentTimeMillis() / 60_000L;
        boolean screenOn = Intent.ACTION_SCREEN_ON.equals(action);
        // Refresh text widgets at most once per minute, except right after the screen turns on.
        if (!screenOn && lastTextRefreshMinute == minute) {
            if (ACTION_REFRESH_TEXT.equals(action)) {
                // This minute is already up to date; schedule the next refresh.
                WidgetRefreshScheduler.scheduleTextRefresh(context);
            }
            return;
        }

        // The marker moves only when something was drawn, and with no counted widget placed the
        // listener is removed.
        if (refreshWidgets(context)) {
            lastTextRefreshMinute = minute;
            Log.d(TAG, "Refreshed Xiaomi widget text: " + action);
        } else {
            // No widgets are placed, so stop listening for ticks.
            stopListeningForTextRefresh(context);
        }
    }

    /**
     * Returns whether any counted widget is placed. Small, medium and calendar providers always redraw
     * through onUpdate, which for the small providers shown also schedules their next refresh.
     * Timer-type widgets redraw through onUpdate and count only in text mode; otherwise they go
     * through their updaters, and their presence is not reported.
     */
    boolean refreshWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        boolean hasNonTimerWidget = refreshProviders(context, appWidgetManager,
                new SmallBottleWidgetProvider(),
                new SmallMilkWidgetProvider(),
                new SmallDiaperWidgetProvider(),
                new SmallSuckWidgetProvider(),
                new SmallFoodWidgetProvider(),
                new SmallSupplementWidgetProvider(),
                new MediumWidgetProvider(),
                new CalenderWidgetPoopProvider(),
                new CalenderWidgetFeedProvider(),
                new CalenderWidgetMedicineProvider(),
                new CalenderWidgetSupplementProvider());
        if (WidgetChronometer.usesText()) {
            boolean hasTimerWidget = refreshProviders(context, appWidgetManager,
                    new FeedTimerWidgetProvider(),
                    new SleepTimerWidgetProvider(),
                    new LargeRecordWidgetProvider(),
                    new MediumQuickRecordWidgetProvider());
            return hasNonTimerWidget || hasTimerWidget;
        }

        refreshSafely(() -> FeedTimerWidgetUpdater.updateAll(context));
        refreshSafely(() -> SleepTimerWidgetUpdater.updateAll(context));
        refreshSafely(() -> LargeRecordWidgetUpdater.updateAll(context));
        refreshSafely(() -> MediumQuickRecordWidgetUpdater.updateAll(context));
        return hasNonTimerWidget;
    }

    /**
     * Calls onUpdate directly on a new provider instance with its own placed ids. A null or empty
     * id array skips the provider and does not count. A RuntimeException from one provider is
     * logged, and the rest still run.
     */
    private static boolean refreshProviders(Context context,
                                            AppWidgetManager appWidgetManager,
                                            AppWidgetProvider... providers) {
        boolean hasWidget = false;
        for (AppWidgetProvider provider : providers) {
            try {
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                        new ComponentName(context, provider.getClass()));
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    hasWidget = true;
                    provider.onUpdate(context, appWidgetManager, appWidgetIds);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "refresh " + provider.getClass().getSimpleName(), e);
            }
        }
        return hasWidget;
    }

    /**
     * Gives the updater calls the same isolation, so one failing updater does not stop the others.
     */
    private static void refreshSafely(Runnable refresh) {
        try {
            refresh.run();
        } catch (RuntimeException e) {
            Log.e(TAG, "refresh timer widget", e);
        }
    }
}
