/*
 * Checks the static builders that turn a timer draft or start and end times into backend record
 * JSON. Feed records put the duration on the stopped side and clamp negative durations. Sleep
 * records come as a start and end pair sharing one refer_id, with the end and the duration
 * clamped.
 */
package com.quanoria.feedmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The record rules the timer widgets post by: sides, clamped durations and the shared refer_id. */
@RunWith(RobolectricTestRunner.class)
public class TimerRecordBuildersTest {
    @Test
    public void feedRecordPutsDurationOnStoppedSideAndClampsNegative() throws Exception {
        FeedTimerDraft d = new FeedTimerDraft();
        d.recordOrderWallMs = 1_000_000L;
        d.referId = "r";
        // Side 1 is the right side. A 330 s duration lands in amountB and gives endTime 1,000,000
        // + 330 × 1,000 = 1,330,000 ms. A null cooperate id becomes an empty string.
        JSONObject right = FeedTimerRecordBuilder.buildCreateRecord(7, null, d, 1, 330);
        assertEquals("rt", right.getString("type"));
        assertEquals(0, right.getInt("amountA"));
        assertEquals(330, right.getInt("amountB"));
        assertEquals(1_330_000L, right.getLong("endTime"));
        assertEquals("", right.getString("cooperate_id"));

        d.referId = null;
        // Side 0 is the left side. A duration of -5 s is clamped to 0, so endTime equals the start
        // time. A null referId makes the builder generate a non-empty one.
        JSONObject left = FeedTimerRecordBuilder.buildCreateRecord(7, "c", d, 0, -5);
        assertEquals("le", left.getString("type"));
        assertEquals(0, left.getInt("amount"));
        assertEquals(1_000_000L, left.getLong("endTime"));
        assertFalse(left.getString("refer_id").isEmpty());
    }

    @Test
    public void sleepPairsShareOneReferIdAndClampEndAndDuration() throws Exception {
        // The end time 3,000 is before the start time 5,000, so the end is clamped to the start in
        // both records. The empty referId is replaced by a generated one shared by the pair.
        JSONArray create = SleepTimerRecordBuilder.buildCreatePair(7, null, 5_000L, 3_000L, "");
        JSONObject st = create.getJSONObject(0);
        JSONObject ed = create.getJSONObject(1);
        assertEquals("st", st.getString("type"));
        assertEquals("ed", ed.getString("type"));
        assertFalse(st.getString("refer_id").isEmpty());
        assertEquals(st.getString("refer_id"), ed.getString("refer_id"));
        assertEquals(5_000L, st.getLong("endTime"));
        assertEquals(5_000L, ed.getLong("time"));

        // Only the first record of an update pair carries the existing id 42. The end record's
        // orderTime is the end time.
        JSONArray update = SleepTimerRecordBuilder.buildUpdatePair(7, "c", 1_000L, 61_000L, "r", 42);
        assertEquals(42, update.getJSONObject(0).getInt("id"));
        assertFalse(update.getJSONObject(1).has("id"));
        assertEquals("r", update.getJSONObject(1).getString("refer_id"));
        assertEquals(61_000L, update.getJSONObject(1).getLong("orderTime"));

        JSONObject start = SleepTimerRecordBuilder.buildStartRecord(7, "c", 1_000L, "r");
        // A start record is marked as running with timing 1 and no end time yet.
        assertEquals(1, start.getInt("timing"));
        assertEquals(0L, start.getLong("endTime"));

        // A 500 ms span counts as 1 second and 65,500 ms as 65, so positive spans are floored but
        // raised to at least 1. An end before the start gives 0.
        assertEquals(1, SleepTimerRecordBuilder.sleepDurationSeconds(1_000L, 1_500L));
        assertEquals(65, SleepTimerRecordBuilder.sleepDurationSeconds(10_000L, 75_500L));
        assertEquals(0, SleepTimerRecordBuilder.sleepDurationSeconds(1_000L, 400L));
    }
}
