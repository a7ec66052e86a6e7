/*
 * Stand-in for the app's backend: the three calls the widgets make (WidgetHttpClient,
 * LargeRecordApiClient, FeedTimerApiClient), served on 127.0.0.1 with records kept in memory per
 * baby. Plain JVM code (JDK HttpServer and Gson), no android.* classes. Settings: system properties
 * backend.port (default 8787, 0 = any free port) and backend.token (default "dev-token"); a
 * request whose `token` header differs answers HTTP 401.
 *
 * POST /client/records/batch {babyId, create, update, deleteIds}: each created record is stored
 * under a new increasing id, each update is merged field by field into the record with its id,
 * deleteIds are dropped. Answers {"ok":true,"result":{"createIds":[...]}} in create order.
 *
 * POST /client/app/widget/normal {babyId}: answers {"ok":true,"result":{...}} computed from the
 * baby's records. A record's time is "time", else "orderTime", else "startTime"; "latest" is the
 * largest time (then id). Every key is always answered (Show false and zeros when there is no
 * record), because the app merges the result key by key over what it stored before.
 *   feed   action "dm", type "le"/"rt": feedTime/feedShow from the latest; feedLeftDuration and
 *          feedRightDuration = amountA and amountB seconds summed over its refer_id, in ms.
 *   bottle action "dm", type "bt", recordType 2 (breast milk): bottleAmount = amount (ml).
 *   milk   action "dm", type "bt", other recordType (formula, 3): milkAmount = amount (ml).
 *   diaper action "tl": diaperPee = typeA, diaperPoop = typeB.
 *   suck   action "suck": suckLeftAmount = amountA, suckRightAmount = amountB (ml).
 *   sleep  action "sl": an "st" is open while no "ed" shares its refer_id and its endTime is not
 *          after its startTime. sleeping = an open "st" exists; then sleepTime = its startTime,
 *          sleepRecordId = its id, sleepDuration 0. Otherwise sleepTime = the latest sleep
 *          record's time, sleepRecordId 0, sleepDuration = its endTime - startTime in ms.
 *
 * GET /client/records/sleep/latest-start?babyId=N: {"ok":true,"result":{"id":N}} for the latest
 * open "st", or result null.
 *
 * Bad JSON or fields answer 400, an update of an unknown id 404, any other path 404; errors carry
 * {"ok":false,"message":...}.
 */
