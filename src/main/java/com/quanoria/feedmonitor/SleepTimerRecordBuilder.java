/*
 * Builds the JSON records for a sleep session. A finished session is a start ("st") and an end
 * ("ed") object that share one refer_id; a running session is a lone start record. Every builder
 * substitutes an empty cooperate_id for null and mints a fresh UUID from FeedTimerUuidGen when no
 * refer_id is given, and the pair builders also clamp an end that falls before the start. The pair
 * builders mark both records with timing 0, while buildStartRecord uses timing 1 with endTime 0.
 * sleepDurationSeconds derives a whole-second length from the same two timestamps.
 */
package com.quanoria.feedmonitor;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sleep st/ed record JSON; recordType 4. */
public final class SleepTimerRecordBuilder {

    private SleepTimerRecordBuilder() {
    }

    /**
     * Rounds down to whole seconds but never reports a positive interval as 0. For example, start
     * 1000 and end 1500 give diff 500 and sec 0, so the result is 1. An end of 400 is clamped to
     * 1000, giving diff 0 and result 0.
     */
    public static int sleepDurationSeconds(long startMs, long endMs) {
        long end = endMs < startMs ? startMs : endMs;
        long diff = end - startMs;
        if (diff <= 0) {
            return 0;
        }
        int sec = (int) (diff / 1000L);
        return sec > 0 ? sec : 1;
    }

    public static JSONArray buildCreatePair(
            int babyId,
            String cooperateIdNullable,
            long startMs,
            long endMs,
            String referIdForPair
    ) throws Exception {
        // Clamps a reversed range so endTime is never earlier than startTime. For example, start
        // 5000 with end 3000 stores end 5000 in both records.
        long end = endMs < startMs ? startMs : endMs;
        // Both records take this one refer_id, which ties the st and ed halves together. A null or
        // empty argument gets a new UUID.
        String referId = referIdForPair != null && !referIdForPair.isEmpty()
                ? referIdForPair
                : FeedTimerUuidGen.genUuid();
        String coop = cooperateIdNullable != null ? cooperateIdNullable : "";
        JSONObject s = new JSONObject();
        s.put("bb_baby_id", babyId);
        s.put("cooperate_id", coop);
        s.put("action", "sl");
        s.put("recordType", 4);
        s.put("refer_id", referId);
        s.put("startTime", startMs);
        s.put("endTime", end);
        s.put("timing", 0);
        // The start record's time and orderTime are the start instant; the end record below uses
        // the clamped end for both.
        s.put("time", startMs);
        s.put("orderTime", startMs);
        s.put("type", "st");
        s.put("description", "");
        JSONObject e = new JSONObject();
        e.put("bb_baby_id", babyId);
        e.put("cooperate_id", coop);
        e.put("action", "sl");
        e.put("recordType", 4);
        e.put("refer_id", referId);
        e.put("startTime", startMs);
        e.put("endTime", end);
        e.put("timing", 0);
        e.put("time", end);
        e.put("orderTime", end);
        e.put("type", "ed");
        e.put("description", "");
        JSONArray arr = new JSONArray();
        arr.put(s);
        arr.put(e);
        return arr;
    }

    public static JSONArray buildUpdatePair(
            int babyId,
            String cooperateIdNullable,
            long startMs,
            long endMs,
            String referIdUpdatePair,
            int recordId
    ) throws Exception {
        long end = endMs < startMs ? startMs : endMs;
        String referId = referIdUpdatePair != null && !referIdUpdatePair.isEmpty()
                ? referIdUpdatePair
                : FeedTimerUuidGen.genUuid();
        String coop = cooperateIdNullable != null ? cooperateIdNullable : "";
        JSONObject s = new JSONObject();
        // Only the start record carries the existing record's id. The end object is built exactly
        // as in buildCreatePair.
        s.put("id", recordId);
        s.put("bb_baby_id", babyId);
        s.put("cooperate_id", coop);
        s.put("action", "sl");
        s.put("recordType", 4);
        s.put("refer_id", referId);
        s.put("startTime", startMs);
        s.put("endTime", end);
        s.put("timing", 0);
        s.put("time", startMs);
        s.put("orderTime", startMs);
        s.put("type", "st");
        s.put("description", "");
        JSONObject e = new JSONObject();
        e.put("bb_baby_id", babyId);
        e.put("cooperate_id", coop);
        e.put("action", "sl");
        e.put("recordType", 4);
        e.put("refer_id", referId);
        e.put("startTime", startMs);
        e.put("endTime", end);
        e.put("timing", 0);
        e.put("time", end);
        e.put("orderTime", end);
        e.put("type", "ed");
        e.put("description", "");
        JSONArray arr = new JSONArray();
        arr.put(s);
        arr.put(e);
        return arr;
    }

    public static JSONObject buildStartRecord(
            int babyId,
            String cooperateIdNullable,
            long startMs,
            String referIdForStart
    ) throws Exception {
        String referId = referIdForStart != null && !referIdForStart.isEmpty()
                ? referIdForStart
                : FeedTimerUuidGen.genUuid();
        String coop = cooperateIdNullable != null ? cooperateIdNullable : "";
        JSONObject s = new JSONObject();
        s.put("bb_baby_id", babyId);
        s.put("cooperate_id", coop);
        s.put("action", "sl");
        s.put("recordType", 4);
        s.put("refer_id", referId);
        s.put("startTime", startMs);
        // endTime 0 together with timing 1 describes a session that has no end yet, unlike the
        // pair builders' timing 0.
        s.put("endTime", 0);
        s.put("timing", 1);
        s.put("time", startMs);
        s.put("orderTime", startMs);
        s.put("type", "st");
        s.put("description", "");
        return s;
    }
}
