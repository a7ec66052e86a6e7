/*
 * Persists the sleep timer's draft and two pending-sync flags in one private SharedPreferences
 * file, so the widget, its receiver and the app all read the same state. The draft is stored as
 * one Gson JSON string. readDraft and copyDraft never return null: they fall back to
 * SleepTimerDraft.empty() on a blank value, a null parse result or malformed JSON. Every write
 * uses commit(), which saves before returning, so a read or widget render right after a write sees
 * the new value.
 */
package com.quanoria.feedmonitor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/** Draft timer state in shared prefs. */
public final class SleepTimerPrefsHelper {

    /**
     * One Gson instance, reused for reads, writes and the copy round-trip.
     */
    private static final Gson GSON = new Gson();

    private SleepTimerPrefsHelper() {
    }

    public static SharedPreferences prefs(Context context) {
        // Every accessor opens this same file name, so all keys from SleepTimerWidgetContract live
        // together.
        return context.getSharedPreferences("feed_monitor_preferences", Context.MODE_PRIVATE);
    }

    public static SleepTimerDraft readDraft(Context context) {
        String json = prefs(context).getString(SleepTimerWidgetContract.KEY_SLEEP_TIMER_DRAFT_JSON, "");
        if (json == null || json.isEmpty()) {
            return SleepTimerDraft.empty();
        }
        try {
            SleepTimerDraft d = GSON.fromJson(json, SleepTimerDraft.class);
            return d != null ? d : SleepTimerDraft.empty();
        } catch (JsonSyntaxException e) {
            return SleepTimerDraft.empty();
        }
    }

    public static void writeDraft(Context context, SleepTimerDraft draft) {
        prefs(context).edit()
                .putString(SleepTimerWidgetContract.KEY_SLEEP_TIMER_DRAFT_JSON, GSON.toJson(draft))
                .commit();
    }

    /**
     * Writes an empty string instead of removing the key, and readDraft maps that to an empty
     * draft.
     */
    public static void clearDraft(Context context) {
        prefs(context).edit()
                .putString(SleepTimerWidgetContract.KEY_SLEEP_TIMER_DRAFT_JSON, "")
                .commit();
    }

    /** Independent copy via a JSON round-trip. */
    public static SleepTimerDraft copyDraft(SleepTimerDraft draft) {
        if (draft == null) {
            return SleepTimerDraft.empty();
        }
        try {
            // Serialising and then parsing builds a new object graph, so edits to the copy cannot
            // reach the caller's draft. Any exception gives an empty draft.
            SleepTimerDraft c = GSON.fromJson(GSON.toJson(draft), SleepTimerDraft.class);
            return c != null ? c : SleepTimerDraft.empty();
        } catch (Exception e) {
            return SleepTimerDraft.empty();
        }
    }

    public static boolean isSleepStartPendingSync(Context context) {
        return prefs(context).getBoolean(SleepTimerWidgetContract.KEY_SLEEP_START_PENDING_SYNC, false);
    }

    public static void setSleepStartPendingSync(Context context, boolean v) {
        prefs(context).edit()
                .putBoolean(SleepTimerWidgetContract.KEY_SLEEP_START_PENDING_SYNC, v)
                .commit();
    }

    public static boolean isSleepStopPendingSync(Context context) {
        return prefs(context).getBoolean(SleepTimerWidgetContract.KEY_SLEEP_STOP_PENDING_SYNC, false);
    }

    public static void setSleepStopPendingSync(Context context, boolean v) {
        prefs(context).edit()
                .putBoolean(SleepTimerWidgetContract.KEY_SLEEP_STOP_PENDING_SYNC, v)
                .commit();
    }
}
