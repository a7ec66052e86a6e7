/*
 * The timer widgets' record uploads and the open-sleep lookup, all through WidgetHttpClient
 * against {apiHost}/client with the token header.
 *
 * POST /records/batch takes the root LargeRecordRecordBuilder makes:
 *   {"babyId": 1, "create": [record, ...], "update": [record with "id", ...], "deleteIds": [id, ...]}
 * and answers {"ok": true, "result": {"createIds": [id of each created record, in create order]}}.
 * A bad token answers HTTP 401.
 *
 * GET /records/sleep/latest-start?babyId=1 answers {"ok": true, "result": {"id": 42}} for the
 * baby's latest sleep start ("st") record that no end closes yet, or {"ok": true, "result": null}.
 *
 * The batch calls return CODE_OK (0) on success (2xx and isApiOk), CODE_UNAUTHORIZED (1) on 401
 * and CODE_FAILED (2) on any other failure.
 */
package com.quanoria.feedmonitor;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedTimerApiClient {
    private static final String TAG = "FeedTimerApiClient";

    public static final int CODE_OK = 0;
    public static final int CODE_UNAUTHORIZED = 1;
    public static final int CODE_FAILED = 2;

    private FeedTimerApiClient() {}

    public static int postBatchCreateOneRecord(String apiHost, String token, int babyId, JSONObject record) {
        return postBatchCreateRecords(apiHost, token, babyId, new JSONArray().put(record));
    }

    public static int postBatchCreateRecords(String apiHost, String token, int babyId, JSONArray create) {
        return postBatchUpdateAndCreate(apiHost, token, babyId, new JSONArray(), create);
    }

    public static int postBatchUpdateAndCreate(String apiHost, String token, int babyId,
                                               JSONArray update, JSONArray create) {
        WidgetHttpResult r = postBatch(apiHost, token, babyId, create, update);
        if (r.isUnauthorized()) {
            return CODE_UNAUTHORIZED;
        }
        return r.isSuccessfulHttp() && WidgetHttpClient.isApiOk(r.jsonOrNull()) ? CODE_OK : CODE_FAILED;
    }

    /** Server ids of the created records in create order, or null on any failure. */
    public static int[] postBatchCreateAndReturnIds(String apiHost, String token, int babyId, JSONArray create) {
        WidgetHttpResult r = postBatch(apiHost, token, babyId, create, new JSONArray());
        JSONObject json = r.isSuccessfulHttp() ? r.jsonOrNull() : null;
        JSONObject result = WidgetHttpClient.isApiOk(json) ? json.optJSONObject("result") : null;
        JSONArray createIds = result != null ? result.optJSONArray("createIds") : null;
        if (createIds == null) {
            return null;
        }
        int[] ids = new int[createIds.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = createIds.optInt(i);
        }
        return ids;
    }

    /** Id of the baby's latest open sleep start record, or 0 when there is none or the call fails. */
    public static int fetchLatestSleepStRecordId(String apiHost, String token, int babyId) {
        WidgetHttpResult r = WidgetHttpClient.getClientJson(
                apiHost, token, "/records/sleep/latest-start?babyId=" + babyId, null);
        JSONObject json = r.isSuccessfulHttp() ? r.jsonOrNull() : null;
        JSONObject result = WidgetHttpClient.isApiOk(json) ? json.optJSONObject("result") : null;
        int id = result != null ? result.optInt("id") : 0;
        return Math.max(id, 0);
    }

    private static WidgetHttpResult postBatch(String apiHost, String token, int babyId,
                                              JSONArray create, JSONArray update) {
        try {
            JSONObject root = new JSONObject();
            root.put("babyId", babyId);
            root.put("create", create);
            root.put("update", update);
            root.put("deleteIds", new JSONArray());
            return WidgetHttpClient.postClientJson(apiHost, token, "/records/batch", root, null, "提交记录");
        } catch (Exception e) {
            Log.e(TAG, "postBatch", e);
            return new WidgetHttpResult(-1, null);
        }
    }
}
