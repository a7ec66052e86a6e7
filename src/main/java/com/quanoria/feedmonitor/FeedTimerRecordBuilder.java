/*
 * Builds the JSON body of one finished single-side feed record from a draft snapshot. Start, order
 * and record time all come from recordOrderWallMs, and the end is derived from the duration.
 */
package com.quanoria.feedmonitor;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class FeedTimerRecordBuilder {
    private FeedTimerRecordBuilder() {
    }

    @NonNull
    public static JSONObject buildCreateRecord(int babyId,
                                               String cooperateId,
                                               @NonNull FeedTimerDraft draft,
                                               int finalSide,
                                               int durationSec) throws Exception {
        // A negative duration is clamped to 0 so the end time is never before the start.
        if (durationSec < 0) {
            durationSec = 0;
        }
        long start = draft.recordOrderWallMs;
        // Long arithmetic avoids int overflow, e.g. start 1,000,000 ms and 330 s give end
        // 1,330,000 ms.
        long end = start + durationSec * 1000L;
        JSONObject record = new JSONObject();
        record.put("bb_baby_id", babyId);
        record.put("cooperate_id", cooperateId == null ? "" : cooperateId);
        record.put("action", "dm");
        record.put("recordType", 1);
        // A null or empty refer id is replaced with a freshly generated one so the field is never
        // empty of a value.
        record.put("refer_id", draft.referId != null && !draft.referId.isEmpty() ? draft.referId : FeedTimerUuidGen.genUuid());
        record.put("notify_enable", draft.notifyEnable);
        record.put("notify_interval", draft.notifyInterval);
        record.put("description", "");
        record.put("feedSide", finalSide);
        record.put("startTime", start);
        record.put("endTime", end);
        record.put("timing", 0);
        record.put("timing_start", draft.timingStartWallMs);
        // Side 0 gives "le" and any other side gives "rt". The duration goes into amountA only for
        // side 0 and amountB only for side 1.
        record.put("type", finalSide == 0 ? "le" : "rt");
        record.put("amount", durationSec);
        record.put("amountA", finalSide == 0 ? durationSec : 0);
        record.put("amountB", finalSide == 1 ? durationSec : 0);
        record.put("orderTime", start);
        record.put("time", start);
        record.put("feed_end", true);
        return record;
    }
}
