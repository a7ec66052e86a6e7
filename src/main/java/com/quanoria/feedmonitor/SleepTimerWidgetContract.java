/*
 * Holds the shared preference keys, intent actions, alarm request code and log tag used by the
 * sleep timer widget's provider, view builder, receiver and preference helper, so every side
 * refers to identical values.
 */
package com.quanoria.feedmonitor;

public final class SleepTimerWidgetContract {

    public static final String ACTION_TICK = "com.quanoria.feedmonitor.SLEEP_TIMER_TICK";
    public static final String ACTION_MAIN_TAP = "com.quanoria.feedmonitor.SLEEP_TIMER_MAIN";
    public static final String ACTION_NOOP = "com.quanoria.feedmonitor.SLEEP_TIMER_NOOP";

    public static final int REQUEST_CODE_TICK = 9102;

    public static final String KEY_SLEEP_TIMER_DRAFT_JSON = "sleepTimerDraft";

    public static final String KEY_SLEEP_START_PENDING_SYNC = "sleepStartPendingSync";
    public static final String KEY_SLEEP_STOP_PENDING_SYNC = "sleepStopPendingSync";

    public static final String LOG_TAG = "SleepTimerWidget";

    private SleepTimerWidgetContract() {
    }
}