package com.quanoria.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public final class WidgetBackendServer {
    private final String token;
    private final HttpServer server;
    /** babyId → (record id → record), in create order. */
    private final Map<Integer, Map<Integer, JsonObject>> babies = new HashMap<>();
    private int nextId = 1;

    public WidgetBackendServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        WidgetBackendServer backend = new WidgetBackendServer(
                Integer.getInteger("backend.port", 8787),
                System.getProperty("backend.token", "dev-token"));
        backend.start();
        System.out.println("Widget backend stand-in listening on " + backend.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The widgetApiHost to give the app, e.g. http://127.0.0.1:8787. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            if (!token.equals(ex.getRequestHeaders().getFirst("token"))) {
                throw new ApiError(401, "unauthorized");
            }
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            switch (route) {
                case "POST /client/records/batch":
                    answer = ok(batch(readBody(ex)));
                    break;
                case "POST /client/app/widget/normal":
                    answer = ok(widgetNormal(babyId(readBody(ex).get("babyId"))));
                    break;
                case "GET /client/records/sleep/latest-start":
                    answer = ok(latestSleepStart(babyId(queryParam(ex, "babyId"))));
                    break;
                default:
                    throw new ApiError(404, "no such call: " + route);
            }
        } catch (ApiError e) {
            status = e.status;
            answer = fail(e.getMessage());
        } catch (RuntimeException e) {
            // Gson's parse, type and number errors: the request was malformed.
            status = 400;
            answer = fail("bad request: " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private synchronized JsonObject batch(JsonObject root) {
        Map<Integer, JsonObject> records = records(babyId(root.get("babyId")));
        JsonArray create = array(root, "create");
        JsonArray update = array(root, "update");
        JsonArray deleteIds = array(root, "deleteIds");
        // Checked first, so a bad batch changes nothing.
        for (JsonElement e : create) {
            e.getAsJsonObject();
        }
        for (JsonElement e : update) {
            JsonElement id = e.getAsJsonObject().get("id");
            if (id == null || !records.containsKey(id.getAsInt())) {
                throw new ApiError(404, "no record to update: " + id);
            }
        }
        for (JsonElement e : deleteIds) {
            e.getAsInt();
        }
        JsonArray createIds = new JsonArray();
        for (JsonElement e : create) {
            JsonObject record = e.getAsJsonObject().deepCopy();
            int id = nextId++;
            record.addProperty("id", id);
            records.put(id, record);
            createIds.add(id);
        }
        for (JsonElement e : update) {
            JsonObject fields = e.getAsJsonObject();
            JsonObject record = records.get(fields.get("id").getAsInt());
            for (Map.Entry<String, JsonElement> f : fields.entrySet()) {
                record.add(f.getKey(), f.getValue().deepCopy());
            }
        }
        for (JsonElement e : deleteIds) {
            records.remove(e.getAsInt());
        }
        JsonObject result = new JsonObject();
        result.add("createIds", createIds);
        return result;
    }

    private synchronized JsonObject widgetNormal(int babyId) {
        Collection<JsonObject> records = records(babyId).values();
        JsonObject out = new JsonObject();

        JsonObject feed = latest(records, WidgetBackendServer::isFeed);
        putKind(out, "feed", feed);
        long leftSec = 0;
        long rightSec = 0;
        String feedRefer = str(feed, "refer_id");
        for (JsonObject r : records) {
            if (r == feed || (isFeed(r) && !feedRefer.isEmpty() && feedRefer.equals(str(r, "refer_id")))) {
                leftSec += num(r, "amountA");
                rightSec += num(r, "amountB");
            }
        }
        out.addProperty("feedLeftDuration", leftSec * 1000L);
        out.addProperty("feedRightDuration", rightSec * 1000L);

        JsonObject bottle = latest(records, r -> isBottleType(r) && num(r, "recordType") == 2);
        putKind(out, "bottle", bottle);
        out.addProperty("bottleAmount", num(bottle, "amount"));
        JsonObject milk = latest(records, r -> isBottleType(r) && num(r, "recordType") != 2);
        putKind(out, "milk", milk);
        out.addProperty("milkAmount", num(milk, "amount"));

        JsonObject diaper = latest(records, r -> is(r, "action", "tl"));
        putKind(out, "diaper", diaper);
        out.addProperty("diaperPee", bool(diaper, "typeA"));
        out.addProperty("diaperPoop", bool(diaper, "typeB"));

        JsonObject suck = latest(records, r -> is(r, "action", "suck"));
        putKind(out, "suck", suck);
        out.addProperty("suckLeftAmount", num(suck, "amountA"));
        out.addProperty("suckRightAmount", num(suck, "amountB"));

        JsonObject sleep = latest(records, r -> is(r, "action", "sl"));
        JsonObject open = openSleepStart(records);
        boolean sleeping = open != null;
        out.addProperty("sleepTime", sleeping ? num(open, "startTime") : time(sleep));
        out.addProperty("sleepShow", sleep != null);
        out.addProperty("sleeping", sleeping);
        out.addProperty("sleepRecordId", sleeping ? num(open, "id") : 0L);
        out.addProperty("sleepDuration", sleeping || sleep == null
                ? 0L : Math.max(0L, num(sleep, "endTime") - num(sleep, "startTime")));
        return out;
    }

    private synchronized JsonObject latestSleepStart(int babyId) {
        JsonObject open = openSleepStart(records(babyId).values());
        if (open == null) {
            return null;
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", num(open, "id"));
        return result;
    }

    /** Latest "st" that no "ed" of its refer_id and no endTime after its startTime closes. */
    private static JsonObject openSleepStart(Collection<JsonObject> records) {
        return latest(records, st -> is(st, "action", "sl") && is(st, "type", "st")
                && num(st, "endTime") <= num(st, "startTime")
                && latest(records, ed -> is(ed, "action", "sl") && is(ed, "type", "ed")
                        && !str(st, "refer_id").isEmpty()
                        && str(st, "refer_id").equals(str(ed, "refer_id"))) == null);
    }

    private Map<Integer, JsonObject> records(int babyId) {
        return babies.computeIfAbsent(babyId, k -> new LinkedHashMap<>());
    }

    private static boolean isFeed(JsonObject r) {
        return is(r, "action", "dm") && (is(r, "type", "le") || is(r, "type", "rt"));
    }

    private static boolean isBottleType(JsonObject r) {
        return is(r, "action", "dm") && is(r, "type", "bt");
    }

    private static void putKind(JsonObject out, String kind, JsonObject latest) {
        out.addProperty(kind + "Time", time(latest));
        out.addProperty(kind + "Show", latest != null);
    }

    private static JsonObject latest(Collection<JsonObject> records, Predicate<JsonObject> kind) {
        return records.stream().filter(kind)
                .max(Comparator.comparingLong(WidgetBackendServer::time).thenComparingLong(r -> num(r, "id")))
                .orElse(null);
    }

    private static long time(JsonObject r) {
        for (String key : new String[] {"time", "orderTime", "startTime"}) {
            long t = num(r, key);
            if (t > 0) {
                return t;
            }
        }
        return 0L;
    }

    private static boolean is(JsonObject r, String key, String value) {
        return value.equals(str(r, key));
    }

    private static String str(JsonObject r, String key) {
        JsonElement e = r != null ? r.get(key) : null;
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static long num(JsonObject r, String key) {
        JsonElement e = r != null ? r.get(key) : null;
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : 0L;
    }

    private static boolean bool(JsonObject r, String key) {
        JsonElement e = r != null ? r.get(key) : null;
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonElement queryParam(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getQuery();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            if (pair.startsWith(name + "=")) {
                return new JsonPrimitive(pair.substring(name.length() + 1));
            }
        }
        return null;
    }

    private static int babyId(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) {
            throw new ApiError(400, "babyId missing");
        }
        return e.getAsInt();
    }

    private static JsonArray array(JsonObject root, String key) {
        JsonElement e = root.get(key);
        return e == null || e.isJsonNull() ? new JsonArray() : e.getAsJsonArray();
    }

    private static JsonObject ok(JsonObject result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        answer.add("result", result != null ? result : JsonNull.INSTANCE);
        return answer;
    }

    private static JsonObject fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", false);
        answer.addProperty("message", message);
        return answer;
    }

    private static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
