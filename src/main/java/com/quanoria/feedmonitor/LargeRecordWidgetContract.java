/*
 * Holds the fixed strings and numbers the large and medium record widgets agree on: a preferences
 * name, action strings, request-code values, preference keys for each record type's draft values,
 * last-record times and saving flags, and the amount step and bounds. Because these are stored or
 * matched by exact value, renaming a key leaves anything saved under the old name unread, and
 * changing an action string changes what matches it.
 */
package com.quanoria.feedmonitor;

public final class LargeRecordWidgetContract {
    private LargeRecordWidgetContract() {}

    public static final String PREFS_NAME = "feed_monitor_preferences";

    // Common action and request code
    public static final String ACTION_PREFIX = "com.quanoria.feedmonitor.LARGE_WIDGET_";
    /**
     * Three separate request-code values: 9300 as a base, 9203 for the tick, and 14,500 as the
     * medium quick-record base; 9203 lies below the 9300 base, not above it.
     */
    public static final int REQUEST_CODE_BASE = 9300;
    public static final int REQUEST_CODE_TICK = 9203;

    // medium widget quick-record custom selection
    public static final int REQUEST_CODE_MEDIUM_QUICK_RECORD_BASE = 14_500;
    public static final String KEY_MEDIUM_QUICK_RECORD_RENDER_TYPES = "mediumQuickRecordRenderTypes";

    /**
     * Every action is ACTION_PREFIX plus a suffix, e.g.
     * "com.quanoria.feedmonitor.LARGE_WIDGET_SUCK_PLUS"; two actions given the same suffix
     * would be equal strings and could not be told apart.
     */
    public static final String ACTION_SUCK_PLUS = ACTION_PREFIX + "SUCK_PLUS";
    public static final String ACTION_SUCK_MINUS = ACTION_PREFIX + "SUCK_MINUS";
    public static final String ACTION_SUCK_SAVE = ACTION_PREFIX + "SUCK_SAVE";
    public static final String ACTION_SUCK_TYPE = ACTION_PREFIX + "SUCK_TYPE";
    public static final String KEY_LAST_SUCK_TIME = "largeWidgetLastSuckTime";
    public static final String KEY_SUCK_AMOUNT = "largeWidgetSuckAmount";
    public static final String KEY_SUCK_TYPE = "largeWidgetSuckType";
    /**
     * Each record type has its own saving-flag key (suck, feed, sleep, bottle, diaper), so these
     * flags are stored separately per type.
     */
    public static final String KEY_SAVE_SUCK_SAVING = "largeWidgetSaveSuckSaving";

    public static final String ACTION_FEED_SAVE = ACTION_PREFIX + "FEED_SAVE";
    public static final String ACTION_NOOP = ACTION_PREFIX + "NOOP";
    public static final String ACTION_FEED_LEFT = ACTION_PREFIX + "FEED_LEFT";
    public static final String ACTION_FEED_RIGHT = ACTION_PREFIX + "FEED_RIGHT";
    public static final String ACTION_TICK = ACTION_PREFIX + "TICK";
    public static final String ACTION_SLEEP_TOGGLE = ACTION_PREFIX + "SLEEP_TOGGLE";
    public static final String ACTION_SLEEP_SAVE = ACTION_PREFIX + "SLEEP_SAVE";
    public static final String ACTION_BOTTLE_SAVE = ACTION_PREFIX + "BOTTLE_SAVE";
    public static final String ACTION_BOTTLE_TYPE = ACTION_PREFIX + "BOTTLE_TYPE";
    public static final String ACTION_BOTTLE_PLUS = ACTION_PREFIX + "BOTTLE_PLUS";
    public static final String ACTION_BOTTLE_MINUS = ACTION_PREFIX + "BOTTLE_MINUS";
    public static final String ACTION_DIAPER_TYPE = ACTION_PREFIX + "DIAPER_TYPE";
    public static final String ACTION_DIAPER_SAVE = ACTION_PREFIX + "DIAPER_SAVE";

    /**
     * These feed keys line up by name with the feed fields of LargeRecordWidgetDraft: active side,
     * order time, timing start, refer id, segment start and per-side seconds.
     */
    public static final String KEY_FEED_ACTIVE_SIDE = "largeWidgetFeedActiveSide";
    public static final String KEY_FEED_ORDER_MS = "largeWidgetFeedOrderMs";
    public static final String KEY_FEED_TIMING_START_MS = "largeWidgetFeedTimingStartMs";

    public static final String KEY_SLEEP_START_MS = "largeWidgetSleepStartMs";
    public static final String KEY_SLEEP_END_MS = "largeWidgetSleepEndMs";
    public static final String KEY_SLEEP_REFER_ID = "largeWidgetSleepReferId";
    public static final String KEY_SLEEP_RECORD_ID = "largeWidgetSleepRecordId";
    public static final String KEY_SLEEP_TIMING = "largeWidgetSleepTiming";
    public static final String KEY_SLEEP_START_PENDING_SYNC = "largeWidgetSleepStartPendingSync";

    public static final String KEY_SAVE_FEED_SAVING = "largeWidgetSaveFeedSaving";
    public static final String KEY_SAVE_SLEEP_SAVING = "largeWidgetSaveSleepSaving";

    public static final String KEY_BOTTLE_TYPE = "largeWidgetBottleType";
    public static final String KEY_BOTTLE_AMOUNT = "largeWidgetBottleAmount";
    public static final String KEY_SAVE_BOTTLE_SAVING = "largeWidgetSaveBottleSaving";
    public static final String KEY_LAST_BOTTLE_TIME = "largeWidgetLastBottleTime";

    public static final String KEY_DIAPER_TYPE = "largeWidgetDiaperType";
    public static final String KEY_SAVE_DIAPER_SAVING = "largeWidgetSaveDiaperSaving";
    public static final String KEY_LAST_DIAPER_TIME = "largeWidgetLastDiaperTime";
    public static final String KEY_FEED_REFER_ID = "largeWidgetFeedReferId";
    public static final String KEY_FEED_SEGMENT_MS = "largeWidgetFeedSegmentMs";
    /** 喂奶左侧已累计时长（秒）。 */
    public static final String KEY_FEED_AMOUNT_A_SEC = "largeWidgetFeedAmountASec";
    /** 喂奶右侧已累计时长（秒）。 */
    public static final String KEY_FEED_AMOUNT_B_SEC = "largeWidgetFeedAmountBSec";
    public static final String KEY_LAST_FEED_TIME = "largeWidgetLastFeedTime";
    public static final String KEY_SLEEP_SEGMENT_MS = "largeWidgetSleepSegmentMs";
    public static final String KEY_LAST_SLEEP_TIME = "largeWidgetLastSleepTime";
    public static final String KEY_LARGE_WIDGET_RENDER_TYPE_CONFIG = "largeWidgetRenderTypeConfig";

    /**
     * The range 0 to 600 inclusive holds 121 multiples of the step 5.
     */
    public static final int AMOUNT_STEP = 5;
    public static final int AMOUNT_MIN = 0;
    public static final int AMOUNT_MAX = 600;
    private static final int MAX_SESSION_MINUTES = 120;
}
