/*
 * Reads and writes all of the large widget's state in one private SharedPreferences file:
 * connection values stored as strings, pending record choices, last-record times, the feed and
 * sleep timer drafts, and per-record saving flags. Every write goes through commit(), so the value
 * is on disk before the call returns, and any component that rereads the keys afterwards sees it
 * without shared in-memory state. Each draft's keys are read and written together in one editor.
 * Missing keys fall back to 0, an empty string or -1 for the feed side, and the clear and reset
 * methods write those same values back.
 */
package com.quanoria.feedmonitor;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.List;

/**
 * 大组件使用的 SharedPreferences 文件（{@value #PREFS_NAME}）读写。
 */
public final class LargeRecordWidgetPrefsHelper {

    /**
     * Every key in this class lives in this one file, opened with MODE_PRIVATE by prefs().
     */
    private static final String PREFS_NAME = "feed_monitor_preferences";
    private static final Gson GSON = new Gson();

    private LargeRecordWidgetPrefsHelper() {
    }

    /**
     * Called again on each access instead of being cached here; Android keeps one instance per
     * file name, so repeated calls share the same in-memory map.
     */
    public static SharedPreferences prefs(@NonNull Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public static String getApiHost(@NonNull Context context) {
        // Returns an empty string when the key was never written; the token and cooperate id below
        // follow the same rule.
        return prefs(context).getString("widgetApiHost", "");
    }

    @NonNull
    public static String getToken(@NonNull Context context) {
        return prefs(context).getString("widgetToken", "");
    }

    /**
     * The id is stored as a string and parsed on every read. A missing key gives "0" and any
     * non-numeric text also yields 0, so "12" returns 12 while "abc" or " 12" returns 0.
     */
    public static int getBabyId(@NonNull Context context) {
        String babyId = prefs(context).getString("widgetBabyId", "0");
        try {
            return Integer.parseInt(babyId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @NonNull
    public static String getCooperateId(@NonNull Context context) {
        return prefs(context).getString("widgetCooperateId", "");
    }

    public static int getBottleType(@NonNull Context context) {
        return prefs(context).getInt("largeWidgetBottleType", 0);
    }

    public static void setBottleType(@NonNull Context context, int value) {
        // commit() writes synchronously and its boolean result is not checked; every setter below
        // follows the same pattern.
        prefs(context).edit().putInt("largeWidgetBottleType", value).commit();
    }

    public static int getBottleAmount(@NonNull Context context) {
        return prefs(context).getInt("largeWidgetBottleAmount", 0);
    }

    public static void setBottleAmount(@NonNull Context context, int value) {
        prefs(context).edit().putInt("largeWidgetBottleAmount", value).commit();
    }

    public static int getDiaperType(@NonNull Context context) {
        return prefs(context).getInt("largeWidgetDiaperType", 0);
    }

    public static void setDiaperType(@NonNull Context context, int value) {
        prefs(context).edit().putInt("largeWidgetDiaperType", value).commit();
    }

    public static int getSuckType(@NonNull Context context) {
        return prefs(context).getInt("largeWidgetSuckType", 0);
    }

    public static void setSuckType(@NonNull Context context, int value) {
        prefs(context).edit().putInt("largeWidgetSuckType", value).commit();
    }

    public static int getSuckAmount(@NonNull Context context) {
        return prefs(context).getInt("largeWidgetSuckAmount", 0);
    }

    public static void setSuckAmount(@NonNull Context context, int value) {
        prefs(context).edit().putInt("largeWidgetSuckAmount", value).commit();
    }

    /**
     * Reads the current amount, adds the delta, clamps to 0..600, stores the result and returns
     * it. For example, 580 plus 30 gives 610, which is clamped to 600, and 10 minus 30 gives -20,
     * which is clamped to 0. The read and the write are separate steps with no lock.
     */
    public static int adjustBottleAmount(@NonNull Context context, int deltaMl) {
        int cur = getBottleAmount(context);
        int next = Math.max(LargeRecordWidgetContract.AMOUNT_MIN, Math.min(LargeRecordWidgetContract.AMOUNT_MAX, cur + deltaMl));
        setBottleAmount(context, next);
        return next;
    }

    /**
     * Same read, clamp to 0..600, then write as adjustBottleAmount, applied to the suck amount
     * key.
     */
    public static int adjustSuckAmount(@NonNull Context context, int deltaMl) {
        int cur = getSuckAmount(context);
        int next = Math.max(LargeRecordWidgetContract.AMOUNT_MIN, Math.min(LargeRecordWidgetContract.AMOUNT_MAX, cur + deltaMl));
        setSuckAmount(context, next);
        return next;
    }

    /**
     * Each last-time getter returns 0L when that time was never stored; nothing in this class
     * writes these keys.
     */
    public static long getLastFeedTime(@NonNull Context context) {
        return prefs(context).getLong("largeWidgetLastFeedTime", 0L);
    }

    public static long getLastBottleTime(@NonNull Context context) {
        return prefs(context).getLong("largeWidgetLastBottleTime", 0L);
    }

    public static long getLastDiaperTime(@NonNull Context context) {
        return prefs(context).getLong("largeWidgetLastDiaperTime", 0L);
    }

    public static long getLastSleepTime(@NonNull Context context) {
        return prefs(context).getLong("largeWidgetLastSleepTime", 0L);
    }

    public static long getLastSuckTime(@NonNull Context context) {
        return prefs(context).getLong("largeWidgetLastSuckTime", 0L);
    }

    /**
     * Clears both bottle type and amount in a single commit, so no reader sees one cleared without
     * the other.
     */
    public static void resetBottle(@NonNull Context context) {
        prefs(context).edit()
                .putInt("largeWidgetBottleType", 0)
                .putInt("largeWidgetBottleAmount", 0)
                .commit();
    }

    /**
     * Resets only the diaper type, which is the only diaper value stored here.
     */
    public static void resetDiaper(@NonNull Context context) {
        prefs(context).edit().putInt("largeWidgetDiaperType", 0).commit();
    }

    /**
     * Resets only the suck amount; the suck type key keeps its current value.
     */
    public static void resetSuck(@NonNull Context context) {
        prefs(context).edit().putInt("largeWidgetSuckAmount", 0).commit();
    }

    /**
     * Builds a new draft on every call. The defaults (-1 side, 0 times and amounts, empty referId)
     * match what clearFeedDraft writes, so a cleared draft and a never-written draft read back the
     * same.
     */
    @NonNull
    public static FeedTimerDraft readFeedDraft(@NonNull Context context) {
        FeedTimerDraft d = new FeedTimerDraft();
        SharedPreferences p = prefs(context);
        // -1 marks no active side; the provider treats any value of 0 or more as a running feed
        // timer.
        d.activeSide = p.getInt("largeWidgetFeedActiveSide", -1);
        d.segmentWallStartMs = p.getLong("largeWidgetFeedSegmentMs", 0L);
        d.recordOrderWallMs = p.getLong("largeWidgetFeedOrderMs", 0L);
        d.referId = p.getString("largeWidgetFeedReferId", "");
        d.amountASec = p.getInt("largeWidgetFeedAmountASec", 0);
        d.amountBSec = p.getInt("largeWidgetFeedAmountBSec", 0);
        d.timingStartWallMs = p.getLong("largeWidgetFeedTimingStartMs", 0L);
        return d;
    }

    /**
     * Writes all seven feed keys in one editor and commit. A null referId is stored as an empty
     * string, so readFeedDraft never returns null for it.
     */
    public static void writeFeedDraft(@NonNull Context context, @NonNull FeedTimerDraft d) {
        prefs(context).edit()
                .putInt("largeWidgetFeedActiveSide", d.activeSide)
                .putLong("largeWidgetFeedSegmentMs", d.segmentWallStartMs)
                .putLong("largeWidgetFeedOrderMs", d.recordOrderWallMs)
                .putString("largeWidgetFeedReferId", d.referId != null ? d.referId : "")
                .putInt("largeWidgetFeedAmountASec", d.amountASec)
                .putInt("largeWidgetFeedAmountBSec", d.amountBSec)
                .putLong("largeWidgetFeedTimingStartMs", d.timingStartWallMs)
                .commit();
    }

    /**
     * Restores every feed key to the same defaults that readFeedDraft uses.
     */
    public static void clearFeedDraft(@NonNull Context context) {
        prefs(context).edit()
                .putInt("largeWidgetFeedActiveSide", -1)
                .putLong("largeWidgetFeedSegmentMs", 0L)
                .putLong("largeWidgetFeedOrderMs", 0L)
                .putString("largeWidgetFeedReferId", "")
                .putInt("largeWidgetFeedAmountASec", 0)
                .putInt("largeWidgetFeedAmountBSec", 0)
                .putLong("largeWidgetFeedTimingStartMs", 0L)
                .commit();
    }

    /**
     * Builds a new sleep draft on every call. A timing value of 0 is the default, and the provider
     * treats only a value of 1 as a running sleep timer.
     */
    @NonNull
    public static SleepTimerDraft readSleepDraft(@NonNull Context context) {
        SleepTimerDraft d = new SleepTimerDraft();
        SharedPreferences p = prefs(context);
        d.timing = p.getInt("largeWidgetSleepTiming", 0);
        d.startWallMs = p.getLong("largeWidgetSleepStartMs", 0L);
        d.segmentWallStartMs = p.getLong("largeWidgetSleepSegmentMs", 0L);
        d.endWallMs = p.getLong("largeWidgetSleepEndMs", 0L);
        d.referId = p.getString("largeWidgetSleepReferId", "");
        d.recordId = p.getInt("largeWidgetSleepRecordId", 0);
        return d;
    }

    /**
     * Writes all six sleep keys in one commit, storing a null referId as an empty string.
     */
    public static void writeSleepDraft(@NonNull Context context, @NonNull SleepTimerDraft d) {
        prefs(context).edit()
                .putInt("largeWidgetSleepTiming", d.timing)
                .putLong("largeWidgetSleepStartMs", d.startWallMs)
                .putLong("largeWidgetSleepSegmentMs", d.segmentWallStartMs)
                .putLong("largeWidgetSleepEndMs", d.endWallMs)
                .putString("largeWidgetSleepReferId", d.referId != null ? d.referId : "")
                .putInt("largeWidgetSleepRecordId", d.recordId)
                .commit();
    }

    /**
     * Resets every sleep key to the defaults used by readSleepDraft.
     */
    public static void clearSleepDraft(@NonNull Context context) {
        prefs(context).edit()
                .putInt("largeWidgetSleepTiming", 0)
                .putLong("largeWidgetSleepStartMs", 0L)
                .putLong("largeWidgetSleepSegmentMs", 0L)
                .putLong("largeWidgetSleepEndMs", 0L)
                .putString("largeWidgetSleepReferId", "")
                .putInt("largeWidgetSleepRecordId", 0)
                .commit();
    }

    /** 开始睡眠是否尚待同步。 */
    public static boolean isSleepStartPendingSync(@NonNull Context context) {
        return prefs(context).getBoolean("largeWidgetSleepStartPendingSync", false);
    }

    /**
     * The flag is stored on disk, so it stays set across process restarts until it is written back
     * as false.
     */
    public static void setSleepStartPendingSync(@NonNull Context context, boolean pending) {
        prefs(context).edit().putBoolean("largeWidgetSleepStartPendingSync", pending).commit();
    }

    /** 保存进行中标记。 */
    public static boolean isFeedSaveSaving(@NonNull Context context) {
        return prefs(context).getBoolean("largeWidgetSaveFeedSaving", false);
    }

    /**
     * Each record kind has its own saving flag, so one kind's flag never blocks another. Like
     * every value here, a flag left true stays true until it is set to false.
     */
    public static void setFeedSaveSaving(@NonNull Context context, boolean saving) {
        prefs(context).edit().putBoolean("largeWidgetSaveFeedSaving", saving).commit();
    }

    public static boolean isBottleSaveSaving(@NonNull Context context) {
        return prefs(context).getBoolean("largeWidgetSaveBottleSaving", false);
    }

    public static void setBottleSaveSaving(@NonNull Context context, boolean saving) {
        prefs(context).edit().putBoolean("largeWidgetSaveBottleSaving", saving).commit();
    }

    public static boolean isDiaperSaveSaving(@NonNull Context context) {
        return prefs(context).getBoolean("largeWidgetSaveDiaperSaving", false);
    }

    public static void setDiaperSaveSaving(@NonNull Context context, boolean saving) {
        prefs(context).edit().putBoolean("largeWidgetSaveDiaperSaving", saving).commit();
    }

    public static boolean isSleepSaveSaving(@NonNull Context context) {
        return prefs(context).getBoolean("largeWidgetSaveSleepSaving", false);
    }

    public static void setSleepSaveSaving(@NonNull Context context, boolean saving) {
        prefs(context).edit().putBoolean("largeWidgetSaveSleepSaving", saving).commit();
    }

    public static boolean isSuckSaveSaving(@NonNull Context context) {
        return prefs(context).getBoolean("largeWidgetSaveSuckSaving", false);
    }

    public static void setSuckSaveSaving(@NonNull Context context, boolean saving) {
        prefs(context).edit().putBoolean("largeWidgetSaveSuckSaving", saving).commit();
    }

    @NonNull
    public static List<String> readMediumQuickRecordTypes(@NonNull Context context) {
        // Passes null when the key is absent, so the parser receives null rather than an empty
        // string for a list that was never written.
        return LargeRecordRenderTypeUtils.parseMediumQuickRecordTypesJson(
                prefs(context).getString("mediumQuickRecordRenderTypes", null));
    }
}
