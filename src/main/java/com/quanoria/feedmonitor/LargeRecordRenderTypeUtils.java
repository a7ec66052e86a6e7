/*
 * Checks and fills in the two render types the medium quick-record widget shows, reading them from
 * a JSON string array. Wherever an entry is missing or unknown, it falls back to "feed" for the
 * first slot and "bottle" for the second.
 */
package com.quanoria.feedmonitor;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 大号记录 Widget / 中号快捷记录 renderType 相关辅助。 */
public final class LargeRecordRenderTypeUtils {
    private static final Gson GSON = new Gson();

    private static final List<String> DEFAULT_MEDIUM_PAIR =
            Arrays.asList("feed", "bottle");

    private LargeRecordRenderTypeUtils() {
    }

    public static boolean isKnownRenderType(String t) {
        if (t == null) {
            return false;
        }
        // Surrounding whitespace is ignored, so " sleep " counts as known and is trimmed on
        // output; matching stays case-sensitive.
        String k = t.trim();
        return "feed".equals(k)
                || "bottle".equals(k)
                || "diaper".equals(k)
                || "sleep".equals(k)
                || "suck".equals(k);
    }

    public static List<String> normalizeMediumRenderTypes(List<String> raw) {
        List<String> out = new ArrayList<>(2);
        String defaultFirst = DEFAULT_MEDIUM_PAIR.get(0);
        String defaultSecond = DEFAULT_MEDIUM_PAIR.get(1);
        if (raw == null || raw.isEmpty()) {
            out.add(defaultFirst);
            out.add(defaultSecond);
            return out;
        }
        // Only the first two entries matter and each slot is checked alone: ["sleep", "x", "suck"]
        // becomes ["sleep", "bottle"], and a duplicate pair like ["feed", "feed"] passes through.
        String rawFirst = raw.size() > 0 ? raw.get(0) : null;
        String rawSecond = raw.size() > 1 ? raw.get(1) : null;
        out.add(rawFirst != null && isKnownRenderType(rawFirst) ? rawFirst.trim() : defaultFirst);
        out.add(rawSecond != null && isKnownRenderType(rawSecond) ? rawSecond.trim() : defaultSecond);
        return out;
    }

    public static List<String> parseMediumQuickRecordTypesJson(String json) {
        if (json == null || json.isEmpty()) {
            return new ArrayList<>(DEFAULT_MEDIUM_PAIR);
        }
        try {
            Type t = new TypeToken<List<String>>() {}.getType();
            // A JSON null literal parses to null and then normalizes to the defaults; malformed
            // JSON is caught below with the same result.
            List<String> parsed = GSON.fromJson(json, t);
            return new ArrayList<>(normalizeMediumRenderTypes(parsed));
        } catch (JsonSyntaxException e) {
            return new ArrayList<>(DEFAULT_MEDIUM_PAIR);
        }
    }
}
