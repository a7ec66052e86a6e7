/*
 * Sends the widget's authenticated JSON requests to `{host}/client{path}` and hands back the raw
 * status code and body as a WidgetHttpResult. Both request methods follow the same steps:
 * normalize the host, reject a blank host, a blank token or a path without a leading slash, set
 * the timeouts, and add the shared headers through applyWidgetJsonHeaders. After that they pick
 * the success or error stream and read it with readStream. Any failure before a status code is
 * read becomes code -1 with a null body, so callers never see an exception. isApiOk separately
 * reads the business-level `ok` flag from a parsed response.
 */
package com.quanoria.feedmonitor;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 小组件专用 HTTP 客户端：JSON 请求体、{@code token} 头、{@code /client/...} 路径。
 */
public final class WidgetHttpClient {
    /**
     * Tag shared by every log line of the POST path, including the chunked body dumps.
     */
    public static final String TAG = "WidgetHttp";

    /**
     * Both timeouts are applied to every POST and GET, so one stalled call blocks its caller for
     * about 20 s at each stage.
     */
    private static final int DEFAULT_CONNECT_MS = 20_000;
    private static final int DEFAULT_READ_MS = 20_000;

    private WidgetHttpClient() {
    }

    public static String normalizeApiHost(String s) {
        if (s == null) {
            return "";
        }
        String t = s.trim();
        while (t.endsWith("/")) {
            t = t.substring(0, t.length() - 1);
        }
        return t;
    }

