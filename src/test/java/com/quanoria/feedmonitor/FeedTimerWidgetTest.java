/*
 * Exercises FeedTimerWidgetProvider through TimerWidgetTestBase, whose helpers place the widget,
 * tap or press its buttons, set the clock, fire the tick alarm, and read drafts, toasts,
 * notifications and started activities. Each test drives the left and right buttons through their
 * broadcasts. It then checks the draft FeedTimerPrefsHelper stores, the one-second tick alarm, and
 * what the server reports after a submit. The scenarios cover a normal start and stop, a submit
 * left waiting by a server that never replies, a rejected token followed by a missing session, and
 * ticks arriving with no widget, with no draft, or after a stop under a second.
 */
package com.quanoria.feedmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** The feed timer widget driven through its drawn buttons and tick alarm against the backend stand-in. */
public class FeedTimerWidgetTest extends TimerWidgetTestBase {
    @Override
    Class<FeedTimerWidgetProvider> provider() {
        return FeedTimerWidgetProvider.class;
    }

    @Override
    int layout() {
        return R.layout.widget_feed_timer;
    }

    @Test
    public void leftTapTimesAndSecondLeftTapPostsRecordThenRedraws() throws Exception {
        int id = place();
        assertEquals(View.GONE, visibility(id, R.id.feed_timer_sides_container));
        tap(id, R.id.feed_timer_left_btn);
        FeedTimerDraft running = FeedTimerPrefsHelper.readDraft(app);
        // activeSide 0 is the left side; the stopped cases below read -1.
        assertEquals(0, running.activeSide);
        assertEquals(T0, running.segmentWallStartMs);
        assertEquals(View.VISIBLE, visibility(id, R.id.feed_timer_left_chrono));
        ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        // The first tick is armed one second after the start, at T0 + 1000 ms.
        assertEquals(T0 + 1_000L, tick.triggerAtTime);
        assertEquals(FeedTimerWidgetContract.ACTION_TICK, shadowOf(tick.operation).getSavedIntent().getAction());

        tap(id, R.id.feed_timer_right_btn); // the other side's button does nothing while left runs
        assertEquals(0, FeedTimerPrefsHelper.readDraft(app).activeSide);

        // 90.5 s after the start. The recorded duration below is 90 000 ms, so the half second is
        // dropped.
        clock(T0 + 90_500L);
        tap(id, R.id.feed_timer_left_btn);
        // An empty referId shows the draft was cleared after a successful post.
        assertEquals("", FeedTimerPrefsHelper.readDraft(app).referId); // draft cleared
        // widgetData is the server's answer, computed from the record the stop posted.
        JSONObject data = widgetData();
        assertEquals(T0, data.getLong("feedTime"));
        assertEquals(90_000L, data.getLong("feedLeftDuration"));
        assertEquals(0L, data.getLong("feedRightDuration"));
        assertEquals(View.VISIBLE, visibility(id, R.id.feed_timer_ago_row));
        // 90 s is shown as 01:30 in minutes and seconds.
        assertEquals("01:30", text(id, R.id.feed_timer_left_static_time));
        assertEquals("00:00", text(id, R.id.feed_timer_right_static_time));
        // With no side running, no tick stays armed.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("亲喂已记录", ShadowToast.getTextOfLatestToast());
        // The same text appears both as the toast and as the title of notification 5601.
        assertEquals("亲喂已记录", notificationTitle(5601));
    }

    @Test
    public void tapDuringSubmitIsTurnedAwayAndFailedSubmitKeepsStoppedDraft() throws Exception {
        int id = place();
        tap(id, R.id.feed_timer_left_btn);
        // This referId has to survive the failed submit and travel in the app link.
        String referId = FeedTimerPrefsHelper.readDraft(app).referId;
        // A backend that takes the connection but never answers holds the submit open.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points the session at that socket while keeping the valid token.
            session("http://127.0.0.1:" + stalled.getLocalPort(), TOKEN);
            clock(T0 + 75_000L);
            press(id, R.id.feed_timer_left_btn);
            // Waits until the left button shows the saving background, which means the stop's
            // submit is under way.
            await(() -> background(id, R.id.feed_timer_left_btn) == R.drawable.rounded_background_feed_saving);
            press(id, R.id.feed_timer_right_btn);
            // A right press while the submit is pending must start nothing. The test waits until
            // receiverThreads(true) reports 1, then checks that activeSide is still -1 and no tick
            // is armed.
            await(() -> receiverThreads(true) == 1);
            assertEquals(-1, FeedTimerPrefsHelper.readDraft(app).activeSide);
            assertNull(alarms.peekNextScheduledAlarm());
        }
        // Closing the socket at the end of the try block makes the pending submit fail; settle
        // lets it finish.
        settle(); // the closed socket fails the submit

