/*
 * Static accessors over one private preferences file holding the feed draft as Gson JSON, widget
 * flags, widget credentials and a saved-until timestamp. Draft and flag writes use commit, so the
 * value is on disk before the caller continues, as the receiver's lock-protected steps expect.
 * Credential clearing and saved-until use apply. Readers fall back to defaults instead of
 * throwing, so a missing or damaged value reads as an idle draft, false, 0 or an empty string.
 */
package com.quanoria.feedmonitor;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public final class FeedTimerPrefsHelper {
    private static final Gson GSON = new Gson();

    private FeedTimerPrefsHelper() {
    }

    @NonNull
    public static SharedPreferences prefs(@NonNull Context context) {
        return context.getSharedPreferences(FeedTimerWidgetContract.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public static FeedTimerDraft readDraft(@NonNull Context context) {
        SharedPreferences p = prefs(context);
        String json = p.getString(FeedTimerWidgetContract.KEY_FEED_TIMER_DRAFT_JSON, "");
        if (json == null || json.isEmpty()) {
            return FeedTimerDraft.empty();
        }
        try {
            FeedTimerDraft d = GSON.fromJson(json, FeedTimerDraft.class);
            return d != null ? d : FeedTimerDraft.empty();
        } catch (JsonSyntaxException e) {
            return FeedTimerDraft.empty();
        }
    }

    public static void writeDraft(@NonNull Context context, @NonNull FeedTimerDraft draft) {
        // commit writes synchronously, so a draft read made right after this returns sees the new
        // value.
        prefs(context).edit().putString(FeedTimerWidgetContract.KEY_FEED_TIMER_DRAFT_JSON, GSON.toJson(draft)).commit();
    }

    public static void clearDraft(@NonNull Context context) {
        // Stores an empty string rather than removing the key; readDraft treats both the same.
        prefs(context).edit().putString(FeedTimerWidgetContract.KEY_FEED_TIMER_DRAFT_JSON, "").commit();
    }

    /**
     * Passing false removes the key, which then reads as false through the getter's default.
     */
    public static void setFeedPlainTextDurationForced(@NonNull Context context, boolean forced) {
        SharedPreferences.Editor e = prefs(context).edit();
        if (forced) {
            e.putBoolean(FeedTimerWidgetContract.KEY_FEED_TIMER_PLAIN_TEXT_DURATION, true);
        } else {
            e.remove(FeedTimerWidgetContract.KEY_FEED_TIMER_PLAIN_TEXT_DURATION);
        }
        e.commit();
    }

    public static boolean isFeedPlainTextDurationForced(@NonNull Context context) {
        return prefs(context).getBoolean(FeedTimerWidgetContract.KEY_FEED_TIMER_PLAIN_TEXT_DURATION, false);
    }

    public static void setSleepPlainTextDurationForced(@NonNull Context context, boolean forced) {
        SharedPreferences.Editor e = prefs(context).edit();
        if (forced) {
            e.putBoolean(FeedTimerWidgetContract.KEY_SLEEP_TIMER_PLAIN_TEXT_DURATION, true);
        } else {
            e.remove(FeedTimerWidgetContract.KEY_SLEEP_TIMER_PLAIN_TEXT_DURATION);
        }
        e.commit();
    }

    public static boolean isSleepPlainTextDurationForced(@NonNull Context context) {
        return prefs(context).getBoolean(FeedTimerWidgetContract.KEY_SLEEP_TIMER_PLAIN_TEXT_DURATION, false);
    }

    /**
     * True only while a stop is being submitted; the receiver checks it before accepting any tap.
     */
    public static boolean isFeedStopPendingSync(@NonNull Context context) {
        return prefs(context).getBoolean(FeedTimerWidgetContract.KEY_FEED_STOP_PENDING_SYNC, false);
    }

    public static void setFeedStopPendingSync(@NonNull Context context, boolean pending) {
        prefs(context).edit().putBoolean(FeedTimerWidgetContract.KEY_FEED_STOP_PENDING_SYNC, pending).commit();
    }

    /**
     * Clears the feed and sleep plain-text flags in one commit.
     */
    public static void clearPlainTextDurationFlags(@NonNull Context context) {
        prefs(context).edit()
                .remove(FeedTimerWidgetContract.KEY_FEED_TIMER_PLAIN_TEXT_DURATION)
                .remove(FeedTimerWidgetContract.KEY_SLEEP_TIMER_PLAIN_TEXT_DURATION)
                .commit();
    }

    @NonNull
    public static FeedTimerDraft copyDraft(@Nullable FeedTimerDraft d) {
        if (d == null) {
            return FeedTimerDraft.empty();
        }
        try {
            FeedTimerDraft copy = GSON.fromJson(GSON.toJson(d), FeedTimerDraft.class);
            return copy != null ? copy : FeedTimerDraft.empty();
        } catch (Exception e) {
            return FeedTimerDraft.empty();
        }
    }

    @NonNull
    public static String getApiHost(@NonNull Context context) {
        return prefs(context).getString(FeedTimerWidgetContract.KEY_WIDGET_API_HOST, "");
    }

    @NonNull
    public static String getToken(@NonNull Context context) {
        return prefs(context).getString(FeedTimerWidgetContract.KEY_WIDGET_TOKEN, "");
    }

    /**
     * The baby id is stored as a string. Missing or non-numeric values give 0, which the receiver
     * treats as not signed in.
     */
    public static int getBabyId(@NonNull Context context) {
        String s = prefs(context).getString(FeedTimerWidgetContract.KEY_WIDGET_BABY_ID, "0");
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @NonNull
    public static String getCooperateId(@NonNull Context context) {
        return prefs(context).getString(FeedTimerWidgetContract.KEY_WIDGET_COOPERATE_ID, "");
    }

    /**
     * Resets the credentials to exactly the defaults the getters use: empty token, baby id "0" and
     * empty cooperate id. apply updates the in-memory values immediately but writes to disk
     * asynchronously.
     */
    public static void clearWidgetSessionCredentials(@NonNull Context context) {
        prefs(context).edit()
                .putString(FeedTimerWidgetContract.KEY_WIDGET_TOKEN, "")
                .putString(FeedTimerWidgetContract.KEY_WIDGET_BABY_ID, "0")
                .putString(FeedTimerWidgetContract.KEY_WIDGET_COOPERATE_ID, "")
                .apply();
    }

    /**
     * Absolute wall-clock time in ms; the submit path sets it 2500 ms after a successful record.
     */
    public static void setSavedUntilMs(@NonNull Context context, long untilMs) {
        prefs(context).edit().putLong(FeedTimerWidgetContract.KEY_FEED_TIMER_SAVED_UNTIL_MS, untilMs).apply();
    }

    public static long getSavedUntilMs(@NonNull Context context) {
        return prefs(context).getLong(FeedTimerWidgetContract.KEY_FEED_TIMER_SAVED_UNTIL_MS, 0L);
    }
}
