/*
 * Runs the large and medium quick-record widgets end to end against a local WidgetBackendServer.
 * Before each test a server is started on a free port and its address, token, baby id and
 * cooperate id are written to the shared preferences the widgets read; after each test it is
 * stopped. A tap sends the click PendingIntent stored on a drawn control, then settle idles the
 * main looper until the receiver's background work has finished, so the assertions that follow see
 * the redraw. Results are read from four places: the widgetData JSON written back after saves,
 * drafts in LargeRecordWidgetPrefsHelper, the views last drawn for the widget, and the
 * LARGE_WIDGET_TICK alarm.
 */
package com.quanoria.feedmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanoria.backend.WidgetBackendServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Large and medium quick-record widgets end to end: placed through ShadowAppWidgetManager (which
 * calls the provider's onUpdate), tapped by sending the PendingIntent RemoteViews leaves on the
 * drawn control, run by LargeRecordBroadcastReceiver against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickRecordWidgetsTest {
    /**
     * The only token the server is started with; any other token, such as "stale-token" below, is
     * expected to be rejected as unauthorized.
     */
    private static final String TOKEN = "test-token";
    private static final int BABY = 7;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * createWidget makes ShadowAppWidgetManager call the provider's onUpdate and keep the drawn
     * view for each widget id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    private WidgetBackendServer server;

    @Before
    public void signIn() throws Exception {
        // Port 0 lets the OS choose a free port, and baseUrl() reports the address actually bound.
        server = new WidgetBackendServer(0, TOKEN);
        server.start();
        signIn(server.baseUrl(), TOKEN);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void signIn(String host, String token) {
        // commit() writes synchronously, so a receiver started right after this call sees the new
        // session.
        prefs().edit().putString("widgetApiHost", host).putString("widgetToken", token)
                .putString("widgetBabyId", String.valueOf(BABY)).putString("widgetCooperateId", "c1").commit();
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("feed_monitor_preferences", Context.MODE_PRIVATE);
    }

    private JSONObject widgetData() throws Exception {
        // Defaults to an empty object, so has() checks return false until a save has written
        // widgetData.
        return new JSONObject(prefs().getString("widgetData", "{}"));
    }

    private int placeLarge() {
        return widgets.createWidget(LargeRecordWidgetProvider.class, R.layout.widget_large_shell);
    }

    private View view(int widget, int id) {
        // getViewFor returns the view most recently drawn for the widget, so reads made after a
        // tap see its redraw.
        return widgets.getViewFor(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        return ((TextView) view(widget, id)).getText().toString();
    }

    private boolean shown(int widget, int id) {
        return view(widget, id).getVisibility() == View.VISIBLE;
    }

    /** A tap: the click PendingIntent RemoteViews stored on the drawn control, sent. */
    private void tap(int widget, int id) throws Exception {
        clickIntent(widget, id).send();
        settle();
    }

    private PendingIntent clickIntent(int widget, int id) throws Exception {
        // RemoteViews keeps a control's click PendingIntent as a view tag keyed by the framework's
        // internal pending_intent_tag id, which is not public API and is therefore read by
        // reflection.
        int tag = Class.forName("com.android.internal.R$id").getField("pending_intent_tag").getInt(null);
        return (PendingIntent) view(widget, id).getTag(tag);
    }

    private void taps(int widget, int... ids) throws Exception {
        for (int id : ids) {
            tap(widget, id);
        }
    }

    /** Idles the main looper until the receiver's worker threads are done, at most 10 s. */
    private void settle() throws InterruptedException {
        // Ten seconds of wall time; after that the test fails instead of hanging on a stuck
        // worker.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (System.currentTimeMillis() < deadline) {
            // Running queued main-thread messages lets results that workers post back, such as
            // redraws and toasts, take effect.
            shadowOf(Looper.getMainLooper()).idle();
            if (!receiverBusy()) {
                // One more idle after the workers end runs whatever they posted last, before the
                // caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        fail("receiver still running");
    }

    private boolean receiverBusy() {
        // The sleep start runs on its own thread and clears this flag in its finally block.
        if (LargeRecordWidgetPrefsHelper.isSleepStartPendingSync(ctx)) {
            return true;
        }
        // Busy means a live "large-record-action" thread exists, or any thread has a frame in
        // LargeRecordBroadcastReceiver; the prefix match also covers its nested classes.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && "large-record-action".equals(t.getName())) {
                return true;
            }
            for (StackTraceElement f : t.getStackTrace()) {
                if (f.getClassName().startsWith(LargeRecordBroadcastReceiver.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private ShadowAlarmManager.ScheduledAlarm tickAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Ticks are recognised by the action of the intent saved in their PendingIntent, so
            // other scheduled alarms are ignored.
            if ("com.quanoria.feedmonitor.LARGE_WIDGET_TICK".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** The alarm goes off: it is taken off the schedule and its broadcast delivered. */
    private void fireTick() throws Exception {
        // Any re-arm the receiver makes shows up as a new scheduled alarm only after settle
        // returns.
        alarms.fireAlarm(tickAlarm());
        settle();
    }

    /** Row containers of a drawn list, dividers left out. */
    private List<Integer> rows(int widget, int listId) {
        ViewGroup list = (ViewGroup) view(widget, listId);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i += 2) {
            out.add(list.getChildAt(i).getId());
        }
        return out;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsFollowConfiguredOrderNormalised() throws Exception {
        // Large config: " sleep" is trimmed, the second sleep and the unknown "nap" are dropped,
        // giving sleep, feed and then the remaining defaults bottle, diaper, suck. Medium: suck
        // keeps slot one, "nap" in slot two falls back to bottle, and feed as a third entry is
        // ignored.
        prefs().edit().putString("largeWidgetRenderTypeConfig", "[\" sleep\",\"feed\",\"sleep\",\"nap\"]")
                .putString("mediumQuickRecordRenderTypes", "[\"suck\",\"nap\",\"feed\"]").commit();
        int large = placeLarge();
        int medium = widgets.createWidget(MediumQuickRecordWidgetProvider.class, R.layout.widget_medium_quick_shell);

        assertEquals(Arrays.asList(R.id.lr_sleep_container, R.id.lr_feed_container, R.id.lr_bottle_container,
                R.id.lr_diaper_container, R.id.lr_suck_container), rows(large, R.id.large_widget_list));
        // Five rows plus four dividers between them make nine children.
        assertEquals(9, ((ViewGroup) view(large, R.id.large_widget_list)).getChildCount());
        assertEquals(Arrays.asList(R.id.lr_suck_container, R.id.lr_bottle_container),
                rows(medium, R.id.medium_quick_widget_list));
        // The icon column opens the app.
        assertEquals(MainActivity.class.getName(), shadowOf(clickIntent(medium, R.id.lr_suck_left_column))
                .getSavedIntent().getComponent().getClassName());
        SmallMediumWidgetsTest.assertTextsWhole(widgets.getViewFor(medium), 250, 110);

        // At the declared minimum size every row fits and each text shows whole, a 3-digit amount too.
        prefs().edit().putString("largeWidgetRenderTypeConfig", "[\"sleep\",\"bottle\",\"feed\",\"diaper\",\"suck\"]")
                .putString("widgetData", "{'bottleShow':true,'bottleTime':" + (System.currentTimeMillis() - 1_202_000L)
                        + ",'bottleAmount':150}").commit();
        // A fresh widget is placed so its first draw uses the new preferences.
        int sized = placeLarge();
        assertEquals("150ml", text(sized, R.id.lr_bottle_amount_text));
        SmallMediumWidgetsTest.assertTextsWhole(widgets.getViewFor(sized), 250, 250);
    }

    @Test
    public void feedRowTimesBothSidesAndSaveClosesTheRunningSide() throws Exception {
        int w = placeLarge();
        tap(w, R.id.lr_feed_save); // nothing timed yet: nothing is sent
        assertFalse(widgetData().has("feedShow"));

        // Starting a side shows its running chronometer and arms the tick alarm.
        tap(w, R.id.lr_feed_left_btn);
        assertTrue(shown(w, R.id.lr_feed_left_chrono));
        assertNotNull(tickAlarm());
        // Real time has to pass because timed amounts are whole seconds; 1.1 s makes each side at
        // least 1.
        Thread.sleep(1_100);
        tap(w, R.id.lr_feed_right_btn); // switch: left keeps its time, right runs
        assertTrue(shown(w, R.id.lr_feed_left_time) && !shown(w, R.id.lr_feed_left_chrono));
        assertTrue(shown(w, R.id.lr_feed_right_chrono));
        Thread.sleep(1_100);
        tap(w, R.id.lr_feed_right_btn); // stop
        // The draft still holds both sides after a stop; they are cleared only by a successful
        // save.
        FeedTimerDraft timed = LargeRecordWidgetPrefsHelper.readFeedDraft(ctx);
        assertTrue(timed.amountASec > 0 && timed.amountBSec > 0);
        assertEquals(WidgetChronometer.formatElapsedColons(timed.amountBSec), text(w, R.id.lr_feed_right_time));
        // With no side running the tick is expected to be cancelled.
        assertNull(tickAlarm());
        tap(w, R.id.lr_feed_left_btn); // running again when saved
        assertNotNull(tickAlarm());

        tap(w, R.id.lr_feed_save);
        JSONObject data = widgetData();
        assertTrue(data.getBoolean("feedShow"));
        // The left side was running at save time and is closed first, so its stored duration is at
        // least the earlier seconds; the right side was stopped, so its value matches exactly,
        // seconds times 1000.
        assertTrue(data.getLong("feedLeftDuration") >= timed.amountASec * 1000L);
        assertEquals(timed.amountBSec * 1000L, data.getLong("feedRightDuration"));
        assertEquals(0, LargeRecordWidgetPrefsHelper.readFeedDraft(ctx).amountASec); // cleared after the 200
        assertNull(tickAlarm()); // the running left side was closed first
        assertFalse(shown(w, R.id.lr_feed_left_time));
        // After saving, the subtitle shows a running chronometer from the new record instead of
        // the side times.
        assertTrue(shown(w, R.id.lr_feed_subtitle_chrono));
        assertEquals("亲喂已记录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bottleRowTogglesTypeStepsBy5AndSaves() throws Exception {
        int w = placeLarge();
        tap(w, R.id.lr_bottle_save); // 0 ml and no earlier bottle: nothing is sent
        assertFalse(widgetData().has("milkShow"));

        // Toggling the type once switches the label; minus at 0 ml stays at 0, which shows the
        // lower clamp.
        taps(w, R.id.lr_bottle_type_btn, R.id.lr_bottle_minus_btn);
        assertEquals("配方奶", text(w, R.id.lr_bottle_type_text));
        assertEquals("0ml", text(w, R.id.lr_bottle_amount_text));
        // 0 + 5 + 5 - 5 = 5 ml.
        taps(w, R.id.lr_bottle_plus_btn, R.id.lr_bottle_plus_btn, R.id.lr_bottle_minus_btn);
        assertEquals("5ml", text(w, R.id.lr_bottle_amount_text));
        tap(w, R.id.lr_bottle_save);
        // This type is saved under the milk* keys.
        assertTrue(widgetData().getBoolean("milkShow"));
        assertEquals(5L, widgetData().getLong("milkAmount"));
        assertTrue(shown(w, R.id.lr_bottle_subtitle_chrono));

        // The amount is not reset by saving, so toggling back and adding 5 gives 10 ml, saved as
        // bottleAmount while milkAmount keeps the earlier 5.
        taps(w, R.id.lr_bottle_type_btn, R.id.lr_bottle_plus_btn, R.id.lr_bottle_save);
        assertEquals("瓶装母乳", text(w, R.id.lr_bottle_type_text));
        assertEquals(10L, widgetData().getLong("bottleAmount"));
        assertEquals(5L, widgetData().getLong("milkAmount"));
    }

    @Test
    public void diaperRowCyclesFourTypesAndSaves() throws Exception {
        int w = placeLarge();
        List<String> seen = new ArrayList<>();
        // Four taps cycle through all four labels and return to the starting type, which is the
        // one saved next.
        for (int i = 0; i < 4; i++) {
            tap(w, R.id.lr_diaper_type_btn);
            seen.add(text(w, R.id.lr_diaper_type_text));
        }
        assertEquals(Arrays.asList("臭臭", "小便+臭臭", "干爽", "小便"), seen);
        tap(w, R.id.lr_diaper_save);
        assertTrue(widgetData().getBoolean("diaperPee"));
        assertFalse(widgetData().getBoolean("diaperPoop"));

        // One more tap moves to the first label again, and its save sets diaperPoop instead of
        // diaperPee.
        taps(w, R.id.lr_diaper_type_btn, R.id.lr_diaper_save);
        assertTrue(widgetData().getBoolean("diaperPoop"));
        assertFalse(widgetData().getBoolean("diaperPee"));
        // The chosen type stays selected after a save.
        assertEquals("臭臭", text(w, R.id.lr_diaper_type_text));
        assertTrue(shown(w, R.id.lr_diaper_subtitle_chrono));
    }

    @Test
    public void sleepRowStartsWithServerIdAndSaveClosesThatRecord() throws Exception {
        int w = placeLarge();
        tap(w, R.id.lr_sleep_save); // no sleep running: ignored
        assertFalse(widgetData().has("sleeping"));

        // The start is sent to the server, and the returned record id is kept in the sleep draft
        // and in widgetData.
        tap(w, R.id.lr_sleep_toggle_btn);
        int started = LargeRecordWidgetPrefsHelper.readSleepDraft(ctx).recordId;
        assertTrue(started > 0);
        assertTrue(widgetData().getBoolean("sleeping"));
        assertEquals(started, widgetData().getInt("sleepRecordId"));
        assertFalse(shown(w, R.id.lr_sleep_toggle_btn));
        assertTrue(shown(w, R.id.lr_sleep_chrono_btn));
        assertNotNull(tickAlarm());

        // A short real wait so the stop time falls after the start time.
        Thread.sleep(20);
        tap(w, R.id.lr_sleep_save);
        // The stop is expected to clear the draft, switch widgetData to not sleeping, show the
        // toggle button again and cancel the tick.
        assertFalse(widgetData().getBoolean("sleeping"));
        assertTrue(widgetData().getBoolean("sleepShow"));
        assertEquals(0, LargeRecordWidgetPrefsHelper.readSleepDraft(ctx).timing);
        assertTrue(shown(w, R.id.lr_sleep_toggle_btn));
        assertNull(tickAlarm());

        // The stop updated the widget's start record and created one end record, so a sleep the
        // app starts now (dated a minute back) gets id + 2. With no draft, the widget draws it
        // running from widgetData and its save closes that record.
        String host = server.baseUrl();
        // postBatchCreateAndReturnIds returns the ids of the created records in order; the first
        // is the new start record.
        int[] ids = FeedTimerApiClient.postBatchCreateAndReturnIds(host, TOKEN, BABY, new JSONArray().put(
                SleepTimerRecordBuilder.buildStartRecord(BABY, "c1", System.currentTimeMillis() - 60_000L, "app")));
        assertEquals(started + 2, ids[0]);
        // widgetData is refreshed from the server's widget summary, then onUpdate is called
        // directly so the widget redraws from it without any sleep draft.
        prefs().edit().putString("widgetData",
                LargeRecordApiClient.postWidgetNormal(ctx, host, TOKEN, BABY).toString()).commit();
        new LargeRecordWidgetProvider().onUpdate(ctx, AppWidgetManager.getInstance(ctx), new int[] {w});
        assertFalse(shown(w, R.id.lr_sleep_toggle_btn));
        tap(w, R.id.lr_sleep_save);
        assertFalse(widgetData().getBoolean("sleeping"));
        // The start was dated 60_000 ms back, so the closed record lasts at least a minute.
        assertTrue(widgetData().getLong("sleepDuration") >= 60_000L);
        // 0 from the latest-start lookup means no open start record is left on the server.
        assertEquals(0, FeedTimerApiClient.fetchLatestSleepStRecordId(host, TOKEN, BABY));
    }

    @Test
    public void suckRowSwitchesSideStepsBy5AndSaves() throws Exception {
        int w = placeLarge();
        tap(w, R.id.lr_suck_save); // 0 ml: nothing is sent
        assertFalse(widgetData().has("suckShow"));

        // The type toggle selects the right side; minus at 0 stays at 0, then +5 +5 -5 leaves 5
        // ml.
        taps(w, R.id.lr_suck_type_btn, R.id.lr_suck_minus_btn, R.id.lr_suck_plus_btn, R.id.lr_suck_plus_btn,
                R.id.lr_suck_minus_btn);
        assertEquals("右", text(w, R.id.lr_suck_type_text));
        assertEquals("5ml", text(w, R.id.lr_suck_amount_text));
        tap(w, R.id.lr_suck_save);
        assertEquals(5L, widgetData().getLong("suckRightAmount"));

        // Toggling back selects the left side; the amount carries over, 5 + 5 = 10 ml, and the new
        // widgetData reports 0 for the right side.
        taps(w, R.id.lr_suck_type_btn, R.id.lr_suck_plus_btn, R.id.lr_suck_save);
        assertEquals("左", text(w, R.id.lr_suck_type_text));
        assertEquals(10L, widgetData().getLong("suckLeftAmount"));
        assertEquals(0L, widgetData().getLong("suckRightAmount"));
        assertTrue(shown(w, R.id.lr_suck_subtitle_chrono));
    }

    @Test
    public void unauthorizedSaveClearsSessionThenTapsOnlyOpenTheApp() throws Exception {
        // Rewrites the session with a token the server rejects.
        signIn(server.baseUrl(), "stale-token");
        int w = placeLarge();
        tap(w, R.id.lr_diaper_save);
        // The rejected save is expected to clear the token to "" and the baby id to "0" while
        // leaving widgetData without a diaper entry.
        assertEquals("", prefs().getString("widgetToken", null));
        assertEquals("0", prefs().getString("widgetBabyId", null));
        assertFalse(widgetData().has("diaperShow"));
        // The failed save itself opens no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // With the session cleared, a stepper tap opens MainActivity and leaves the amount at 0.
        tap(w, R.id.lr_bottle_plus_btn);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("0ml", text(w, R.id.lr_bottle_amount_text));
        assertEquals(0, LargeRecordWidgetPrefsHelper.getBottleAmount(ctx));
    }

    @Test
    public void savingStateShowsWhileSubmitRunsAndFailureKeepsTheChoice() throws Exception {
        // entered is released when a request reaches the server; release lets the handler answer,
        // so the test can look at the widget while a submit is in flight.
        Semaphore entered = new Semaphore(0);
        Semaphore release = new Semaphore(0);
        // A JDK HttpServer on a free loopback port that answers each request with 500 and no body
        // (-1), after waiting for release or up to 10 s.
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        held.createContext("/", ex -> {
            entered.release();
            try {
                release.tryAcquire(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // answer anyway
            }
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        held.start();
        try {
            signIn("http://127.0.0.1:" + held.getAddress().getPort(), TOKEN);
            int w = placeLarge();
            tap(w, R.id.lr_diaper_type_btn);
            // Sent without settle so the submit stays pending; one idle lets the receiver start
            // its work.
            clickIntent(w, R.id.lr_diaper_save).send();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(entered.tryAcquire(10, TimeUnit.SECONDS));
            // While the submit is in flight the subtitle and the save button are drawn in their
            // saving state.
            assertEquals("刚刚", text(w, R.id.lr_diaper_subtitle_empty));
            assertEquals(R.drawable.widget_diaper_save_saving_btn_bg,
                    shadowOf(view(w, R.id.lr_diaper_save_text).getBackground()).getCreatedFromResId());
            // The handler now answers 500: a failure toast is expected, the subtitle and button
            // return to their earlier state, and the chosen type is kept.
            release.release();
            settle();
            assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
            assertEquals("暂无记录", text(w, R.id.lr_diaper_subtitle_empty));
            assertEquals(R.drawable.widget_diaper_save_btn_bg,
                    shadowOf(view(w, R.id.lr_diaper_save_text).getBackground()).getCreatedFromResId());
            assertEquals("臭臭", text(w, R.id.lr_diaper_type_text));

            // A feed save pressed while a sleep start is being sent is turned away and shows
            // no lasting saving state; the timed seconds stay for the next save.
            tap(w, R.id.lr_feed_left_btn);
            // At least one full second is timed on the left side.
            Thread.sleep(1_100);
            // The sleep start request is held by the server, keeping the sleep-start pending flag
            // set.
            clickIntent(w, R.id.lr_sleep_toggle_btn).send();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(entered.tryAcquire(10, TimeUnit.SECONDS));
            clickIntent(w, R.id.lr_feed_save).send();
            shadowOf(Looper.getMainLooper()).idle();
            // Waits only for the action threads, since settle would also wait on the pending sleep
            // start, which cannot end until release.
            while (Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.isAlive() && "large-record-action".equals(t.getName()))) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            release.release();
            settle();
            assertEquals(R.drawable.widget_feed_save_btn_bg,
                    shadowOf(view(w, R.id.lr_feed_save_text).getBackground()).getCreatedFromResId());
            assertTrue(LargeRecordWidgetPrefsHelper.readFeedDraft(ctx).amountASec > 0);
        } finally {
            // Releases two permits so any handler still waiting is freed before the server stops
            // with no delay.
            release.release(2);
            held.stop(0);
        }
    }

    @Test
    public void tickAlarmFollowsRunningTimersAndPlacedWidgets() throws Exception {
        // A feed started from a widget that is no longer placed: the first tick turns itself off.
        ctx.sendBroadcast(new Intent("com.quanoria.feedmonitor.LARGE_WIDGET_FEED_LEFT")
                .setClassName(ctx, LargeRecordBroadcastReceiver.class.getName()));
        settle();
        // The first tick finds no placed widget and does not re-arm itself.
        fireTick();
        assertNull(tickAlarm());

        // Placing a medium widget while the feed runs arms it again, and each tick re-arms it.
        int w = widgets.createWidget(MediumQuickRecordWidgetProvider.class, R.layout.widget_medium_quick_shell);
        // Firing the re-armed tick schedules another, since the feed is still running.
        fireTick();
        assertNotNull(tickAlarm());
        // Tapping the running side stops it, and the tick is cancelled with it.
        tap(w, R.id.lr_feed_left_btn); // stop
        assertNull(tickAlarm());
    }
}
