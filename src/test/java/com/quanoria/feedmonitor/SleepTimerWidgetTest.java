/*
 * Drives the sleep timer widget through helpers inherited from TimerWidgetTestBase; provider() and
 * layout() choose SleepTimerWidgetProvider and its layout for place(). Each test presses the main
 * button and then reads the sleep draft from SleepTimerPrefsHelper, the widgetData returned by the
 * server, the drawn label and texts, the next scheduled tick, the latest toast and any activity
 * started. The cases cover a start then stop pair, a press during an in-flight start followed by
 * rollback, a failed stop that keeps a recovery draft and opens a record-detail link, an
 * unauthorized stop, a sleep known only from widgetData, and the tick's re-arming and
 * self-cancelling.
 */
package com.quanoria.feedmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The sleep timer widget driven through its drawn button and tick alarm against the backend stand-in. */
public class SleepTimerWidgetTest extends TimerWidgetTestBase {
    @Override
    Class<SleepTimerWidgetProvider> provider() {
        return SleepTimerWidgetProvider.class;
    }

    @Override
    int layout() {
        return R.layout.widget_sleep_timer;
    }

    private String label(int id) {
        return text(id, R.id.sleep_timer_btn_label);
    }

    private String stopLabel() {
        return app.getString(R.string.sleep_timer_btn_stop);
    }

    @Test
    public void tapStartsSleepAndNextTapPostsUpdateAndCreatePair() throws Exception {
        // The first tap expects the draft to be timing from T0 with a positive server record id.
        int id = place();
        tap(id, R.id.sleep_timer_main_btn);
        SleepTimerDraft sleeping = SleepTimerPrefsHelper.readDraft(app);
        assertEquals(1, sleeping.timing);
        assertEquals(T0, sleeping.startWallMs);
        assertTrue(sleeping.recordId > 0);
        JSONObject data = widgetData(); // merged from the server after the start record was stored
        assertTrue(data.getBoolean("sleeping"));
        assertEquals(sleeping.recordId, data.getInt("sleepRecordId"));
        assertEquals(stopLabel(), label(id));
        // The first tick is due one second after the start, at T0 + 1_000.
        assertEquals(T0 + 1_000L, alarms.peekNextScheduledAlarm().triggerAtTime);

        // One hour later the second tap stops the sleep; the stored duration is exactly 3_600_000
        // ms and the static text shows the hour.
        clock(T0 + 3_600_000L);
        tap(id, R.id.sleep_timer_main_btn);
        assertEquals(0L, SleepTimerPrefsHelper.readDraft(app).startWallMs); // draft cleared
        data = widgetData(); // not sleeping: the update closed the start record the first tap posted
        assertFalse(data.getBoolean("sleeping"));
        assertEquals(3_600_000L, data.getLong("sleepDuration"));
        assertEquals("1小时", text(id, R.id.sleep_timer_main_static));
        assertEquals(app.getString(R.string.sleep_timer_btn_start), label(id));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("睡眠已记录", ShadowToast.getTextOfLatestToast());
        // The notification with id 5602 carries the same title as the toast.
        assertEquals("睡眠已记录", notificationTitle(5602));
    }

