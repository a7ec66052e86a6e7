/*
 * Each test starts a fresh WidgetBackendServer, writes records through LargeRecordApiClient or
 * FeedTimerApiClient, then reads the widget summary back through postWidgetNormal and checks its
 * fields. The server, its base URL, the accepted token and the baby id are shared by the helpers.
 * startServer must run before any call and stopServer after it, so no test sees records from
 * another.
 */
package com.quanoria.feedmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quanoria.backend.WidgetBackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LargeRecordApiClient and FeedTimerApiClient against the backend stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
public class WidgetBackendClientsTest {
    private static final String TOKEN = "test-token";
    private static final int BABY = 7;
    private WidgetBackendServer server;
    private String host;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. host is read after start, so it carries the
        // port actually bound.
        server = new WidgetBackendServer(0, TOKEN);
        server.start();
        host = server.baseUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the widget summary JSON for BABY, or null when the token is refused, as the last
     * test checks.
     */
    private JSONObject widget(String token) {
        return LargeRecordApiClient.postWidgetNormal(RuntimeEnvironment.getApplication(), host, token, BABY);
    }

    @Test
    public void createdRecordsShowInNextWidgetNormal() throws Exception {
        // A fresh server holds no records, so feedShow starts false.
        assertFalse(widget(TOKEN).getBoolean("feedShow"));
        FeedTimerDraft feed = new FeedTimerDraft();
        feed.recordOrderWallMs = 1_000_000L;
        feed.amountASec = 90;
        feed.amountBSec = 60;
        assertEquals(200, LargeRecordApiClient.postBatchCreateOneRecord(host, TOKEN, BABY,
                LargeRecordRecordBuilder.buildFeedRecord(BABY, "c", feed)));
        assertEquals(200, LargeRecordApiClient.postBatchCreateOneRecord(host, TOKEN, BABY,
                LargeRecordRecordBuilder.buildDiaperRecord(BABY, "c", 1)));
        assertEquals(200, LargeRecordApiClient.postBatchCreateOneRecord(host, TOKEN, BABY,
                LargeRecordRecordBuilder.buildBottleRecord(BABY, "c", 1, 120)));

        JSONObject w = widget(TOKEN);
        assertTrue(w.getBoolean("feedShow"));
        // feedTime 1_090_000 is recordOrderWallMs 1_000_000 plus 90 000 ms. The two durations are
        // amountASec 90 and amountBSec 60 in milliseconds, with A as left and B as right.
        assertEquals(1_090_000L, w.getLong("feedTime"));
        assertEquals(90_000L, w.getLong("feedLeftDuration"));
        assertEquals(60_000L, w.getLong("feedRightDuration"));
        assertTrue(w.getBoolean("diaperShow") && w.getBoolean("diaperPoop") && !w.getBoolean("diaperPee"));
        // The record built by buildBottleRecord with 1 and 120 surfaces under the milk fields, not
        // the bottle ones.
        assertTrue(w.getBoolean("milkShow") && !w.getBoolean("bottleShow"));
        assertEquals(120L, w.getLong("milkAmount"));
    }

    @Test
    public void idsComeBackInCreateOrderAndUpdatePairClosesSleep() throws Exception {
        FeedTimerDraft feed = new FeedTimerDraft();
        feed.recordOrderWallMs = 1_000L;
        JSONArray create = new JSONArray()
                .put(FeedTimerRecordBuilder.buildCreateRecord(BABY, "c", feed, 0, 30))
                .put(SleepTimerRecordBuilder.buildStartRecord(BABY, "c", 2_000L, "s1"));
        int[] ids = FeedTimerApiClient.postBatchCreateAndReturnIds(host, TOKEN, BABY, create);
        assertEquals(2, ids.length);
        // Ids come back in the order of the create array, so the sleep start gets the larger one.
        assertTrue(ids[0] < ids[1]);
        assertEquals(ids[1], FeedTimerApiClient.fetchLatestSleepStRecordId(host, TOKEN, BABY));
        JSONObject w = widget(TOKEN);
        assertTrue(w.getBoolean("sleeping"));
        assertEquals(ids[1], w.getInt("sleepRecordId"));
        assertEquals(2_000L, w.getLong("sleepTime"));

        // Empty refer id, as the receiver's stop from server state sends it: a fresh one for the pair.
        JSONArray pair = SleepTimerRecordBuilder.buildUpdatePair(BABY, "c", 2_000L, 62_000L, "", ids[1]);
        // The first element of the pair goes in as an update of the open sleep record and the
        // second as a new record. 62_000 minus 2_000 gives the 60_000 sleepDuration checked below.
        assertEquals(FeedTimerApiClient.CODE_OK, FeedTimerApiClient.postBatchUpdateAndCreate(host, TOKEN, BABY,
                new JSONArray().put(pair.get(0)), new JSONArray().put(pair.get(1))));
        // 0 means no open sleep record is left.
        assertEquals(0, FeedTimerApiClient.fetchLatestSleepStRecordId(host, TOKEN, BABY));
        w = widget(TOKEN);
        assertFalse(w.getBoolean("sleeping"));
        assertEquals(60_000L, w.getLong("sleepDuration"));
    }

    @Test
    public void wrongTokenGets401AndStoresNothing() throws Exception {
        JSONObject body = LargeRecordRecordBuilder.buildSuckRecord(BABY, "c", 0, 50);
        assertEquals(401, LargeRecordApiClient.postBatchCreateOneRecord(host, "wrong", BABY, body));
        // This client takes a single record, so the inner create entry is passed. It reports the
        // refusal as CODE_UNAUTHORIZED rather than as the bare status.
        assertEquals(FeedTimerApiClient.CODE_UNAUTHORIZED, FeedTimerApiClient.postBatchCreateOneRecord(
                host, "wrong", BABY, body.getJSONArray("create").getJSONObject(0)));
        assertNull(widget("wrong"));
        // suckShow is still false, so neither refused request stored the suck record.
        assertFalse(widget(TOKEN).getBoolean("suckShow"));
    }
}