    /**
     * Accepts several encodings of the flag: true, any number whose int value is non-zero (1 or
     * 2.7 → true, 0.5 → 0 → false), or the strings "1" or "true" in any case after trimming. A
     * missing key, JSONObject.NULL or any other type gives false.
     */
    public static boolean isApiOk(JSONObject root) {
        if (root == null || !root.has("ok")) {
            return false;
        }
        Object ok = root.opt("ok");
        if (ok instanceof Boolean) {
            return (Boolean) ok;
        }
        if (ok instanceof Number) {
            return ((Number) ok).intValue() != 0;
        }
        if (ok instanceof String) {
            String s = ((String) ok).trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        return false;
    }

    /**
     * 客户端业务 POST：{@code POST {apiHost}/client{clientPath}}，body 为 null 时发送 {@code {}}。
     *
     * @param logTitle 非 null 时打印请求头说明与请求体 JSON；HTTP 响应总会打印
     */
    public static WidgetHttpResult postClientJson(
            String apiHost,
            String token,
            String clientPath,
            JSONObject body,
            String appVersionName,
            String logTitle) {
        String host = normalizeApiHost(apiHost);
        // Both request methods share this precondition; rejected calls never open a connection and
        // report the same -1 code as a network failure.
        if (host.isEmpty() || token == null || token.isEmpty()) {
            return new WidgetHttpResult(-1, null);
        }
        if (clientPath == null || !clientPath.startsWith("/")) {
            Log.w(TAG, "clientPath must start with /: " + clientPath);
            return new WidgetHttpResult(-1, null);
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(host + "/client" + clientPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(DEFAULT_CONNECT_MS);
            conn.setReadTimeout(DEFAULT_READ_MS);
            conn.setDoOutput(true);
            applyWidgetJsonHeaders(conn, token, appVersionName);
            // The compact form is always what goes on the wire; a null body is sent as the literal
            // "{}".
            String bodyStr = body != null ? body.toString() : "{}";
            String pretty = bodyStr;
            // The indented copy exists only for logging, and if toString(2) throws, the compact
            // string is logged instead; the token itself is never printed, only its length.
            if (logTitle != null) {
                try {
                    if (body != null) {
                        pretty = body.toString(2);
                    }
                } catch (Exception ignored) {
                    // 用紧凑 JSON
                }
                Log.i(TAG, "========== " + logTitle + " ==========");
                Log.i(TAG, "请求方法: POST");
                Log.i(TAG, "请求路径: " + url);
                Log.i(TAG, "请求头: Content-Type=application/json; charset=utf-8, token=<已省略 len="
                        + token.length() + ">" + (appVersionName != null ? ", app-version=" + appVersionName : ""));
                logChunked("请求体(JSON): ", pretty);
            }
            // The body has to be written and the stream closed before getResponseCode(), which is
            // the call that completes the request and waits for the reply.
            byte[] bytes = bodyStr.getBytes(StandardCharsets.UTF_8);
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.close();
            // From here on the response is logged even when logTitle is null.
            int code = conn.getResponseCode();
            Log.i(TAG, "========== HTTP 响应 ==========");
            Log.i(TAG, "请求URL: " + url);
            Log.i(TAG, "请求头: Content-Type=application/json; charset=utf-8");
            Log.i(TAG, "请求头: token=<已省略 len=" + token.length() + ">");
            Log.i(TAG, "响应状态码: " + code);
            // HttpURLConnection throws from getInputStream for error statuses, so those bodies are
            // read from getErrorStream; that call can return null, which readStream turns into a
            // null body.
            InputStream stream = (code >= 200 && code < 300)
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            String text = readStream(stream);
            Log.i(TAG, "响应体: " + (text != null ? text : "(null)"));
            Log.i(TAG, "===============================");
            return new WidgetHttpResult(code, text);
        } catch (Exception e) {
            // Malformed URLs, connect or read timeouts and I/O errors all land here and return -1,
            // so callers never have to catch an exception.
            Log.e(TAG, "postClientJson " + clientPath, e);
            return new WidgetHttpResult(-1, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 客户端业务 GET：{@code GET {apiHost}/client{clientPath}}，返回 HTTP 状态码与原始 body（不解析 ok）。
     *
     * @param clientPath 必须以 {@code /} 开头
     */
    public static WidgetHttpResult getClientJson(
            String apiHost,
            String token,
            String clientPath,
            String appVersionName) {
        String host = normalizeApiHost(apiHost);
        if (host.isEmpty() || token == null || token.isEmpty()) {
            return new WidgetHttpResult(-1, null);
        }
        if (clientPath == null || !clientPath.startsWith("/")) {
            Log.w(TAG, "getClientJson clientPath must start with /: " + clientPath);
            return new WidgetHttpResult(-1, null);
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(host + "/client" + clientPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(DEFAULT_CONNECT_MS);
            conn.setReadTimeout(DEFAULT_READ_MS);
            applyWidgetJsonHeaders(conn, token, appVersionName);
            int code = conn.getResponseCode();
            InputStream stream = (code >= 200 && code < 300)
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            String text = readStream(stream);
            return new WidgetHttpResult(code, text);
        } catch (Exception e) {
            Log.e(TAG, "getClientJson " + clientPath, e);
            return new WidgetHttpResult(-1, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sets the JSON content type and the token header on every request, GET included. The
     * app-version header is added only when the name is non-null and non-empty.
     */
    public static void applyWidgetJsonHeaders(HttpURLConnection conn, String token, String appVersionName) {
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("token", token);
        if (appVersionName != null && !appVersionName.isEmpty()) {
            conn.setRequestProperty("app-version", appVersionName);
        }
    }

    /**
     * Keeps each log line under Logcat's per-entry size limit.
     */
    private static final int LOG_CHUNK_LEN = 3500;

    /**
     * Text up to 3500 characters is logged as a single line. Longer text is split into numbered
     * parts, so 8000 characters log as parts 1–3 of 3500, 3500 and 1000.
     */
    private static void logChunked(String prefix, String text) {
        if (text == null) {
            Log.i(TAG, prefix + "null");
            return;
        }
        if (text.length() <= LOG_CHUNK_LEN) {
            Log.i(TAG, prefix + text);
            return;
        }
        int offset = 0;
        int part = 0;
        while (offset < text.length()) {
            part++;
            int end = Math.min(offset + LOG_CHUNK_LEN, text.length());
            Log.i(TAG, prefix + "[分段 " + part + "] " + text.substring(offset, end));
            offset = end;
        }
    }

    /**
     * Decodes as UTF-8 and joins the lines with their line breaks dropped; that leaves JSON
     * parseable but changes multi-line text. A null stream returns null rather than an empty
     * string.
     */
    private static String readStream(InputStream stream) throws Exception {
        if (stream == null) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }
}
