/*
 * Resets all widget state after an auth failure. Credentials, both timer drafts and the plain-text
 * flags are cleared, tick alarms and periodic work are cancelled, and the pending timeline refresh
 * is dropped. The clearing runs before the feed and sleep widgets are redrawn, so the redraw reads
 * the cleared preferences.
 */
package com.quanoria.feedmonitor;

import android.content.Context;

import androidx.annotation.NonNull;

public final class FeedTimerWidgetAuth {
    private FeedTimerWidgetAuth() {
    }

    public static void onUnauthorized(@NonNull Context context) {
        Context app = context.getApplicationContext();
        FeedTimerPrefsHelper.clearWidgetSessionCredentials(app);
        FeedTimerPrefsHelper.clearDraft(app);
        SleepTimerPrefsHelper.clearDraft(app);
        FeedTimerPrefsHelper.clearPlainTextDurationFlags(app);
        FeedTimerBroadcastReceiver.cancelTickAlarm(app);
        SleepTimerBroadcastReceiver.cancelTickAlarm(app);
        FeedTimerWidgetScheduler.cancelPeriodic(app);
        WidgetPendingTimelineRefreshHelper.clear(app);
        FeedTimerWidgetUpdater.updateAll(app);
        SleepTimerWidgetUpdater.updateAll(app);
    }
}
