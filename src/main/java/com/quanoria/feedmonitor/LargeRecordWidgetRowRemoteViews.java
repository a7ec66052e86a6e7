/*
 * Builds and binds the per-type rows of the large record widget as RemoteViews. Each record type
 * ("feed", "bottle", "diaper", "sleep", "suck") maps to its own layout and to matching container,
 * row and left-column view ids, and an unknown type gives null or id 0 so callers skip it. A
 * caller creates a row with createRowRemoteViews, fills it with the matching bind*Row method, then
 * can adjust spacing, edge-row height and the left-column timeline click. The bind methods read
 * timer drafts and pending-save flags from LargeRecordWidgetPrefsHelper and last-record data from
 * WidgetDataManager, and attach broadcasts aimed at LargeRecordBroadcastReceiver.
 */
package com.quanoria.feedmonitor;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

public final class LargeRecordWidgetRowRemoteViews {

    private LargeRecordWidgetRowRemoteViews() {}

    /**
     * Addresses the intent explicitly to LargeRecordBroadcastReceiver by component, so no other
     * receiver gets it. FLAG_IMMUTABLE gives the explicit mutability that Android 12 and later
     * require, and FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent. Action and
     * request code together identify the PendingIntent, so one code can serve two different
     * actions, as the sleep toggle does.
     */
    static PendingIntent createPendingIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(context, LargeRecordBroadcastReceiver.class));
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 空操作广播，交给 {@link LargeRecordBroadcastReceiver} 处理。 */
    static PendingIntent noopPendingIntent(Context context, int requestCode) {
        // Same construction as createPendingIntent, with the fixed no-op action string that
        // bindSleepRow also uses for its disabled toggle.
        Intent intent = new Intent("com.quanoria.feedmonitor.LARGE_WIDGET_NOOP");
        intent.setComponent(new ComponentName(context, LargeRecordBroadcastReceiver.class));
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Converts dp to pixels, rounding half up: 10dp at density 2.75 gives 27.5, plus 0.5 is 28.0,
     * truncated to 28.
     */
    static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /** 各记录类型行的外层容器 id；未知类型返回 0。 */
    static int lrContainerIdForType(String type) {
        // A switch on a String throws NullPointerException for null, so type must be non-null here
        // and in the other id lookups. Resource ids are never 0, so 0 marks an unknown type.
        switch (type) {
            case "feed":
                return R.id.lr_feed_container;
            case "bottle":
                return R.id.lr_bottle_container;
            case "diaper":
                return R.id.lr_diaper_container;
            case "sleep":
                return R.id.lr_sleep_container;
            case "suck":
                return R.id.lr_suck_container;
            default:
                return 0;
        }
    }

    /**
     * 仅首行与末行（API 31 及以上）：将该类型的 {@code container} 高度设为
     * {@code large_widget_row_edge_height}。
     */
    static void applyEdgeRowHeightIfNeeded(
            Context context,
            RemoteViews row,
            String type,
            int index,
            int itemCount) {
        // An empty list or an out-of-range index has no edge row to adjust.
        if (itemCount <= 0 || index < 0 || index >= itemCount) {
            return;
        }
        // With a single item, index 0 is both first and last, so that one row also gets the edge
        // height.
        if (!(index == 0 || index == itemCount - 1)) {
            return;
        }
        // RemoteViews.setViewLayoutHeightDimen exists only from API 31, so older devices keep the
        // height from the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        int containerId = lrContainerIdForType(type);
        if (containerId == 0) {
            return;
        }
        row.setViewLayoutHeightDimen(
                containerId, R.dimen.large_widget_row_edge_height);
    }

    /**
     * Inner row id per type; applyDynamicRowListSpacing puts its padding on this view.
     */
    static int lrRowIdForType(String type) {
        switch (type) {
            case "feed":
                return R.id.lr_feed_row;
            case "bottle":
                return R.id.lr_bottle_row;
            case "diaper":
                return R.id.lr_diaper_row;
            case "sleep":
                return R.id.lr_sleep_row;
            case "suck":
                return R.id.lr_suck_row;
            default:
                return 0;
        }
    }

    /** 每行左侧竖列 id；{@link #bindIconColumnTimelineClick} 也使用它 */
    static int lrLeftColumnIdForType(String type) {
        // Returns 0 for unknown types, which both callers treat as nothing to bind.
        switch (type) {
            case "feed":
                return R.id.lr_feed_left_column;
            case "bottle":
                return R.id.lr_bottle_left_column;
            case "diaper":
                return R.id.lr_diaper_left_column;
            case "sleep":
                return R.id.lr_sleep_left_column;
            case "suck":
                return R.id.lr_suck_left_column;
            default:
                return 0;
        }
    }

    /**
     * Moves all inset onto the row. The left column's padding is zeroed, then the row gets 10dp at
     * the start, 12dp at the end, and the large_widget_row_vertical_padding dimension at top and
     * bottom. itemCount only gates the call; its value does not change the padding.
     */
    static void applyDynamicRowListSpacing(Context context, RemoteViews row, String type, int itemCount) {
        // Null is checked here because the id lookups below switch on type.
        if (itemCount <= 0 || type == null) {
            return;
        }
        int rowId = lrRowIdForType(type);
        int colId = lrLeftColumnIdForType(type);
        if (rowId == 0 || colId == 0) {
            return;
        }

        int verticalPadPx = context.getResources().getDimensionPixelSize(R.dimen.large_widget_row_vertical_padding);
        int padH = dpToPx(context, 10);
        int padE = dpToPx(context, 12);

        // Both calls are needed: zeroing the column leaves the row padding as the only inset
        // around the left column.
        row.setViewPadding(colId, 0, 0, 0, 0);
        row.setViewPadding(rowId, padH, verticalPadPx, padE, verticalPadPx);
    }

    /** 点左侧竖列打开时间线 */
    public static void bindIconColumnTimelineClick(Context context, RemoteViews row, String type, int requestCode) {
        int colId = lrLeftColumnIdForType(type);
        if (colId == 0) {
            return;
        }
        // The timeline PendingIntent comes from AppWidgetTimelineNavigation, and the caller's
        // requestCode is passed through unchanged.
        row.setOnClickPendingIntent(colId, AppWidgetTimelineNavigation.openTimeline(context, requestCode));
    }

    static RemoteViews createListDividerRemoteViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_large_list_divider);
    }

    /**
     * Returns null for an unknown type, so callers must check before binding.
     */
    public static RemoteViews createRowRemoteViews(Context context, String type) {
        switch (type) {
            case "feed":
                return new RemoteViews(context.getPackageName(), R.layout.widget_large_row_feed);
            case "bottle":
                return new RemoteViews(context.getPackageName(), R.layout.widget_large_row_bottle);
            case "diaper":
                return new RemoteViews(context.getPackageName(), R.layout.widget_large_row_diaper);
            case "sleep":
                return new RemoteViews(context.getPackageName(), R.layout.widget_large_row_sleep);
            case "suck":
                return new RemoteViews(context.getPackageName(), R.layout.widget_large_row_suck);
            default:
                return null;
        }
    }

    private static String formatDurationChinese(long totalSeconds) {
        long safe = Math.max(0, totalSeconds);
        long hours = safe / 3600;
        long minutes = (safe % 3600) / 60;
        long seconds = safe % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append("时");
        }
        if (minutes > 0) {
            sb.append(minutes).append("分");
        }
        if (seconds > 0 || sb.length() == 0) {
            sb.append(seconds).append("秒");
        }
        return sb.toString();
    }

    /**
     * 保存中显示「刚刚」；否则按最近一条记录时间显示副标题（睡眠使用副标题锚点时间），无记录时显示「暂无记录」。
     */
    public static void bindSubtitleRow(
            Context context,
            RemoteViews row,
            WidgetDataManager data,
            int emptyTextViewId,
            int chronometerViewId,
            String type,
            boolean isSaving) {
        // Saving takes precedence over type and passes epoch 0. Otherwise only "sleep" reads the
        // anchor time, and every other type reads getRecordTime with its own type key.
        // WidgetChronometer.bindSubtitle takes the chronometer id before the empty-text id, the
        // reverse of this method's parameter order.
        long epochMs = isSaving ? 0L : "sleep".equals(type) ? data.getSleepSubtitleAnchorTimeMs() : data.getRecordTime(type);
        WidgetChronometer.bindSubtitle(row, chronometerViewId, emptyTextViewId, epochMs, isSaving ? "刚刚" : "暂无记录");
    }

    /**
     * activeSide 0 means the left timer runs, 1 the right, and any other value neither. Each side
     * has three states: running (pause icon, live chronometer), stopped with time (play icon,
     * static text) and empty (play icon, time hidden).
     */
    public static void bindFeedRow(Context context, RemoteViews row, WidgetDataManager data, int appWidgetId, int requestCodeBase) {
        FeedTimerDraft draft = LargeRecordWidgetPrefsHelper.readFeedDraft(context);
        
        // Read here for the subtitle and read again below for the save button background.
        boolean isSaving = LargeRecordWidgetPrefsHelper.isFeedSaveSaving(context);
        bindSubtitleRow(context, row, data, R.id.lr_feed_subtitle_empty, R.id.lr_feed_subtitle_chrono, "feed", isSaving);

        // 左奶按钮
        row.setViewVisibility(R.id.lr_feed_left_text, View.VISIBLE);
        row.setTextViewText(R.id.lr_feed_left_text, "左侧");
        
        if (draft.activeSide == 0) {
            row.setInt(R.id.lr_feed_left_btn, "setBackgroundResource", R.drawable.widget_feed_btn_transparent_bg);
            row.setImageViewResource(R.id.lr_feed_left_icon, R.drawable.widget_feed_ic_pause);
            // Live elapsed time is the saved seconds for this side plus the time since the current
            // segment began. For example, amountASec 90 and a segment started 30000 ms ago give
            // 120000 ms. The max with 0 stops a start time later than the clock from giving
            // negative time.
            long baseMs = draft.amountASec * 1000L;
            long runningMs = Math.max(0L, System.currentTimeMillis() - draft.segmentWallStartMs);
            WidgetChronometer.bindElapsed(row, R.id.lr_feed_left_chrono, R.id.lr_feed_left_time, baseMs + runningMs, null);
        } else {
            // When the side is not running but has accumulated seconds, the time is shown as
            // frozen text and the chronometer is hidden.
            if (draft.amountASec > 0) {
                row.setInt(R.id.lr_feed_left_btn, "setBackgroundResource", R.drawable.widget_feed_btn_transparent_bg);
                row.setImageViewResource(R.id.lr_feed_left_icon, R.drawable.widget_feed_ic_play_triangle);
                row.setViewVisibility(R.id.lr_feed_left_time, View.VISIBLE);
                row.setTextViewText(R.id.lr_feed_left_time, WidgetChronometer.formatElapsedColons(draft.amountASec));
                WidgetChronometer.hide(row, R.id.lr_feed_left_chrono);
            } else {
                // With no time yet, the time text is removed from layout entirely.
                row.setInt(R.id.lr_feed_left_btn, "setBackgroundResource", R.drawable.widget_feed_btn_transparent_bg);
                row.setImageViewResource(R.id.lr_feed_left_icon, R.drawable.widget_feed_ic_play_triangle);
                row.setViewVisibility(R.id.lr_feed_left_time, View.GONE);
                WidgetChronometer.hide(row, R.id.lr_feed_left_chrono);
            }
        }

        // 右奶按钮
        row.setViewVisibility(R.id.lr_feed_right_text, View.VISIBLE);
        row.setTextViewText(R.id.lr_feed_right_text, "右侧");
        
        // Mirror of the left side, using side 1 and amountBSec.
        if (draft.activeSide == 1) {
            row.setInt(R.id.lr_feed_right_btn, "setBackgroundResource", R.drawable.widget_feed_btn_transparent_bg);
            row.setImageViewResource(R.id.lr_feed_right_icon, R.drawable.widget_feed_ic_pause);
            long baseMs = draft.amountBSec * 1000L;
            long runningMs = Math.max(0L, System.currentTimeMillis() - draft.segmentWallStartMs);
            WidgetChronometer.bindElapsed(row, R.id.lr_feed_right_chrono, R.id.lr_feed_right_time, baseMs + runningMs, null);
        } else {
            if (draft.amountBSec > 0) {
                row.setInt(R.id.lr_feed_right_btn, "setBackgroundResource", R.drawable.widget_feed_btn_transparent_bg);
                row.setImageViewResource(R.id.lr_feed_right_icon, R.drawable.widget_feed_ic_play_triangle);
                row.setViewVisibility(R.id.lr_feed_right_time, View.VISIBLE);
                row.setTextViewText(R.id.lr_feed_right_time, WidgetChronometer.formatElapsedColons(draft.amountBSec));
                WidgetChronometer.hide(row, R.id.lr_feed_right_chrono);
            } else {
                row.setInt(R.id.lr_feed_right_btn, "setBackgroundResource", R.drawable.widget_feed_btn_transparent_bg);
                row.setImageViewResource(R.id.lr_feed_right_icon, R.drawable.widget_feed_ic_play_triangle);
                row.setViewVisibility(R.id.lr_feed_right_time, View.GONE);
                WidgetChronometer.hide(row, R.id.lr_feed_right_chrono);
            }
        }

        // The request code base is requestCodeBase + appWidgetId × 100, and each button adds a fixed
        // offset (feed 0–2, bottle 10–13, diaper 20–21, sleep 30–31, suck 40–43). For example,
        // requestCodeBase 1000 with appWidgetId 2 gives base 1200 and feed save 1202. Offsets stay
        // below 100, so consecutive widget ids with the same requestCodeBase never share codes.
        int base = requestCodeBase + appWidgetId * 100;
        row.setOnClickPendingIntent(R.id.lr_feed_left_btn, createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_FEED_LEFT", base));
        row.setOnClickPendingIntent(R.id.lr_feed_right_btn, createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_FEED_RIGHT", base + 1));
        row.setOnClickPendingIntent(R.id.lr_feed_save, createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_FEED_SAVE", base + 2));

        // While a feed save is pending, the save button shows its "saving" background.
        if (LargeRecordWidgetPrefsHelper.isFeedSaveSaving(context)) {
            row.setInt(R.id.lr_feed_save_text, "setBackgroundResource", R.drawable.widget_feed_save_saving_btn_bg);
        } else {
            row.setInt(R.id.lr_feed_save_text, "setBackgroundResource", R.drawable.widget_feed_save_btn_bg);
        }
    }

    public static void bindBottleRow(Context context, RemoteViews row, WidgetDataManager data, int appWidgetId, int requestCodeBase) {
        // Bottle type 0 is labelled as bottled breast milk, and any other value as formula.
        int type = LargeRecordWidgetPrefsHelper.getBottleType(context);
        int amount = LargeRecordWidgetPrefsHelper.getBottleAmount(context);
        
        boolean isSaving = LargeRecordWidgetPrefsHelper.isBottleSaveSaving(context);
        // The subtitle uses whichever of the "milk" and "bottle" record times is later. While
        // saving it gets epoch 0 with the "刚刚" text.
        long bottleTimeMs = isSaving ? 0L : Math.max(data.getRecordTime("milk"), data.getRecordTime("bottle"));
        WidgetChronometer.bindSubtitle(row, R.id.lr_bottle_subtitle_chrono, R.id.lr_bottle_subtitle_empty, bottleTimeMs,
                isSaving ? "刚刚" : "暂无记录");

        String typeName = type == 0 ? "瓶装母乳" : "配方奶";
        row.setTextViewText(R.id.lr_bottle_type_text, typeName);

        // A stored amount of 0 or less falls back to the last recorded amount for the selected
        // type, cast to int. For example, amount 0 with type 0 shows the "bottleAmount" record.
        int displayAmount = amount > 0 ? amount : (int) data.getRecordAmount(type == 0 ? "bottleAmount" : "milkAmount");
        row.setTextViewText(R.id.lr_bottle_amount_text, displayAmount + "ml");

        int base = requestCodeBase + appWidgetId * 100;
        // Offsets 10–13 keep bottle codes apart from the other rows of the same widget.
        row.setOnClickPendingIntent(R.id.lr_bottle_type_btn, createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_BOTTLE_TYPE", base + 10));
        row.setOnClickPendingIntent(R.id.lr_bottle_minus_btn, createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_BOTTLE_MINUS", base + 11));
        row.setOnClickPendingIntent(R.id.lr_bottle_plus_btn, createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_BOTTLE_PLUS", base + 12));
        row.setOnClickPendingIntent(R.id.lr_bottle_save, createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_BOTTLE_SAVE", base + 13));

        if (LargeRecordWidgetPrefsHelper.isBottleSaveSaving(context)) {
            row.setInt(R.id.lr_bottle_save_text, "setBackgroundResource", R.drawable.widget_bottle_save_saving_btn_bg);
        } else {
            row.setInt(R.id.lr_bottle_save_text, "setBackgroundResource", R.drawable.widget_bottle_save_btn_bg);
        }
    }

    /**
     * Diaper row: subtitle, a type label chosen by index, and type and save buttons with offsets
     * 20 and 21.
     */
    public static void bindDiaperRow(Context context, RemoteViews row, WidgetDataManager data, int appWidgetId, int requestCodeBase) {
        boolean isSaving = LargeRecordWidgetPrefsHelper.isDiaperSaveSaving(context);
        bindSubtitleRow(context, row, data, R.id.lr_diaper_subtitle_empty, R.id.lr_diaper_subtitle_chrono, "diaper", isSaving);
        
        int type = LargeRecordWidgetPrefsHelper.getDiaperType(context);
        String[] typeNames = {"小便", "臭臭", "小便+臭臭", "干爽"};
        // The stored diaper type indexes typeNames directly, so it must lie in 0..3.
        row.setTextViewText(R.id.lr_diaper_type_text, typeNames[type]);

        int base = requestCodeBase + appWidgetId * 100;
        row.setOnClickPendingIntent(R.id.lr_diaper_type_btn, createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_DIAPER_TYPE", base + 20));
        row.setOnClickPendingIntent(R.id.lr_diaper_save, createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_DIAPER_SAVE", base + 21));

        if (LargeRecordWidgetPrefsHelper.isDiaperSaveSaving(context)) {
            row.setInt(R.id.lr_diaper_save_text, "setBackgroundResource", R.drawable.widget_diaper_save_saving_btn_bg);
        } else {
            row.setInt(R.id.lr_diaper_save_text, "setBackgroundResource", R.drawable.widget_diaper_save_btn_bg);
        }
    }

    /**
     * Sleep counts as running either from the widget's own draft (timing == 1) or from a sleep
     * record that is still marked sleeping, is shown and has a positive start time.
     */
    public static void bindSleepRow(Context context, RemoteViews row, WidgetDataManager data, int appWidgetId, int requestCodeBase) {
        boolean isSaving = LargeRecordWidgetPrefsHelper.isSleepSaveSaving(context);
        bindSubtitleRow(context, row, data, R.id.lr_sleep_subtitle_empty, R.id.lr_sleep_subtitle_chrono, "sleep", isSaving);
        
        SleepTimerDraft draft = LargeRecordWidgetPrefsHelper.readSleepDraft(context);
        boolean isTiming = draft.timing == 1;
        boolean isUnsavedRecord = data.getRecordBoolean("sleeping") && data.getRecordShow("sleep") && data.getRecordTime("sleep") > 0;
        boolean isRunning = isTiming || isUnsavedRecord;
        
        if (isRunning) {
            row.setViewVisibility(R.id.lr_sleep_toggle_btn, View.GONE);
            // When both apply, the draft's segment start wins; otherwise the record time is the
            // start.
            long startMs = isTiming ? draft.segmentWallStartMs : data.getRecordTime("sleep");
            long elapsedMs = System.currentTimeMillis() - startMs;
            // Running time is shown through the "计时中 %s" format, with the play/toggle button
            // hidden.
            WidgetChronometer.bindElapsed(row, R.id.lr_sleep_chrono_btn, R.id.lr_sleep_text_btn, elapsedMs, "计时中 %s");
        } else {
            // The idle state shows the toggle with a play icon and the "开始计时" text, and hides the
            // chronometer.
            row.setViewVisibility(R.id.lr_sleep_toggle_btn, View.VISIBLE);
            row.setViewVisibility(R.id.lr_sleep_icon_btn, View.VISIBLE);
            row.setImageViewResource(R.id.lr_sleep_icon_btn, R.drawable.widget_sleep_ic_play_triangle);
            row.setViewVisibility(R.id.lr_sleep_text_btn, View.VISIBLE);
            WidgetChronometer.hide(row, R.id.lr_sleep_chrono_btn);
            row.setTextViewText(R.id.lr_sleep_text_btn, "开始计时");
        }

        int base = requestCodeBase + appWidgetId * 100;
        // While running, the hidden toggle's click is also switched to the no-op action. Both
        // actions share request code base + 30, which stays distinct because the actions differ.
        PendingIntent toggleIntent = isRunning 
            ? createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_NOOP", base + 30)
            : createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_SLEEP_TOGGLE", base + 30);
        row.setOnClickPendingIntent(R.id.lr_sleep_toggle_btn, toggleIntent);
        row.setOnClickPendingIntent(R.id.lr_sleep_save, createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_SLEEP_SAVE", base + 31));

        if (LargeRecordWidgetPrefsHelper.isSleepSaveSaving(context)) {
            row.setInt(R.id.lr_sleep_save_text, "setBackgroundResource", R.drawable.widget_sleep_save_saving_btn_bg);
        } else {
            row.setInt(R.id.lr_sleep_save_text, "setBackgroundResource", R.drawable.widget_sleep_save_btn_bg);
        }
    }

    /**
     * Suck row: type 0 shows the left label and any other value the right. The stored amount is
     * shown as it is with "ml", without the record fallback the bottle row uses.
     */
    public static void bindSuckRow(Context context, RemoteViews row, WidgetDataManager data, int appWidgetId, int requestCodeBase) {
        boolean isSaving = LargeRecordWidgetPrefsHelper.isSuckSaveSaving(context);
        bindSubtitleRow(context, row, data, R.id.lr_suck_subtitle_empty, R.id.lr_suck_subtitle_chrono, "suck", isSaving);
        
        int type = LargeRecordWidgetPrefsHelper.getSuckType(context);
        int amount = LargeRecordWidgetPrefsHelper.getSuckAmount(context);
        row.setTextViewText(R.id.lr_suck_type_text, type == 0 ? "左" : "右");
        row.setTextViewText(R.id.lr_suck_amount_text, amount + "ml");

        int base = requestCodeBase + appWidgetId * 100;
        // Offsets 40–43 are the highest per-button offsets, still below the 100 step between
        // widget ids.
        row.setOnClickPendingIntent(R.id.lr_suck_type_btn, createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_SUCK_TYPE", base + 40));
        row.setOnClickPendingIntent(R.id.lr_suck_minus_btn, createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_SUCK_MINUS", base + 41));
        row.setOnClickPendingIntent(R.id.lr_suck_plus_btn, createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_SUCK_PLUS", base + 42));
        row.setOnClickPendingIntent(R.id.lr_suck_save, createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_SUCK_SAVE", base + 43));

        if (LargeRecordWidgetPrefsHelper.isSuckSaveSaving(context)) {
            row.setInt(R.id.lr_suck_save_text, "setBackgroundResource", R.drawable.widget_suck_save_saving_btn_bg);
        } else {
            row.setInt(R.id.lr_suck_save_text, "setBackgroundResource", R.drawable.widget_suck_save_btn_bg);
        }
    }
}
