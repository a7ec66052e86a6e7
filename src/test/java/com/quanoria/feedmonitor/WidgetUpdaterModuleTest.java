/*
 * Starts MainActivity so its React context exists, takes the WidgetUpdater native module from it
 * and calls the module's methods as JavaScript would. It then checks preferences, scheduled
 * alarms, WorkManager jobs and the redrawn widgets. Redraws arrive as update broadcasts, so every
 * read of a widget first goes through deliverUpdates, which hands each sent update intent to the
 * provider it names. startApp initialises WorkManager before the activity is built. The periodic
 * feed refresh test also starts a WidgetBackendServer and drives the WorkManager job through the
 * test driver.
 */
package com.quanoria.feedmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quanoria.backend.WidgetBackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/** WidgetUpdater as JavaScript calls it: the module from the started MainActivity's React context. */
@RunWith(RobolectricTestRunner.class)
public class WidgetUpdaterModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * The preferences file the tests write widgetData into and read the stored render type
     * settings back from.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("feed_monitor_preferences", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;
    private WidgetUpdaterModule module;

    @Before
    public void startApp() {
        // Robolectric creates no manifest providers, so androidx.startup's WorkManagerInitializer
        // never runs; the timer widgets' onEnabled needs a WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // setup drives the activity through create, start and resume. onCreate creates the React
        // context the module is taken from.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        module = (WidgetUpdaterModule) controller.get().getReactActivityDelegate().getCurrentReactContext()
                .getNativeModule("WidgetUpdater");
    }

    @After
    public void closeApp() {
        // Closing destroys the activity, which tells the React context its host is gone.
        controller.close();
    }

    /**
     * Delivers the update broadcasts sent so far to the provider each names, as the system does;
     * Robolectric also hands an explicit broadcast to every receiver whose filter has its action,
     * so each other provider would redraw the widget with its own layout.
     */
    private void deliverUpdates() throws Exception {
        // Idle first, so work posted to the main looper has run before the sent broadcasts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Only explicit update broadcasts are taken. Each goes to a new instance of the named
            // provider class, built through its public no-argument constructor.
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction()) && sent.getComponent() != null) {
                ((BroadcastReceiver) Class.forName(sent.getComponent().getClassName())
                        .getConstructor().newInstance()).onReceive(app, sent);
            }
        }
        // Clearing stops the next read from delivering the same updates again.
        shadowOf(app).clearBroadcastIntents();
    }

    private String text(int widgetId, int viewId) throws Exception {
        deliverUpdates();
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private List<Integer> rows(int widgetId, int listId) throws Exception {
        deliverUpdates();
        // Children without an id are skipped, so the list holds only the row containers, in drawn
        // order.
        ViewGroup list = widgets.getViewFor(widgetId).findViewById(listId);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getId() != View.NO_ID) {
                ids.add(list.getChildAt(i).getId());
            }
        }
        return ids;
    }

    private boolean sleepTickScheduled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // True when any scheduled alarm's PendingIntent carries the sleep timer tick action.
        return alarms.getScheduledAlarms().stream().anyMatch(a -> a.operation != null
                && "com.quanoria.feedmonitor.SLEEP_TIMER_TICK".equals(shadowOf(a.operation).getSavedIntent().getAction()));
    }

    @Test
    public void updateAndroidWidgetRedrawsEveryPlacedKind() throws Exception {
        int bottle = widgets.createWidget(SmallBottleWidgetProvider.class, R.layout.widget_small_layout);
        int diaper = widgets.createWidget(SmallDiaperWidgetProvider.class, R.layout.widget_small_layout);
        int feed = widgets.createWidget(FeedTimerWidgetProvider.class, R.layout.widget_feed_timer);
        int sleep = widgets.createWidget(SleepTimerWidgetProvider.class, R.layout.widget_sleep_timer);
        // There is no widgetData yet, so the bottle shows the no-records text.
        assertEquals("暂无记录", text(bottle, R.id.value));
        long now = System.currentTimeMillis();
        // commit writes synchronously, so the module reads the new data on its next call.
        prefs.edit().putString("widgetData", new JSONObject()
                .put("bottleShow", true).put("bottleTime", now - 60_000).put("bottleAmount", 120)
                .put("diaperShow", true).put("diaperTime", now - 60_000).put("diaperPoop", true)
                .put("feedShow", true).put("feedTime", now - 60_000).put("feedLeftDuration", 90_000)
                .put("sleepShow", true).put("sleepTime", now - 60_000).put("sleepDuration", 3_720_000)
                .toString()).commit();

        module.updateAndroidWidget();
        // bottleAmount 120 gives 120ml, and diaperPoop true gives the poop label.
        assertEquals("120ml", text(bottle, R.id.value));
        assertEquals("臭臭", text(diaper, R.id.value));
        // feedLeftDuration 90_000 ms shows as 01:30. sleepDuration 3_720_000 ms, or 62 minutes,
        // shows as 1 hour 2 minutes.
        assertEquals("01:30", text(feed, R.id.feed_timer_left_static_time));
        assertEquals("1小时2分钟", text(sleep, R.id.sleep_timer_main_static));

        // Unreadable widgetData reads as no records instead of failing the refresh.
        prefs.edit().putString("widgetData", "{bottleShow").commit();
        module.updateAndroidWidget();
        assertEquals("暂无记录", text(bottle, R.id.value));
        assertEquals("暂无记录", text(diaper, R.id.value));
    }

    @Test
    public void renderTypeConfigIsStoredAndQuickRecordWidgetsRedrawInThatOrder() throws Exception {
        int large = widgets.createWidget(LargeRecordWidgetProvider.class, R.layout.widget_large_shell);
        int medium = widgets.createWidget(MediumQuickRecordWidgetProvider.class, R.layout.widget_medium_quick_shell);
        // The large widget's five rows in their default order, used when no render type config is
        // stored.
        List<Integer> defaultOrder = List.of(R.id.lr_feed_container, R.id.lr_bottle_container,
                R.id.lr_diaper_container, R.id.lr_sleep_container, R.id.lr_suck_container);
        assertEquals(defaultOrder, rows(large, R.id.large_widget_list));

        // The sync variant only stores; the persist variant stores and redraws.
        module.syncLargeWidgetRenderTypeConfig("[\"sleep\",\"suck\"]");
        assertEquals("[\"sleep\",\"suck\"]", prefs.getString("largeWidgetRenderTypeConfig", null));
        assertEquals(defaultOrder, rows(large, R.id.large_widget_list));
        // The listed types come first in the given order, then the rest keep their default order:
        // sleep, suck, feed, bottle, diaper.
        module.persistLargeWidgetRenderTypeConfigAndUpdateWidgets("[\"sleep\",\"suck\"]");
        assertEquals(List.of(R.id.lr_sleep_container, R.id.lr_suck_container, R.id.lr_feed_container,
                R.id.lr_bottle_container, R.id.lr_diaper_container), rows(large, R.id.large_widget_list));

        // The medium widget shows exactly the listed types, two here, in the given order.
        module.persistMediumQuickRecordRenderTypesAndUpdateWidgets("[\"diaper\",\"sleep\"]");
        assertEquals(List.of(R.id.lr_diaper_container, R.id.lr_sleep_container),
                rows(medium, R.id.medium_quick_widget_list));
        // A null list from JavaScript is stored as "" and the widget falls back to its default pair.
        module.persistMediumQuickRecordRenderTypesAndUpdateWidgets(null);
        assertEquals("", prefs.getString("mediumQuickRecordRenderTypes", null));
        // The default pair is feed, then bottle.
        assertEquals(List.of(R.id.lr_feed_container, R.id.lr_bottle_container),
                rows(medium, R.id.medium_quick_widget_list));
    }

    @Test
    public void sleepDraftSyncStartsTimerWidgetAndTickAndClearStopsThem() throws Exception {
        int sleep = widgets.createWidget(SleepTimerWidgetProvider.class, R.layout.widget_sleep_timer);
        assertEquals("开始睡眠", text(sleep, R.id.sleep_timer_btn_label));

        // A null referId from JavaScript is stored as "".
        module.syncSleepTimerDraft(System.currentTimeMillis() - 90_000, null, 42.7);
        SleepTimerDraft draft = SleepTimerPrefsHelper.readDraft(app);
        assertEquals(1, draft.timing);
        assertEquals(42, draft.recordId);
        assertEquals("", draft.referId);
        // Syncing a running draft schedules the tick alarm and switches the button label to end
        // sleep.
        assertTrue(sleepTickScheduled());
        assertEquals("结束睡眠", text(sleep, R.id.sleep_timer_btn_label));

        // Clearing resets timing to 0, cancels the tick alarm and puts the start label back.
        module.clearSleepTimerDraft();
        assertEquals(0, SleepTimerPrefsHelper.readDraft(app).timing);
        assertFalse(sleepTickScheduled());
        assertEquals("开始睡眠", text(sleep, R.id.sleep_timer_btn_label));
    }

    /** Network up and the period over: the test scheduler runs the job, started from the main thread. */
    private void runPeriod(UUID job) {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        driver.setAllConstraintsMet(job);
        driver.setPeriodDelayMet(job);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedTimerConfigSchedulesRefreshThatMergesServerDataUntilLogout() throws Exception {
        WidgetBackendServer server = new WidgetBackendServer(0, "token");
        server.start();
        try {
            FeedTimerDraft fed = new FeedTimerDraft();
            // A feed record created a minute ago with 90 s on the left side, so the merged data
            // below shows 01:30.
            fed.recordOrderWallMs = System.currentTimeMillis() - 60_000;
            fed.amountASec = 90;
            assertEquals(200, LargeRecordApiClient.postBatchCreateOneRecord(server.baseUrl(), "token", 7,
                    LargeRecordRecordBuilder.buildFeedRecord(7, "c", fed)));
            int feed = widgets.createWidget(FeedTimerWidgetProvider.class, R.layout.widget_feed_timer);
            // widgetData holds only a local field, which the refresh has to keep when it merges in
            // server data.
            prefs.edit().putString("widgetData", "{\"foodContent\":\"粥\"}").commit();
            WorkManager workManager = WorkManager.getInstance(app);

            // A stale token gets 401 and the run leaves widgetData as it was.
            module.syncFeedTimerConfig(server.baseUrl(), "stale", "7", "c");
            // syncFeedTimerConfig enqueues one unique periodic job. 15 minutes is WorkManager's
            // shortest allowed period.
            List<WorkInfo> jobs = workManager.getWorkInfosForUniqueWork("FeedTimerWidgetPeriodicRefresh").get();
            UUID job = jobs.get(0).getId();
            assertEquals(15 * 60_000L, jobs.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
            runPeriod(job);
            // The run that got 401 left widgetData unchanged.
            assertEquals("{\"foodContent\":\"粥\"}", prefs.getString("widgetData", null));

            module.syncFeedTimerConfig(server.baseUrl(), "token", "7", "c");
            jobs = workManager.getWorkInfosForUniqueWork("FeedTimerWidgetPeriodicRefresh").get();
            // Syncing again with the right token keeps the same unique job rather than adding a
            // second one.
            assertEquals(List.of(job), jobs.stream().map(WorkInfo::getId).collect(Collectors.toList()));
            runPeriod(job);
            // After the run, foodContent survives and feedShow comes from the server record.
            JSONObject data = new JSONObject(prefs.getString("widgetData", "{}"));
            assertEquals("粥", data.getString("foodContent"));
            assertTrue(data.getBoolean("feedShow"));
            assertEquals("01:30", text(feed, R.id.feed_timer_left_static_time));

            // Logout clears credentials and the running feed draft, cancels the job and redraws.
            FeedTimerDraft timing = new FeedTimerDraft();
            // activeSide 0 makes the draft a running feed, so the redraw hides the ago container.
            timing.activeSide = 0;
            FeedTimerPrefsHelper.writeDraft(app, timing);
            module.updateAndroidWidget();
            assertEquals(View.GONE, widgets.getViewFor(feed).findViewById(R.id.feed_timer_ago_container).getVisibility());
            module.clearFeedTimerWidgetSession();
            // After logout the token is empty and the baby id is 0.
            assertEquals("", FeedTimerPrefsHelper.getToken(app));
            assertEquals(0, FeedTimerPrefsHelper.getBabyId(app));
            assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(job).get().getState());
            // The session clear sends updates. Delivering them shows the ago container again now
            // that the draft is gone.
            deliverUpdates();
            assertEquals(View.VISIBLE, widgets.getViewFor(feed).findViewById(R.id.feed_timer_ago_container).getVisibility());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