        // The stopped draft keeps 75 s on side A and the same referId, so the app can retry the
        // submit.
        FeedTimerDraft stopped = FeedTimerPrefsHelper.readDraft(app);
        assertEquals(-1, stopped.activeSide);
        assertEquals(75, stopped.amountASec);
        assertEquals(referId, stopped.referId);
        // The failure opens the app's feed record detail with the draft as a JSON payload in the
        // query string.
        Intent link = nextActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("feedmonitor://recorddetail/feed", link.getDataString().split("\\?")[0]);
        JSONObject payload = new JSONObject(link.getData().getQueryParameter("payload"));
        assertEquals(75, payload.getInt("amountA"));
        assertEquals(referId, payload.getString("refer_id"));
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // 75 s is shown as 01:15.
        assertEquals("01:15", text(id, R.id.feed_timer_left_static_time));
        assertEquals(R.drawable.rounded_background_feed_light, background(id, R.id.feed_timer_left_btn));
        assertEquals("网络错误，请在 App 内点击提交重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unauthorizedStopAndMissingSessionClearSessionAndOpenApp() throws Exception {
        int id = place();
        // The server rejects this token, so the stop's post gets HTTP 401.
        session(server.baseUrl(), "expired");
        tap(id, R.id.feed_timer_left_btn);
        clock(T0 + 5_000L);
        tap(id, R.id.feed_timer_left_btn);
        // The 401 wipes the token and baby id, resets the draft's time and opens MainActivity.
        assertEquals("", FeedTimerPrefsHelper.getToken(app));
        assertEquals(0, FeedTimerPrefsHelper.getBabyId(app));
        assertEquals(-1, FeedTimerPrefsHelper.readDraft(app).activeSide);
        assertEquals(0, FeedTimerPrefsHelper.readDraft(app).amountASec);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());

        tap(id, R.id.feed_timer_left_btn); // no session left: nothing starts, the app opens again
        assertEquals(-1, FeedTimerPrefsHelper.readDraft(app).activeSide);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void ticksCancelWhenIdleOrUnplacedAndSubSecondStopPostsNothing() throws Exception {
        // A tap delivered when no widget is placed still starts timing and arms the tick.
        app.sendBroadcast(new Intent(FeedTimerWidgetContract.ACTION_LEFT_TAP).setClass(app, FeedTimerBroadcastReceiver.class));
        settle();
        // With no widget placed, this tick arms no further tick.
        fireTick();
        assertNull(alarms.peekNextScheduledAlarm());

        int id = place(); // onUpdate re-arms the tick for the running side
        clock(T0 + 5_000L);
        fireTick();
        // A tick at T0 + 5000 arms the next one a second later, at T0 + 6000.
        assertEquals(T0 + 6_000L, alarms.peekNextScheduledAlarm().triggerAtTime);
        // With the draft cleared, a tick finds nothing running and arms nothing.
        FeedTimerPrefsHelper.clearDraft(app);
        fireTick();
        assertNull(alarms.peekNextScheduledAlarm());

        tap(id, R.id.feed_timer_left_btn);
        // Two taps at the same clock time make a stop under a second.
        tap(id, R.id.feed_timer_left_btn);
        assertEquals(-1, FeedTimerPrefsHelper.readDraft(app).activeSide);
        assertNull(alarms.peekNextScheduledAlarm());
        // The server's widget summary shows no feed, so the stop posted no record.
        assertFalse(LargeRecordApiClient.postWidgetNormal(app, server.baseUrl(), TOKEN, BABY).getBoolean("feedShow"));
    }
}
