/*
 * Builds the RemoteViews for the large record widget, choosing a layout by SDK level. On Android
 * 12 (S) and above it fills a shell layout with one separately built row per configured type, in
 * the configured order, with dividers between rows; below that it fills a fixed five-row layout
 * and only shows or hides each row, so configured order has no effect there. Both paths get the
 * order from readRenderTypeOrder, which normalizes it to exactly five entries. Row binding reads
 * drafts and saving flags from LargeRecordWidgetPrefsHelper and record times from
 * WidgetDataManager. Each button is wired to a broadcast aimed at LargeRecordBroadcastReceiver.
 */
package com.quanoria.feedmonitor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 构建大尺寸小组件 RemoteViews。
 *
 * <p>该类同时兼容两种模式：
 * <p>1）旧模式：Android 12 以下保留原有的 5 行固定布局；
 * <p>2）动态顺序模式：Android 12+ 使用外壳布局，并按配置顺序逐行添加独立的 Row RemoteViews。
 */
public final class LargeRecordWidgetRemoteViews {

    private static final String TAG = "LargeRecordWidgetRV";
    /**
     * Older preference key, read only when the newer "largeWidgetRenderTypeConfig" value is
     * missing or empty.
     */
    private static final String LEGACY_RENDER_TYPE_JSON_KEY = "largeWidgetItemTypes";

    /**
     * One shared Gson instance, used only to parse the order list.
     */
    private static final Gson GSON = new Gson();
    /**
     * Fallback order and the source used to pad short configurations; it matches the legacy
     * layout, where item_0 to item_4 are feed, bottle, diaper, sleep and suck. Arrays.asList gives
     * a fixed-size list, so callers always receive an ArrayList copy they can change.
     */
    private static final List<String> DEFAULT_RENDER_ORDER =
            Arrays.asList("feed", "bottle", "diaper", "sleep", "suck");

    /**
     * Only static builders live here, so no instances are created.
     */
    private LargeRecordWidgetRemoteViews() {
    }

    /**
     * 读取行渲染类型排序配置，并统一按当前渲染语义做归一化。
     */
    private static List<String> readRenderTypeOrder(Context context) {
        // Lookup order is the new key, then the legacy key, then the defaults; an empty string
        // counts the same as a missing value.
        SharedPreferences p = LargeRecordWidgetPrefsHelper.prefs(context);
        String json = p.getString("largeWidgetRenderTypeConfig", null);
        if (json == null || json.isEmpty()) {
            json = p.getString(LEGACY_RENDER_TYPE_JSON_KEY, null);
        }
        if (json == null || json.isEmpty()) {
            return new ArrayList<>(DEFAULT_RENDER_ORDER);
        }
        try {
            Type type = new TypeToken<List<String>>() {}.getType();
            // A literal JSON null parses to null, which normalizeRenderOrder turns into the
            // default order; only JsonSyntaxException is caught below.
            List<String> parsed = GSON.fromJson(json, type);
            return normalizeRenderOrder(parsed);
        } catch (JsonSyntaxException e) {
            return new ArrayList<>(DEFAULT_RENDER_ORDER);
        }
    }

