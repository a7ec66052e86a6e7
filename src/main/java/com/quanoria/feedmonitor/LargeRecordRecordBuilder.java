/*
 * Turns widget-side values into the upload body that LargeRecordApiClient.postBatchCreateOneRecord
 * posts. Every builder returns a root holding babyId, a "create" array of one or two entries, and
 * empty "update" and "deleteIds" arrays. The feed and sleep builders read their times from a draft
 * object and tie their entries together with one refer_id, taken from the draft or freshly
 * generated. The bottle, diaper and suck builders stamp their entry with the current clock
 * instead. Each builder catches any exception, a null draft included, and then returns an empty
 * JSONObject with no keys at all.
 */
package com.quanoria.feedmonitor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 构建各种上传格式的记录 JSON。
 * 对应类型：喂奶(dm)、喝奶(bt)、换尿布(tl)、睡眠(sl: st+ed)、吸奶(suck)
 */
public final class LargeRecordRecordBuilder {

    private LargeRecordRecordBuilder() {}

    /**
     * 喂奶上传格式：
     * {
     *   "babyId": {babyId},
     *   "create": [
     *     {"bb_baby_id":{babyId},"cooperate_id":"{cooperateId}","recordType":1,"feedSide":0,"type":"le","startTime":{ts},"endTime":{ts},"timing":0,"timing_start":{ts},"amount":{secA},"amountA":{secA},"amountB":0,"feed_end":true,"refer_id":"{uuid}","notify_enable":{bool},"notify_interval":{n},"action":"dm","orderTime":{ts},"time":{ts}},
     *     {"bb_baby_id":{babyId},"cooperate_id":"{cooperateId}","recordType":1,"feedSide":1,"type":"rt","startTime":{ts},"endTime":{ts},"timing":0,"timing_start":{ts},"amount":{secB},"amountA":0,"amountB":{secB},"feed_end":true,"refer_id":"{uuid}","notify_enable":{bool},"notify_interval":{n},"action":"dm","orderTime":{ts},"time":{ts},"content":"reverse"}
     *   ],
     *   "update": [],
     *   "deleteIds": []
     * }
     */
    public static JSONObject buildFeedRecord(int babyId, String cooperateId, FeedTimerDraft draft) {
        try {
            int amountASec = draft.amountASec;
            int amountBSec = draft.amountBSec;

            // A null or empty draft referId gets a new UUID; either way both side entries below
            // carry this same refer_id, linking them as one feed.
            String referId = (draft.referId != null && !draft.referId.isEmpty())
                    ? draft.referId : FeedTimerUuidGen.genUuid();

            JSONObject root = new JSONObject();
            root.put("babyId", babyId);
            JSONArray createArr = new JSONArray();

            // A side with zero or negative seconds is skipped, so with both at 0 the root still
            // comes back but its "create" array is empty.
            if (amountASec > 0) {
                JSONObject seg1 = new JSONObject();
                seg1.put("bb_baby_id", babyId);
                seg1.put("cooperate_id", cooperateId);
                seg1.put("recordType", 1);
                seg1.put("feedSide", 0);
                seg1.put("type", "le");
                seg1.put("startTime", draft.recordOrderWallMs);
                // The 1000L literal makes the product long, so a large second count does not
                // overflow int; e.g. order time 1,000,000 ms and 90 s gives endTime 1,090,000.
                seg1.put("endTime", draft.recordOrderWallMs + amountASec * 1000L);
                seg1.put("timing", 0);
                // timing_start comes from the draft's timingStartWallMs, kept apart from the order
                // time that drives startTime and endTime.
                seg1.put("timing_start", draft.timingStartWallMs);
                seg1.put("amount", amountASec);
                seg1.put("amountA", amountASec);
                seg1.put("amountB", 0);
                seg1.put("feed_end", true);
                seg1.put("refer_id", referId);
                seg1.put("notify_enable", draft.notifyEnable);
                // Notify settings are copied unchanged onto each side entry, so both entries of
                // one feed carry the same values.
                seg1.put("notify_interval", draft.notifyInterval);
                seg1.put("action", "dm");
                seg1.put("orderTime", draft.recordOrderWallMs);
                seg1.put("time", draft.recordOrderWallMs);
                createArr.put(seg1);
            }
            if (amountBSec > 0) {
                JSONObject seg2 = new JSONObject();
                seg2.put("bb_baby_id", babyId);
                seg2.put("cooperate_id", cooperateId);
                seg2.put("recordType", 1);
                seg2.put("feedSide", 1);
                seg2.put("type", "rt");
                // The right side is laid end to end after the left: with order 1,000,000 ms, A =
                // 90 s and B = 60 s it runs from 1,090,000 to 1,150,000; with A = 0 it starts at
                // the order time itself.
                long seg2Start = (amountASec > 0)
                        ? draft.recordOrderWallMs + amountASec * 1000L
                        : draft.recordOrderWallMs;
                seg2.put("startTime", seg2Start);
                seg2.put("endTime", seg2Start + amountBSec * 1000L);
                seg2.put("timing", 0);
                seg2.put("timing_start", draft.timingStartWallMs);
                seg2.put("amount", amountBSec);
                seg2.put("amountA", 0);
                seg2.put("amountB", amountBSec);
                seg2.put("feed_end", true);
                seg2.put("refer_id", referId);
                seg2.put("notify_enable", draft.notifyEnable);
                seg2.put("notify_interval", draft.notifyInterval);
                seg2.put("action", "dm");
                // orderTime and time follow seg2Start rather than the draft's order time, so with
                // both sides present the right entry's timestamps come after the left entry's.
                seg2.put("orderTime", seg2Start);
                seg2.put("time", seg2Start);
                // Marking needs both sides present and then depends on activeSide: 1 marks both
                // entries "reverse" (here and in the block below), another non-zero value such as
                // -1 marks only the right entry, and 0 marks neither.
                if (amountASec > 0 && draft.activeSide != 0) {
                    seg2.put("content", "reverse");
                }
                createArr.put(seg2);
            }

            // fix seg1 content for reverse case
            if (amountASec > 0 && amountBSec > 0 && createArr.length() == 2) {
                // Index 0 holds the left entry because it was added first, and it is changed in
                // place inside the array.
                JSONObject firstSeg = (JSONObject) createArr.get(0);
                if (draft.activeSide == 1) {
                    firstSeg.put("content", "reverse");
                }
            }

            root.put("create", createArr);
            root.put("update", new JSONArray());
            root.put("deleteIds", new JSONArray());
            return root;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * 喝奶(瓶) 上传格式：
     * {
     *   "babyId": {babyId},
     *   "create": [
     *     {"bb_baby_id":{babyId},"cooperate_id":"{cooperateId}","recordType":2,"time":{ts},"orderTime":{ts},"amount":100,"moption":100,"action":"dm","type":"bt","description":""}
     *   ],
     *   "update": [],
     *   "deleteIds": []
     * }
     * recordType: bottleType 为 0 时 2，否则 3
     */
    public static JSONObject buildBottleRecord(int babyId, String cooperateId, int bottleType, int amount) {
        try {
            long nowMs = System.currentTimeMillis();
            // bottleType 0 gives recordType 2 and any other value, negatives included, gives 3;
            // e.g. bottleType 1 with amount 120 yields recordType 3, with amount and moption both
            // 120.
            int recordType = (bottleType == 0) ? 2 : 3;

            JSONObject order = new JSONObject();
            order.put("bb_baby_id", babyId);
            order.put("cooperate_id", cooperateId);
            order.put("recordType", recordType);
            // time and orderTime come from one clock read, so in this entry they always match.
            order.put("time", nowMs);
            order.put("orderTime", nowMs);
            order.put("amount", amount);
            order.put("moption", amount);
            order.put("action", "dm");
            order.put("type", "bt");
            order.put("description", "");

            JSONObject root = new JSONObject();
            root.put("babyId", babyId);
            JSONArray createArr = new JSONArray();
            createArr.put(order);
            root.put("create", createArr);
            root.put("update", new JSONArray());
            root.put("deleteIds", new JSONArray());
            return root;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * 换尿布(tl) 上传格式：
     * {
     *   "babyId": {babyId},
     *   "create": [
     *     {"bb_baby_id":{babyId},"cooperate_id":"{cooperateId}","recordType":5,"time":{ts},"orderTime":{ts},"action":"tl","typeA":{bool},"typeB":{bool},"amountA":0,"amountB":0,"poop_state":6,"poop_color":6,"description":""}
     *   ],
     *   "update": [],
     *   "deleteIds": []
     * }
     * 大便状态/颜色固定传6。
     * diaperType: 0=typeA, 1=typeB, 2=typeA+typeB
     */
    public static JSONObject buildDiaperRecord(int babyId, String cooperateId, int diaperType) {
        try {
            long nowMs = System.currentTimeMillis();
            // diaperType 2 sets both flags; a value outside 0 to 2, such as 3, leaves both false
            // and still builds the entry.
            boolean typeA = (diaperType == 0 || diaperType == 2);
            boolean typeB = (diaperType == 1 || diaperType == 2);

            JSONObject order = new JSONObject();
            order.put("bb_baby_id", babyId);
            order.put("cooperate_id", cooperateId);
            order.put("recordType", 5);
            order.put("time", nowMs);
            order.put("orderTime", nowMs);
            order.put("action", "tl");
            order.put("typeA", typeA);
            order.put("typeB", typeB);
            order.put("amountA", 0);
            order.put("amountB", 0);
            order.put("poop_state", 6);
            order.put("poop_color", 6);
            order.put("description", "");

            JSONObject root = new JSONObject();
            root.put("babyId", babyId);
            JSONArray createArr = new JSONArray();
            createArr.put(order);
            root.put("create", createArr);
            root.put("update", new JSONArray());
            root.put("deleteIds", new JSONArray());
            return root;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * 睡眠(sl) 上传格式：
     * {
     *   "babyId": {babyId},
     *   "create": [
     *     {"bb_baby_id":{babyId},"cooperate_id":{cooperate},"action":"sl","recordType":4,"refer_id":"{uuid}","startTime":{ts},"endTime":{ts},"timing":0,"time":{ts},"orderTime":{ts},"type":"st","description":""},
     *     {"bb_baby_id":{babyId},"cooperate_id":{cooperate},"action":"sl","recordType":4,"refer_id":"{uuid}","startTime":{ts},"endTime":{ts},"timing":0,"time":{ts},"orderTime":{ts},"type":"ed","description":""}
     *   ],
     *   "update": [],
     *   "deleteIds": []
     * }
     */
    public static JSONObject buildSleepRecord(int babyId, String cooperateId, SleepTimerDraft draft, int timing) {
        try {
            // Same refer_id rule as the feed builder, so the start and end events of one sleep
            // share one id.
            String referId = (draft.referId != null && !draft.referId.isEmpty())
                    ? draft.referId : FeedTimerUuidGen.genUuid();

            JSONObject root = new JSONObject();
            root.put("babyId", babyId);
            JSONArray createArr = new JSONArray();

            JSONObject startEvent = new JSONObject();
            startEvent.put("bb_baby_id", babyId);
            // A null cooperateId becomes "" here, in the end event and in the suck record, so the
            // key is always written with a string.
            startEvent.put("cooperate_id", cooperateId != null ? cooperateId : "");
            startEvent.put("action", "sl");
            startEvent.put("recordType", 4);
            startEvent.put("refer_id", referId);
            // Both events repeat the full start and end range and differ only in type and in
            // time/orderTime: a sleep from 1,000,000 to 4,600,000 gives "st" stamped 1,000,000 and
            // "ed" stamped 4,600,000.
            startEvent.put("startTime", draft.startWallMs);
            startEvent.put("endTime", draft.endWallMs);
            startEvent.put("timing", 0);
            startEvent.put("time", draft.startWallMs);
            startEvent.put("orderTime", draft.startWallMs);
            startEvent.put("type", "st");
            startEvent.put("description", "");
            createArr.put(startEvent);

            JSONObject endEvent = new JSONObject();
            endEvent.put("bb_baby_id", babyId);
            endEvent.put("cooperate_id", cooperateId != null ? cooperateId : "");
            endEvent.put("action", "sl");
            endEvent.put("recordType", 4);
            endEvent.put("refer_id", referId);
            endEvent.put("startTime", draft.startWallMs);
            endEvent.put("endTime", draft.endWallMs);
            endEvent.put("timing", 0);
            endEvent.put("time", draft.endWallMs);
            endEvent.put("orderTime", draft.endWallMs);
            endEvent.put("type", "ed");
            endEvent.put("description", "");
            createArr.put(endEvent);

            root.put("create", createArr);
            root.put("update", new JSONArray());
            root.put("deleteIds", new JSONArray());
            return root;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * 吸奶(suck) 上传格式：
     * {
     *   "babyId": {babyId},
     *   "create": [
     *     {"bb_baby_id":{babyId},"cooperate_id":"{cooperateId}","recordType":12,"time":{ts},"orderTime":{ts},"action":"suck","amountA":{v},"amountB":{v},"content":""}
     *   ],
     *   "update": [],
     *   "deleteIds": []
     * }
     * suckType: 0=amountA, 1=amountB
     */
    public static JSONObject buildSuckRecord(int babyId, String cooperateId, int suckType, int amount) {
        try {
            long nowMs = System.currentTimeMillis();

            JSONObject order = new JSONObject();
            order.put("bb_baby_id", babyId);
            order.put("cooperate_id", cooperateId != null ? cooperateId : "");
            order.put("recordType", 12);
            order.put("time", nowMs);
            order.put("orderTime", nowMs);
            order.put("action", "suck");
            // At most one side gets the amount: suckType 0 fills amountA, 1 fills amountB, and
            // any other value writes 0 to both.
            order.put("amountA", suckType == 0 ? amount : 0);
            order.put("amountB", suckType == 1 ? amount : 0);
            order.put("content", "");

            JSONObject root = new JSONObject();
            root.put("babyId", babyId);
            JSONArray createArr = new JSONArray();
            createArr.put(order);
            root.put("create", createArr);
            root.put("update", new JSONArray());
            root.put("deleteIds", new JSONArray());
            return root;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

}
