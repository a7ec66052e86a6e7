/*
 * Immutable pair of HTTP status and raw body returned by WidgetHttpClient, where status -1 means
 * no response was obtained. It offers status checks and lenient parsing of the body as a JSON
 * object.
 */
package com.quanoria.feedmonitor;

import org.json.JSONObject;

public final class WidgetHttpResult {
    public final int httpStatusCode;
    public final String responseBody;

    public WidgetHttpResult(int httpStatusCode, String responseBody) {
        this.httpStatusCode = httpStatusCode;
        this.responseBody = responseBody;
    }

    public boolean isSuccessfulHttp() {
        return httpStatusCode >= 200 && httpStatusCode < 300;
    }

    public boolean isUnauthorized() {
        return httpStatusCode == 401;
    }

    /**
     * Returns null for a null or empty body and for anything that is not a JSON object, such as an
     * array or an HTML error page.
     */
    public JSONObject jsonOrNull() {
        if (responseBody == null || responseBody.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(responseBody);
        } catch (Exception e) {
            return null;
        }
    }
}