    /**
     * 校验并补齐渲染顺序。
     */
    private static List<String> normalizeRenderOrder(List<String> rawOrder) {
        // The result always has exactly five entries. The five defaults are distinct, so known
        // entries plus missing defaults always reach five, and any surplus is cut at the end.
        if (rawOrder == null || rawOrder.isEmpty()) {
            return new ArrayList<>(DEFAULT_RENDER_ORDER);
        }
        List<String> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Entries are trimmed, unknown types are dropped, and only the first occurrence of a
        // duplicate is kept. For example, [" sleep", "feed", "sleep"] becomes [sleep, feed] and is
        // then padded to [sleep, feed, bottle, diaper, suck], assuming those names are known
        // types.
        for (String key : rawOrder) {
            if (key == null) {
                continue;
            }
            String item = key.trim();
            if (!LargeRecordRenderTypeUtils.isKnownRenderType(item)) {
                continue;
            }
            if (seen.contains(item)) {
                continue;
            }
            seen.add(item);
            out.add(item);
        }
        // Missing defaults are appended in default order, which keeps the padding stable between
        // refreshes.
        for (String key : DEFAULT_RENDER_ORDER) {
            if (out.size() >= 5) {
                break;
            }
            if (!seen.contains(key)) {
                seen.add(key);
                out.add(key);
            }
        }
        // This second fill checks membership in out directly rather than in seen.
        if (out.size() < 5) {
            for (String key : DEFAULT_RENDER_ORDER) {
                if (out.size() >= 5) {
                    break;
                }
                if (!out.contains(key)) {
                    out.add(key);
                }
            }
        }
        // Known types beyond the defaults can push the list past five entries; only the first five
        // configured entries are kept.
        if (out.size() > 5) {
            return new ArrayList<>(out.subList(0, 5));
        }
        return out;
    }

    /**
     * 构建可复用的广播 PendingIntent。
     */
    private static PendingIntent createPendingIntent(Context context, String action, int requestCode) {
        // The explicit component sends the broadcast straight to LargeRecordBroadcastReceiver
        // rather than to any receiver matching the action.
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(context, LargeRecordBroadcastReceiver.class));
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and refreshes its intent.
        // FLAG_IMMUTABLE meets the mutability flag Android 12+ requires. The request code,
        // together with the action, tells the PendingIntents of different buttons and widgets
        // apart.
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * 格式化为 mm:ss。
     */
    private static String formatMmSs(long totalSeconds) {
        // Negative input is clamped to zero, and minutes do not wrap at an hour: 3725 seconds
        // gives "62:05".
        long safe = Math.max(0L, totalSeconds);
        long m = safe / 60;
        long s = safe % 60;
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * 将秒数格式化为中文“时分秒”展示。
     */
    private static String formatDurationChinese(long totalSec) {
        // Zero units are left out, for example 3725 gives "1时2分5秒" and 3605 gives "1时5秒". Seconds
        // are also written when nothing else was, so 0 gives "0秒" rather than an empty string.
        long safe = Math.max(0L, totalSec);
        long h = safe / 3600;
        long m = (safe % 3600) / 60;
        long s = safe % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) {
            sb.append(h).append("时");
        }
        if (m > 0) {
            sb.append(m).append("分");
        }
        if (s > 0 || sb.length() == 0) {
            sb.append(s).append("秒");
        }
        return sb.toString();
    }