    @Test
    public void tapDuringStartSubmitIsTurnedAwayAndFailedStartRollsBack() throws Exception {
        int id = place();
        // A loopback socket with a backlog of 1 that is never accepted from, so the start submit
        // gets no answer until the socket closes.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            session("http://127.0.0.1:" + stalled.getLocalPort(), TOKEN);
            press(id, R.id.sleep_timer_main_btn);
            // Waits until the tap's receiver work is done while the start is still pending on the
            // server.
            await(() -> receiverThreads(true) == 0 && SleepTimerPrefsHelper.isSleepStartPendingSync(app));
            // Drawn as sleeping before the server has answered.
            assertEquals(1, SleepTimerPrefsHelper.readDraft(app).timing);
            assertEquals(stopLabel(), label(id));
            // A press a minute later, while the start is pending, is refused: no end time reaches
            // the draft.
            clock(T0 + 60_000L);
            press(id, R.id.sleep_timer_main_btn);
            await(() -> receiverThreads(true) == 0);
            assertEquals(0L, SleepTimerPrefsHelper.readDraft(app).endWallMs);
        }
        // Closing the socket makes the start submit fail; the draft is expected to roll back to
        // not timing with an empty referId, the app to open, the label to reset and the tick to be
        // cancelled.
        settle(); // the closed socket fails the start submit
        SleepTimerDraft rolledBack = SleepTimerPrefsHelper.readDraft(app);
        assertEquals(0, rolledBack.timing);
        assertEquals("", rolledBack.referId);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.sleep_timer_btn_start), label(id));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("网络错误，请打开 App 重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedStopKeepsRecoveryDraftAndOpensRecordDetail() throws Exception {
        int id = place();
        tap(id, R.id.sleep_timer_main_btn);
        SleepTimerDraft started = SleepTimerPrefsHelper.readDraft(app);
        // With the server down the stop submit fails.
        server.stop();
        clock(T0 + 60_000L);
        tap(id, R.id.sleep_timer_main_btn);

        // The recovery draft keeps the start's record id and referId with the end time T0 +
        // 60_000, so the stop can be submitted later.
        SleepTimerDraft recovery = SleepTimerPrefsHelper.readDraft(app);
        assertEquals(0, recovery.timing);
        assertEquals(T0 + 60_000L, recovery.endWallMs);
        assertEquals(started.recordId, recovery.recordId);
        assertEquals(started.referId, recovery.referId);
        Intent link = nextActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Splitting on "?" compares the scheme, host and path without the query.
        assertEquals("feedmonitor://recorddetail/sleep", link.getDataString().split("\\?")[0]);
        JSONObject payload = new JSONObject(link.getData().getQueryParameter("payload"));
        assertEquals(T0, payload.getLong("startTime"));
        assertEquals(T0 + 60_000L, payload.getLong("endTime"));
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The static text keeps the one minute slept.
        assertEquals("已睡 01:00", text(id, R.id.sleep_timer_main_static));
        assertEquals("网络错误，请在 App 内点击提交重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unauthorizedStopAndMissingSessionClearSessionAndOpenApp() throws Exception {
        int id = place();
        tap(id, R.id.sleep_timer_main_btn);
        // The stop is sent with a token the server rejects; the session is expected to be cleared,
        // the draft dropped, the tick cancelled and the app opened.
        session(server.baseUrl(), "expired");
        clock(T0 + 60_000L);
        tap(id, R.id.sleep_timer_main_btn);
        assertEquals("", FeedTimerPrefsHelper.getToken(app));
        assertEquals(0, FeedTimerPrefsHelper.getBabyId(app));
        assertEquals(0L, SleepTimerPrefsHelper.readDraft(app).startWallMs);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());

        tap(id, R.id.sleep_timer_main_btn); // no session left: nothing starts, the app opens again
        assertEquals(0, SleepTimerPrefsHelper.readDraft(app).timing);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void sleepReportedByServerTurnsTapIntoStop() throws Exception {
        // The app started this sleep; the widget knows it only from widgetData, without its id.
        FeedTimerApiClient.postBatchCreateRecords(server.baseUrl(), TOKEN, BABY,
                new JSONArray().put(SleepTimerRecordBuilder.buildStartRecord(BABY, "c1", T0, "app")));
        String reported = "{\"sleeping\":true,\"sleepShow\":true,\"sleepTime\":%d}";
        FeedTimerPrefsHelper.prefs(app).edit().putString("widgetData", String.format(reported, T0)).commit();
        int id = place();
        assertEquals(stopLabel(), label(id));
        clock(T0 + 1_800_000L);
        tap(id, R.id.sleep_timer_main_btn); // the latest-start lookup finds the open start; the pair closes it
        assertEquals(0, FeedTimerApiClient.fetchLatestSleepStRecordId(server.baseUrl(), TOKEN, BABY));
        // Closed half an hour after T0: 1_800_000 ms.
        assertEquals(1_800_000L, widgetData().getLong("sleepDuration"));

        // A stale report while the server has no open sleep: the lookup finds none, a create pair is posted.
        FeedTimerPrefsHelper.prefs(app).edit()
                .putString("widgetData", String.format(reported, T0 + 2_000_000L)).commit();
        clock(T0 + 2_400_000L);
        tap(id, R.id.sleep_timer_main_btn);
        JSONObject data = widgetData();
        assertFalse(data.getBoolean("sleeping"));
        assertEquals(T0 + 2_400_000L, data.getLong("sleepTime"));
        // The posted pair spans 2_400_000 - 2_000_000 = 400_000 ms, and sleepTime reports the end
        // at T0 + 2_400_000.
        assertEquals(400_000L, data.getLong("sleepDuration"));
    }

    @Test
    public void tickRearmsWhileSleepingAndCancelsItselfWhenIdleOrUnplaced() throws Exception {
        // A tap delivered when no widget is placed still starts a sleep and arms the tick.
        app.sendBroadcast(new Intent(SleepTimerWidgetContract.ACTION_MAIN_TAP).setClass(app, SleepTimerBroadcastReceiver.class));
        settle();
        fireTick();
        assertNull(alarms.peekNextScheduledAlarm());

        place(); // onUpdate re-arms the tick for the running sleep
        clock(T0 + 5_000L);
        fireTick();
        // Each tick re-arms one second ahead: fired with the clock at T0 + 5_000, the next is due
        // at T0 + 6_000.
        assertEquals(T0 + 6_000L, alarms.peekNextScheduledAlarm().triggerAtTime);
        // With the draft cleared, the next tick finds no sleep and schedules nothing.
        SleepTimerPrefsHelper.clearDraft(app);
        fireTick();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
