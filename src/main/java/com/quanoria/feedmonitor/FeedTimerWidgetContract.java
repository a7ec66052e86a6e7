/*
 * Shared constants for the timer widgets: the preferences file name and the keys stored in it,
 * broadcast action strings, the periodic work name and the tick alarm request code. The receiver
 * compares actions by exact string, so any intent aimed at it must use these values.
 */
package com.quanoria.feedmonitor;

public final class FeedTimerWidgetContract {
    public static final String KEY_WIDGET_DATA_JSON = "widgetData";
    public static final String KEY_WIDGET_API_HOST = "widgetApiHost";
    public static final String KEY_WIDGET_TOKEN = "widgetToken";
    public static final String KEY_WIDGET_BABY_ID = "widgetBabyId";
    public static final String KEY_WIDGET_COOPERATE_ID = "widgetCooperateId";
    /**
     * Holds the Gson JSON of the current feed draft; the empty string means no draft.
     */
    public static final String KEY_FEED_TIMER_DRAFT_JSON = "feedTimerDraft";
    /**
     * Wall-clock ms stored as a long, written after a successful submit.
     */
    public static final String KEY_FEED_TIMER_SAVED_UNTIL_MS = "feedTimerShowSavedUntilMs";
    public static final String KEY_FEED_TIMER_PLAIN_TEXT_DURATION = "feedTimerWidgetPlainTextDuration";
    public static final String KEY_SLEEP_TIMER_PLAIN_TEXT_DURATION = "sleepTimerWidgetPlainTextDuration";
    public static final String KEY_WIDGET_PENDING_REFRESH_TIMELINE = "widgetPendingRefreshTimeline";
    /**
     * 停止计时并提交记录过程中：禁止再点侧边，直至提交结束。
     */
    public static final String KEY_FEED_STOP_PENDING_SYNC = "feedStopPendingSync";

    public static final int PERIODIC_REFRESH_MINUTES = 15;
    /**
     * Tick, no-op and left/right tap actions, all delivered to the feed timer broadcast receiver.
     */
    public static final String ACTION_TICK = "com.quanoria.feedmonitor.FEED_TIMER_TICK";
    public static final String ACTION_NOOP = "com.quanoria.feedmonitor.FEED_TIMER_NOOP";
    public static final String ACTION_LEFT_TAP = "com.quanoria.feedmonitor.FEED_TIMER_LEFT";
    public static final String ACTION_RIGHT_TAP = "com.quanoria.feedmonitor.FEED_TIMER_RIGHT";
    public static final String WORK_UNIQUE_NAME_PERIODIC = "FeedTimerWidgetPeriodicRefresh";
    /**
     * Every key above is stored in this single private preferences file.
     */
    public static final String PREFS_NAME = "feed_monitor_preferences";

    private static final int MAX_SESSION_MINUTES = 120;

    /** tick 闹钟的 requestCode，便于 cancel PendingIntent */
    public static final int REQUEST_CODE_TICK = 9101;

    private FeedTimerWidgetContract() {
    }
}