    /**
     * 构建大尺寸小组件 RemoteViews。
     *
     * @param context     应用或服务上下文，用于创建 PendingIntent 与读取类型配置
     * @param appWidgetManager 当前小组件管理器
     * @param appWidgetId 当前小组件 ID
     * @return 可发布到 AppWidgetManager 的 RemoteViews
     */
    public static RemoteViews build(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Both builders receive the application context, which they use to read preferences and
        // create PendingIntents.
        Context app = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return buildDynamicOrder(app, appWidgetManager, appWidgetId);
        }
        return buildLegacyOrder(app, appWidgetManager, appWidgetId);
    }

    /**
     * 构建旧版固定布局。
     */
    private static RemoteViews buildLegacyOrder(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The fixed layout already holds all five rows in default order, so only each row's
        // visibility follows the configuration.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_large_layout);
        WidgetDataManager dataManager = new WidgetDataManager(context);
        // The order is turned into a set because the fixed layout ignores position. A row is
        // hidden only when normalization left its type out of the five entries.
        Set<String> renderTypes = new HashSet<>(readRenderTypeOrder(context));
        bindFeedItem(context, views, dataManager, appWidgetId, renderTypes.contains("feed"));
        bindBottleItem(context, views, dataManager, appWidgetId, renderTypes.contains("bottle"));
        bindDiaperItem(context, views, dataManager, appWidgetId, renderTypes.contains("diaper"));
        bindSleepItem(context, views, dataManager, appWidgetId, renderTypes.contains("sleep"));
        bindSuckItem(context, views, dataManager, appWidgetId, renderTypes.contains("suck"));
        // All five icon areas share one timeline PendingIntent with request code appWidgetId +
        // 10600; widget 7 uses 10607.
        int baseReq = appWidgetId + 10600;
        PendingIntent openTimeline = AppWidgetTimelineNavigation.openTimeline(context, baseReq);
        views.setOnClickPendingIntent(R.id.item_0_icon_area, openTimeline);
        views.setOnClickPendingIntent(R.id.item_1_icon_area, openTimeline);
        views.setOnClickPendingIntent(R.id.item_2_icon_area, openTimeline);
        views.setOnClickPendingIntent(R.id.item_3_icon_area, openTimeline);
        views.setOnClickPendingIntent(R.id.item_4_icon_area, openTimeline);
        return views;
    }

    /**
     * 构建动态顺序模式布局。
     */
    private static RemoteViews buildDynamicOrder(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Every row is created and bound fresh on each rebuild, so no state carries over from an
        // earlier RemoteViews.
        RemoteViews root = new RemoteViews(context.getPackageName(), R.layout.widget_large_shell);
        // The list container is cleared first so that, once applied, it holds only the rows and
        // dividers added below.
        root.removeAllViews(R.id.large_widget_list);
        WidgetDataManager dataManager = new WidgetDataManager(context);
        List<String> order = readRenderTypeOrder(context);
        for (int index = 0; index < order.size(); index++) {
            String renderType = order.get(index);
            // A null row (no layout for this type) is skipped without binding or a click handler.
            RemoteViews rowViews = LargeRecordWidgetRowRemoteViews.createRowRemoteViews(context, renderType);
            if (rowViews == null) {
                continue;
            }
            // Every bind call gets base 9300, the same base the legacy row binders add to
            // appWidgetId * 100 for their request codes.
            switch (renderType) {
                case "feed":
                    LargeRecordWidgetRowRemoteViews.bindFeedRow(context, rowViews, dataManager, appWidgetId, LargeRecordWidgetContract.REQUEST_CODE_BASE);
                    break;
                case "bottle":
                    LargeRecordWidgetRowRemoteViews.bindBottleRow(context, rowViews, dataManager, appWidgetId, LargeRecordWidgetContract.REQUEST_CODE_BASE);
                    break;
                case "diaper":
                    LargeRecordWidgetRowRemoteViews.bindDiaperRow(context, rowViews, dataManager, appWidgetId, LargeRecordWidgetContract.REQUEST_CODE_BASE);
                    break;
                case "sleep":
                    LargeRecordWidgetRowRemoteViews.bindSleepRow(context, rowViews, dataManager, appWidgetId, LargeRecordWidgetContract.REQUEST_CODE_BASE);
                    break;
                case "suck":
                    LargeRecordWidgetRowRemoteViews.bindSuckRow(context, rowViews, dataManager, appWidgetId, LargeRecordWidgetContract.REQUEST_CODE_BASE);
                    break;
                default:
                    break;
            }
            // Spacing and edge-row height depend on the row count and position, so they are
            // applied after the row content is bound.
            LargeRecordWidgetRowRemoteViews.applyDynamicRowListSpacing(context, rowViews, renderType, order.size());
            LargeRecordWidgetRowRemoteViews.applyEdgeRowHeightIfNeeded(context, rowViews, renderType, index, order.size());
            // Each row gets its own timeline request code, appWidgetId * 10 + 10600 + index;
            // widget 3 at index 2 gets 10632.
            LargeRecordWidgetRowRemoteViews.bindIconColumnTimelineClick(
                    context, rowViews, renderType, appWidgetId * 10 + 10600 + index);
            root.addView(R.id.large_widget_list, rowViews);
            // Dividers go only between rows, so five rows get four dividers.
            if (index < order.size() - 1) {
                root.addView(R.id.large_widget_list, LargeRecordWidgetRowRemoteViews.createListDividerRemoteViews(context));
            }
        }
        return root;
    }

    /**
     * 将喂奶记录行（row_0）绑定到布局中的文本、按钮与保存交互。
     */
    private static void bindFeedItem(Context context, RemoteViews views, WidgetDataManager dataManager,
                                      int appWidgetId, boolean show) {
        // Hiding the container and returning skips all reads and intent wiring for a row that is
        // not shown.
        views.setViewVisibility(R.id.item_0_container, show ? android.view.View.VISIBLE : android.view.View.GONE);
        if (!show) {
            return;
        }
        FeedTimerDraft d = LargeRecordWidgetPrefsHelper.readFeedDraft(context);

        bindSubtitle(context, views, dataManager, 0, "feed");

        // 左侧按钮
        views.setViewVisibility(R.id.item_0_left_text, android.view.View.VISIBLE);
        views.setTextViewText(R.id.item_0_left_text, "左侧");
        // An active side 0 means the left timer is running. The chronometer starts from the saved
        // seconds plus the time since the current segment began. With amountASec = 90 and a
        // segment started 30 s ago, it is bound at 120000 ms and keeps counting from 2:00.
        if (d.activeSide == 0) {
            views.setInt(R.id.item_0_left_btn, "setBackgroundResource", R.drawable.widget_feed_btn_transparent_bg);
            views.setImageViewResource(R.id.item_0_left_icon, R.drawable.widget_feed_ic_pause);
            long baseMs = d.amountASec * 1000L;
            // The clamp keeps elapsed time at zero or more if segmentWallStartMs lies in the
            // future.
            long running = Math.max(0L, System.currentTimeMillis() - d.segmentWallStartMs);
            WidgetChronometer.bindElapsed(
                    views,
                    R.id.item_0_left_chrono,
                    R.id.item_0_left_time,
                    baseMs + running,
                    null);
        } else if (d.amountASec > 0) {
            views.setInt(R.id.item_0_left_btn, "setBackgroundResource", R.drawable.widget_feed_btn_transparent_bg);
            views.setImageViewResource(R.id.item_0_left_icon, R.drawable.widget_feed_ic_play_triangle);
            views.setViewVisibility(R.id.item_0_left_time, android.view.View.VISIBLE);
            views.setTextViewText(R.id.item_0_left_time, WidgetChronometer.formatElapsedColons(d.amountASec));
            WidgetChronometer.hide(views, R.id.item_0_left_chrono);
        } else {
            views.setInt(R.id.item_0_left_btn, "setBackgroundResource", R.drawable.widget_feed_btn_transparent_bg);
            views.setImageViewResource(R.id.item_0_left_icon, R.drawable.widget_feed_ic_play_triangle);
            views.setViewVisibility(R.id.item_0_left_time, android.view.View.GONE);
            WidgetChronometer.hide(views, R.id.item_0_left_chrono);
        }

        // 右侧按钮
        views.setViewVisibility(R.id.item_0_right_text, android.view.View.VISIBLE);
        views.setTextViewText(R.id.item_0_right_text, "右侧");
        // Same three states as the left side, keyed on activeSide == 1 and amountBSec. Any
        // activeSide other than 0 or 1 leaves both sides paused.
        if (d.activeSide == 1) {
            views.setInt(R.id.item_0_right_btn, "setBackgroundResource", R.drawable.widget_feed_btn_transparent_bg);
            views.setImageViewResource(R.id.item_0_right_icon, R.drawable.widget_feed_ic_pause);
            long baseMs = d.amountBSec * 1000L;
            long running = Math.max(0L, System.currentTimeMillis() - d.segmentWallStartMs);
            WidgetChronometer.bindElapsed(
                    views,
                    R.id.item_0_right_chrono,
                    R.id.item_0_right_time,
                    baseMs + running,
                    null);
        } else if (d.amountBSec > 0) {
            views.setInt(R.id.item_0_right_btn, "setBackgroundResource", R.drawable.widget_feed_btn_transparent_bg);
            views.setImageViewResource(R.id.item_0_right_icon, R.drawable.widget_feed_ic_play_triangle);
            views.setViewVisibility(R.id.item_0_right_time, android.view.View.VISIBLE);
            views.setTextViewText(R.id.item_0_right_time, WidgetChronometer.formatElapsedColons(d.amountBSec));
            WidgetChronometer.hide(views, R.id.item_0_right_chrono);
        } else {
            views.setInt(R.id.item_0_right_btn, "setBackgroundResource", R.drawable.widget_feed_btn_transparent_bg);
            views.setImageViewResource(R.id.item_0_right_icon, R.drawable.widget_feed_ic_play_triangle);
            views.setViewVisibility(R.id.item_0_right_time, android.view.View.GONE);
            WidgetChronometer.hide(views, R.id.item_0_right_chrono);
        }

        // Request codes are appWidgetId * 100 plus a fixed offset per button; widget 5 gets 9800,
        // 9801 and 9802 for left, right and save.
        int baseReq = appWidgetId * 100;
        PendingIntent leftIntent = createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_FEED_LEFT", baseReq + 9300);
        views.setOnClickPendingIntent(R.id.item_0_left_btn, leftIntent);

        PendingIntent rightIntent = createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_FEED_RIGHT", baseReq + 9301);
        views.setOnClickPendingIntent(R.id.item_0_right_btn, rightIntent);

        PendingIntent saveIntent = createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_FEED_SAVE", baseReq + 9302);
        views.setOnClickPendingIntent(R.id.item_0_save, saveIntent);
        // While a save is in progress the save button gets its "saving" background, and the next
        // rebuild restores the normal one once the flag clears.
        boolean feedSaving = LargeRecordWidgetPrefsHelper.isFeedSaveSaving(context);
        if (feedSaving) {
            views.setInt(R.id.item_0_save_text, "setBackgroundResource", R.drawable.widget_feed_save_saving_btn_bg);
        } else {
            views.setInt(R.id.item_0_save_text, "setBackgroundResource", R.drawable.widget_feed_save_btn_bg);
        }
    }

    /**
     * 将瓶喂记录行（row_1）绑定到布局中的文本、按钮与保存交互。
     */
    private static void bindBottleItem(Context context, RemoteViews views, WidgetDataManager dataManager,
                                        int appWidgetId, boolean show) {
        views.setViewVisibility(R.id.item_1_container, show ? android.view.View.VISIBLE : android.view.View.GONE);
        if (!show) {
            return;
        }

        int type = LargeRecordWidgetPrefsHelper.getBottleType(context);
        int amount = LargeRecordWidgetPrefsHelper.getBottleAmount(context);
        // 取 bottle 与 milk 两者中较新的记录时间
        long tBottle = dataManager.getRecordTime("bottle");
        long tMilk = dataManager.getRecordTime("milk");
        // Taking the later of the two times means the subtitle reflects whichever of the two
        // record kinds happened most recently.
        long bottleTimeMs = Math.max(tBottle, tMilk);
        int emptyId = getSubtitleEmptyId(1);
        // This row does not go through bindSubtitle, because its anchor combines two record keys.
        WidgetChronometer.bindSubtitle(views, getSubtitleChronoId(1), emptyId, bottleTimeMs, "暂无记录");

        // Type 0 is labelled as bottled breast milk, and every other value as formula.
        String typeText = (type == 0) ? "瓶装母乳" : "配方奶";
        views.setTextViewText(R.id.item_1_type_text, typeText);

        int displayAmount = amount;
        // A non-positive draft amount falls back to the last recorded amount for the current type.
        // The cast to int drops any fraction, so a recorded 120.5 shows as "120ml".
        if (amount <= 0) {
            String amountKey = (type == 0) ? "bottleAmount" : "milkAmount";
            displayAmount = (int) dataManager.getRecordAmount(amountKey);
        }
        views.setTextViewText(R.id.item_1_amount_text, displayAmount + "ml");

        int baseReq = appWidgetId * 100;
        PendingIntent typeIntent = createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_BOTTLE_TYPE", baseReq + 9310);
        views.setOnClickPendingIntent(R.id.item_1_type_btn, typeIntent);

        PendingIntent minusIntent = createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_BOTTLE_MINUS", baseReq + 9311);
        views.setOnClickPendingIntent(R.id.item_1_minus_btn, minusIntent);

        PendingIntent plusIntent = createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_BOTTLE_PLUS", baseReq + 9312);
        views.setOnClickPendingIntent(R.id.item_1_plus_btn, plusIntent);

        PendingIntent saveIntent = createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_BOTTLE_SAVE", baseReq + 9313);
        views.setOnClickPendingIntent(R.id.item_1_save, saveIntent);
        boolean bottleSaving = LargeRecordWidgetPrefsHelper.isBottleSaveSaving(context);
        if (bottleSaving) {
            views.setInt(R.id.item_1_save_text, "setBackgroundResource", R.drawable.widget_bottle_save_saving_btn_bg);
        } else {
            views.setInt(R.id.item_1_save_text, "setBackgroundResource", R.drawable.widget_bottle_save_btn_bg);
        }
    }

    /**
     * 将换尿布记录行（row_2）绑定到布局中的文本、按钮与保存交互。
     */
    private static void bindDiaperItem(Context context, RemoteViews views, WidgetDataManager dataManager,
                                        int appWidgetId, boolean show) {
        views.setViewVisibility(R.id.item_2_container, show ? android.view.View.VISIBLE : android.view.View.GONE);
        if (!show) {
            return;
        }

        bindSubtitle(context, views, dataManager, 2, "diaper");

        int type = LargeRecordWidgetPrefsHelper.getDiaperType(context);
        // The diaper type must be between 0 and 3 to index this array; any other value throws
        // ArrayIndexOutOfBoundsException while the widget is being built.
        String[] typeTexts = {"小便", "臭臭", "小便+臭臭", "干爽"};
        views.setTextViewText(R.id.item_2_type_text, typeTexts[type]);

        int baseReq = appWidgetId * 100;
        PendingIntent typeIntent = createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_DIAPER_TYPE", baseReq + 9320);
        views.setOnClickPendingIntent(R.id.item_2_type_btn, typeIntent);

        PendingIntent saveIntent = createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_DIAPER_SAVE", baseReq + 9321);
        views.setOnClickPendingIntent(R.id.item_2_save, saveIntent);
        boolean diaperSaving = LargeRecordWidgetPrefsHelper.isDiaperSaveSaving(context);
        if (diaperSaving) {
            views.setInt(R.id.item_2_save_text, "setBackgroundResource", R.drawable.widget_diaper_save_saving_btn_bg);
        } else {
            views.setInt(R.id.item_2_save_text, "setBackgroundResource", R.drawable.widget_diaper_save_btn_bg);
        }
    }

    /**
     * 将睡眠记录行（row_3）绑定到布局中的文本、按钮与保存交互。
     */
    private static void bindSleepItem(Context context, RemoteViews views, WidgetDataManager dataManager,
                                       int appWidgetId, boolean show) {
        views.setViewVisibility(R.id.item_3_container, show ? android.view.View.VISIBLE : android.view.View.GONE);
        if (!show) {
            return;
        }

        bindSubtitle(context, views, dataManager, 3, "sleep");
        SleepTimerDraft d = LargeRecordWidgetPrefsHelper.readSleepDraft(context);
        // A local draft with timing == 1 takes precedence. The server state counts as active only
        // when the draft is not timing, the record says sleeping and is shown, and its time is
        // positive.
        boolean isSleepTimingDraft = d.timing == 1;
        boolean activeOnServer = !isSleepTimingDraft
                && dataManager.getRecordBoolean("sleeping")
                && dataManager.getRecordShow("sleep")
                && dataManager.getRecordTime("sleep") > 0;
        boolean active = isSleepTimingDraft || activeOnServer;

        if (active) {
            views.setViewVisibility(R.id.item_3_toggle_btn, android.view.View.GONE);
            // The anchor is the draft's segment start when the draft is timing, otherwise the
            // server sleep time. The chronometer shows now minus the anchor, formatted as "计时中
            // %s".
            long anchor = isSleepTimingDraft ? d.segmentWallStartMs
                    : dataManager.getRecordTime("sleep");
            WidgetChronometer.bindElapsed(
                    views,
                    R.id.item_3_chrono_btn,
                    R.id.item_3_text_btn,
                    System.currentTimeMillis() - anchor,
                    "计时中 %s");
        } else {
            // When idle, the toggle shows the play icon and the "开始计时" text, and the live
            // chronometer is hidden.
            views.setViewVisibility(R.id.item_3_toggle_btn, android.view.View.VISIBLE);
            views.setViewVisibility(R.id.item_3_icon_btn, android.view.View.VISIBLE);
            views.setImageViewResource(R.id.item_3_icon_btn, R.drawable.widget_sleep_ic_play_triangle);
            views.setViewVisibility(R.id.item_3_text_btn, android.view.View.VISIBLE);
            WidgetChronometer.hide(views, R.id.item_3_chrono_btn);
            views.setTextViewText(R.id.item_3_text_btn, "开始计时");
        }

        // Both branches use request code base + 9330; their differing actions still make them
        // separate PendingIntents.
        int baseReq = appWidgetId * 100;
        PendingIntent toggleIntent;
        if (active) {
            // 睡眠计时进行中时，切换按钮不执行任何操作。
            toggleIntent = createPendingIntent(
                    context,
                    "com.quanoria.feedmonitor.LARGE_WIDGET_NOOP",
                    baseReq + 9330
            );
        } else {
            toggleIntent = createPendingIntent(
                    context,
                    "com.quanoria.feedmonitor.LARGE_WIDGET_SLEEP_TOGGLE",
                    baseReq + 9330
            );
        }
        views.setOnClickPendingIntent(R.id.item_3_toggle_btn, toggleIntent);

        // Save stays wired in both states, unlike the toggle, which is switched to a no-op while
        // timing.
        PendingIntent saveIntent = createPendingIntent(
                context,
                "com.quanoria.feedmonitor.LARGE_WIDGET_SLEEP_SAVE",
                baseReq + 9331
        );
        views.setOnClickPendingIntent(R.id.item_3_save, saveIntent);
        boolean sleepSaving = LargeRecordWidgetPrefsHelper.isSleepSaveSaving(context);
        if (sleepSaving) {
            views.setInt(R.id.item_3_save_text, "setBackgroundResource", R.drawable.widget_sleep_save_saving_btn_bg);
        } else {
            views.setInt(R.id.item_3_save_text, "setBackgroundResource", R.drawable.widget_sleep_save_btn_bg);
        }
    }

    /**
     * 将吸奶记录行（row_4）绑定到布局中的文本、按钮与保存交互。
     */
    private static void bindSuckItem(Context context, RemoteViews views, WidgetDataManager dataManager,
                                      int appWidgetId, boolean show) {
        views.setViewVisibility(R.id.item_4_container, show ? android.view.View.VISIBLE : android.view.View.GONE);
        if (!show) {
            return;
        }

        bindSubtitle(context, views, dataManager, 4, "suck");

        int type = LargeRecordWidgetPrefsHelper.getSuckType(context);
        int amount = LargeRecordWidgetPrefsHelper.getSuckAmount(context);
        // Type 0 shows "左" and every other value "右". Unlike the bottle row, the draft amount is
        // shown as it is, even when zero.
        views.setTextViewText(R.id.item_4_type_text, (type == 0) ? "左" : "右");
        views.setTextViewText(R.id.item_4_amount_text, amount + "ml");

        // The suck row uses offsets 9340 to 9343 for type, minus, plus and save.
        int baseReq = appWidgetId * 100;
        PendingIntent typeIntent = createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_SUCK_TYPE", baseReq + 9340);
        views.setOnClickPendingIntent(R.id.item_4_type_btn, typeIntent);

        PendingIntent minusIntent = createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_SUCK_MINUS", baseReq + 9341);
        views.setOnClickPendingIntent(R.id.item_4_minus_btn, minusIntent);

        PendingIntent plusIntent = createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_SUCK_PLUS", baseReq + 9342);
        views.setOnClickPendingIntent(R.id.item_4_plus_btn, plusIntent);

        PendingIntent saveIntent = createPendingIntent(context, "com.quanoria.feedmonitor.LARGE_WIDGET_SUCK_SAVE", baseReq + 9343);
        views.setOnClickPendingIntent(R.id.item_4_save, saveIntent);
        boolean suckSaving = LargeRecordWidgetPrefsHelper.isSuckSaveSaving(context);
        if (suckSaving) {
            views.setInt(R.id.item_4_save_text, "setBackgroundResource", R.drawable.widget_suck_save_saving_btn_bg);
        } else {
            views.setInt(R.id.item_4_save_text, "setBackgroundResource", R.drawable.widget_suck_save_btn_bg);
        }
    }

    /**
     * 绑定指定记录项的副标题。
     *
     * <p>睡眠项以 {@link WidgetDataManager#getSleepSubtitleAnchorTimeMs()} 为时间锚点，
     * 其余记录项取 {@link WidgetDataManager#getRecordTime(String)}；空态文案为“暂无记录”。
     */
    private static void bindSubtitle(Context context, RemoteViews views, WidgetDataManager dataManager, int index, String key) {
        // The index chooses which row's subtitle views receive the anchor; it must be 0 to 4 to
        // map to real views.
        int emptyId = getSubtitleEmptyId(index);
        long anchor = "sleep".equals(key)
                ? dataManager.getSleepSubtitleAnchorTimeMs()
                : dataManager.getRecordTime(key);
        WidgetChronometer.bindSubtitle(views, getSubtitleChronoId(index), emptyId, anchor, "暂无记录");
    }

    /**
     * 获取各记录项副标题空态文本控件资源 ID。
     */
    private static int getSubtitleEmptyId(int index) {
        // Indexes outside 0 to 4 return 0, which no generated resource ID uses.
        switch (index) {
            case 0:
                return R.id.item_0_subtitle_empty;
            case 1:
                return R.id.item_1_subtitle_empty;
            case 2:
                return R.id.item_2_subtitle_empty;
            case 3:
                return R.id.item_3_subtitle_empty;
            case 4:
                return R.id.item_4_subtitle_empty;
            default:
                return 0;
        }
    }

    /**
     * 获取各记录项副标题计时控件资源 ID。
     */
    private static int getSubtitleChronoId(int index) {
        // Same index-to-row mapping as getSubtitleEmptyId, with 0 returned for indexes outside 0
        // to 4.
        switch (index) {
            case 0:
                return R.id.item_0_subtitle_chrono;
            case 1:
                return R.id.item_1_subtitle_chrono;
            case 2:
                return R.id.item_2_subtitle_chrono;
            case 3:
                return R.id.item_3_subtitle_chrono;
            case 4:
                return R.id.item_4_subtitle_chrono;
            default:
                return 0;
        }
    }

}
