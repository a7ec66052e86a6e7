/*
 * Sends the widget's two HTTP POST calls through WidgetHttpClient.postClientJson, both against a
 * base URL the caller supplies and with the same basic-auth token. One call uploads a prebuilt
 * record batch and reports only the HTTP status. The other asks for widget data for one baby and
 * unwraps its "result" object. Both catch every exception, so a caller sees failure as -1 or null
 * and never as a throw.
 */
package com.quanoria.feedmonitor;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * 大号记录工具共用 HTTP：{@code postBatchCreateOneRecord}、{@code postWidgetNormal}。
 */
public final class LargeRecordApiClient {
    private static final String TAG = "LargeRecordApiClient";

    /**
     * Values a caller can compare with the int from postBatchCreateOneRecord; 200 is also the only
     * status postWidgetNormal accepts.
     */
    public static final int CODE_HTTP_401 = 401;
    public static final int CODE_OK = 200;

    private LargeRecordApiClient() {}

    /** POST /records/batch，body 为完整记录 JSON；失败返回 -1 */
    public static int postBatchCreateOneRecord(String baseApiUrlWithV3,
                                               String basicAuthToken,
                                               int babyId,
                                               JSONObject body) {
        try {
            Log.i(TAG, "postBatchCreateOneRecord: host=" + baseApiUrlWithV3);
            // The token itself is never logged, only "***" or "null".
            Log.i(TAG, "postBatchCreateOneRecord: token=" + (basicAuthToken != null ? "***" : "null"));
            Log.i(TAG, "postBatchCreateOneRecord: babyId=" + babyId);
            Log.i(TAG, "postBatchCreateOneRecord: body=" + (body != null ? body.toString() : "null"));
            WidgetHttpResult r = WidgetHttpClient.postClientJson(
                    baseApiUrlWithV3,
                    basicAuthToken,
                    "/records/batch",
                    body,
                    null,
                    "提交记录");
            // The status, e.g. 200 or 401, is returned without the response body being read; -1
            // below marks a caught exception, never a status.
            return r.httpStatusCode;
        } catch (Exception e) {
            Log.e(TAG, "postBatchCreateOneRecord", e);
            return -1;
        }
    }

    /**
     * POST /app/widget/normal
     * 成功时返回响应中的 "result" 对象，否则返回 null。
     */
    public static JSONObject postWidgetNormal(Context ctx, String baseApiUrlWithV3,
                                              String basicAuthToken, int babyId) {
        try {
            JSONObject body = new JSONObject();
            body.put("babyId", babyId);

            Log.d(TAG, "postWidgetNormal: host=" + baseApiUrlWithV3 + ", babyId=" + babyId);

            WidgetHttpResult r = WidgetHttpClient.postClientJson(
                    baseApiUrlWithV3,
                    basicAuthToken,
                    "/app/widget/normal",
                    body,
                    null,
                    "获取Widget数据");

            Log.d(TAG, "postWidgetNormal: statusCode=" + r.httpStatusCode);
            // Null comes back for any status but 200, a null body, a body that fails JSON parsing
            // (caught below), an isApiOk rejection, or a "result" that is absent or not an object,
            // since optJSONObject yields null then.
            if (r.httpStatusCode == CODE_OK && r.responseBody != null) {
                Log.d(TAG, "postWidgetNormal: response=" + r.responseBody);
                JSONObject json = new JSONObject(r.responseBody);
                if (WidgetHttpClient.isApiOk(json)) {
                    return json.optJSONObject("result");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "postWidgetNormal", e);
        }
        return null;
    }

}
