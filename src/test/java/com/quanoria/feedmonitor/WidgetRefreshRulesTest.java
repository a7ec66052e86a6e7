/*
 * Places widgets through Robolectric's AppWidgetManager shadow and stores widgetData and
 * calendarData strings through SmallMediumWidgetsTest.put. It then checks what the drawn views
 * show after clock and system broadcasts, after the minute refresh alarm fires, and under the text
 * or chronometer display of record ages. The device check for text mode and the age and duration
 * formatters of WidgetChronometer, WidgetDataManager and WidgetDataItem are also run directly on
 * fixed numbers. After each broadcast the main looper is idled before any view is read.
 */
package com.quanoria.feedmonitor;

import static com.quanoria.feedmonitor.SmallMediumWidgetsTest.put;
import static com.quanoria.feedmonitor.SmallMediumWidgetsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.LocalDate;

/** Clock broadcasts, the minute refresh alarm, the text-mode rule and the age formats. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Shadow of the alarm manager, used to read the refresh alarms the providers schedule.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    private static void bottle(long amount) {
        // org.json's parser accepts the single-quoted keys. bottleTime is the current time.
        put("widgetData", "{'bottleShow':true,'bottleTime':" + System.currentTimeMillis()
                + ",'bottleAmount':" + amount + "}");
    }

    /** Sets today's feed count in calendarData. */
    private static void feedsToday(int count) {
        put("calendarData", "[{'calendarType':2,'date':'" + LocalDate.now() + "','count':" + count + "}]");
    }

    private static String todayCount(View calendar) {
        // Finds today's cell in the calendar grid by day of month and returns its count text.
        return text(CalendarWidgetsTest.cell(calendar.findViewById(R.id.calendar_grid),
                LocalDate.now().getDayOfMonth()), R.id.count);
    }

    @Test
    public void clockBootZoneAndReplaceBroadcastsRedrawPlacedWidgets() {
        int small = widgets.createWidget(SmallBottleWidgetProvider.class, R.layout.widget_small_layout);
        int medium = widgets.createWidget(MediumWidgetProvider.class, R.layout.widget_medium_layout);
        int calendar = widgets.createWidget(CalenderWidgetFeedProvider.class, R.layout.widget_calendar_feed_layout);
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, "android.intent.action.TIME_SET",
                Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED};
        // Expected bottle text per action. The third run overwrites widgetData with unparsable
        // text, so both bottle views fall back to the no-records text. calendarData stays valid,
        // so the calendar still shows 3.
        String[] shown = {"10ml", "20ml", "暂无记录", "40ml"};
        for (int i = 0; i < actions.length; i++) {
            bottle((i + 1) * 10);
            feedsToday(i + 1);
            if (i == 2) {
                put("widgetData", "not json");
            }
            app.sendBroadcast(new Intent(actions[i]));
            // Broadcasts are queued on the main looper. Idling it runs the receivers before the
            // views are read.
            shadowOf(Looper.getMainLooper()).idle();
            // The action is the assertion message, so a failure names the broadcast that did not
            // redraw.
            assertEquals(actions[i], shown[i], text(widgets.getViewFor(small), R.id.value));
            ViewGroup records = widgets.getViewFor(medium).findViewById(R.id.records);
            assertEquals(actions[i], shown[i], text(records.getChildAt(0), R.id.value));
            assertEquals(actions[i], String.valueOf(i + 1), todayCount(widgets.getViewFor(calendar)));
        }

        // Not a HyperOS device, so the widgets count by themselves and the text refresh draws nothing.
        bottle(50);
        app.sendBroadcast(new Intent(WidgetClockChangeReceiver.ACTION_REFRESH_TEXT)
                .setClass(app, WidgetClockChangeReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Still the 40ml from the last broadcast, though bottle(50) was written just before.
        assertEquals("40ml", text(widgets.getViewFor(small), R.id.value));

        // In text mode a tick redraws the placed widgets, calendars included.
        feedsToday(9);
        // Called directly rather than through a broadcast. The small widget now picks up the 50ml
        // written above and the calendar picks up the count 9.
        new WidgetClockChangeReceiver().refreshTextWhenInteractive(app, Intent.ACTION_TIME_TICK);
        assertEquals("50ml", text(widgets.getViewFor(small), R.id.value));
        assertEquals("9", todayCount(widgets.getViewFor(calendar)));
    }

    @Test
    public void updateQueuesMinuteRefreshThatRedrawsWhenItFires() {
        // Refusing exact alarms makes the provider take its inexact path, whose heuristic window
        // is checked below.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        bottle(30);
        int id = widgets.createWidget(SmallBottleWidgetProvider.class, R.layout.widget_small_layout);
        ScheduledAlarm inexact = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, inexact.type);
        assertEquals(SystemClock.elapsedRealtime() + 60_000L, inexact.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, inexact.getWindowLengthMs());
        assertTrue(inexact.allowWhileIdle);
        // The alarm's PendingIntent holds an explicit update broadcast back to the bottle
        // provider, for the one widget placed so far.
        Intent update = shadowOf(inexact.operation).getSavedIntent();
        assertEquals(SmallBottleWidgetProvider.class.getName(), update.getComponent().getClassName());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertArrayEquals(new int[] {id}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        // Exact alarms are allowed from here, so the next scheduling uses an exact window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        bottle(40);
        // A second widget's update names only its own id; the alarm still carries both.
        int second = widgets.createWidget(SmallBottleWidgetProvider.class, R.layout.widget_small_layout);
        // Robolectric hands an explicit broadcast to every receiver whose filter matches, so the
        // alarm's intent is delivered to its one target as the system does.
        widgets.getAppWidgetProviderFor(id).onReceive(app, update);
        // Delivering the saved update redraws with the 40ml written after the first alarm was
        // queued.
        assertEquals("40ml", text(widgets.getViewFor(id), R.id.value));
        // getNextScheduledAlarm removes the alarm it returns from the shadow's list, as at the
        // first check.
        ScheduledAlarm exact = alarms.getNextScheduledAlarm();
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, exact.getWindowLengthMs());
        assertEquals(SystemClock.elapsedRealtime() + 60_000L, exact.triggerAtTime);
        assertArrayEquals(new int[] {id, second},
                shadowOf(exact.operation).getSavedIntent().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        // The small feed widget keeps its own exact wall-clock alarm for every placed feed widget,
        // until the last one is removed.
        int feed1 = widgets.createWidget(SmallFeedWidgetProvider.class, R.layout.widget_small_layout);
        int feed2 = widgets.createWidget(SmallFeedWidgetProvider.class, R.layout.widget_small_layout);
        // peekNextScheduledAlarm leaves the alarm in the list. That lets the emptiness check after
        // the disable broadcast show whether the provider cancelled it.
        ScheduledAlarm feed = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, feed.type);
        // The trigger is on the wall clock, so it is compared within 2 s: currentTimeMillis is
        // read again here, after scheduling.
        assertEquals(System.currentTimeMillis() + 60_000L, feed.triggerAtTime, 2_000L);
        Intent feedUpdate = shadowOf(feed.operation).getSavedIntent();
        assertEquals(SmallFeedWidgetProvider.class.getName(), feedUpdate.getComponent().getClassName());
        assertArrayEquals(new int[] {feed1, feed2}, feedUpdate.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        // The system sends ACTION_APPWIDGET_DISABLED when the last widget of a provider is
        // removed. Here it is handed straight to the provider.
        widgets.getAppWidgetProviderFor(feed1).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void textModeOnlyOnXiaomiFamilyHyperOsFrom4040() {
        assertTrue(WidgetChronometer.usesText("Xiaomi", "Xiaomi", "OS4.0.4.0.VNCCNXM"));
        assertTrue(WidgetChronometer.usesText("xiaomi", "other", " os4.0.10.0 "));
        assertTrue(WidgetChronometer.usesText("other", "Redmi", "OS4.1.0.0"));
        assertTrue(WidgetChronometer.usesText("other", "POCO", "OS5.0.0.0"));
        assertFalse(WidgetChronometer.usesText("Xiaomi", "Xiaomi", "OS4.0.3.9"));
        assertFalse(WidgetChronometer.usesText("Xiaomi", "Xiaomi", "OS3.9.9.9"));
        assertFalse(WidgetChronometer.usesText("Xiaomi", "Xiaomi", "V14.0.4.0.TKHCNXM"));
        assertFalse(WidgetChronometer.usesText("Xiaomi", "Xiaomi", "OS4.0.4"));
        assertFalse(WidgetChronometer.usesText("Xiaomi", "Xiaomi", null));
        assertFalse(WidgetChronometer.usesText("samsung", "samsung", "OS4.0.4.0"));
        // The no-argument form is false in this test environment.
        assertFalse(WidgetChronometer.usesText());
    }

    @Test
    public void textModeShowsStaticAgeAndChronometerModeStopsOnFutureRecord() {
        long now = 100_000_000L;
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_small_layout);
        // Text mode with a record 5_400_000 ms (90 minutes) old: the chronometer is hidden and the
        // static text shows 1 hour 30 minutes ago.
        WidgetChronometer.bindRecord(views, R.id.time_difference, R.id.time_difference_text,
                now - 5_400_000L, now, true);
        View view = views.apply(app, new FrameLayout(app));
        assertEquals(View.GONE, view.findViewById(R.id.time_difference).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.time_difference_text).getVisibility());
        assertEquals("1小时30分钟前", text(view, R.id.time_difference_text));

        // A record time of 0 empties the text and leaves it INVISIBLE rather than GONE.
        WidgetChronometer.bindRecord(views, R.id.time_difference, R.id.time_difference_text, 0L, now, true);
        // reapply runs the new actions on the view already inflated above.
        views.reapply(app, view);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.time_difference_text).getVisibility());
        assertEquals("", text(view, R.id.time_difference_text));

        // Chronometer mode with a record one minute in the future: the text view is hidden and the
        // chronometer shows just now rather than a negative age.
        WidgetChronometer.bindRecord(views, R.id.time_difference, R.id.time_difference_text,
                now + 60_000L, now, false);
        views.reapply(app, view);
        assertEquals(View.GONE, view.findViewById(R.id.time_difference_text).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.time_difference).getVisibility());
        assertEquals("刚刚", text(view, R.id.time_difference));
    }

    @Test
    public void agesAndDurationsFormat() {
        long now = 100_000_000L;
        // 0 and a future time both give just now, as does any age under 60 000 ms. Minutes are
        // whole, so 59 999 ms still counts as under a minute.
        assertEquals("刚刚", WidgetChronometer.formatRecordAge(0L, now));
        assertEquals("刚刚", WidgetChronometer.formatRecordAge(now + 1, now));
        assertEquals("刚刚", WidgetChronometer.formatRecordAge(now - 59_999L, now));
        assertEquals("5分钟前", WidgetChronometer.formatRecordAge(now - 300_000L, now));
        assertEquals("1小时30分钟前", WidgetChronometer.formatRecordAge(now - 5_400_000L, now));
        // 7_259_000 ms is 2 h 0 min 59 s. The zero minutes are dropped and the seconds are not
        // shown.
        assertEquals("2小时前", WidgetChronometer.formatRecordAge(now - 7_259_000L, now));
        assertEquals("01:05", WidgetChronometer.formatElapsedColons(65));
        // The argument is in seconds. 3725 is 1:02:05: the hours are unpadded and appear only when
        // non-zero, while minutes and seconds take two digits. A negative count gives 00:00.
        assertEquals("1:02:05", WidgetChronometer.formatElapsedColons(3725));
        assertEquals("00:00", WidgetChronometer.formatElapsedColons(-5));

        long t = System.currentTimeMillis();
        // Times relative to now: bottle 5_430_000 ms ago (1 h 30 min 30 s), milk 7_230_000 ms ago
        // (2 h 0 min 30 s), diaper 30 s ago. Suck is 10 minutes ahead and reads as just now, like
        // the future record above.
        put("widgetData", "{'bottleTime':" + (t - 5_430_000L) + ",'milkTime':" + (t - 7_230_000L)
                + ",'diaperTime':" + (t - 30_000L) + ",'suckTime':" + (t + 600_000L) + "}");
        WidgetDataManager data = new WidgetDataManager(app);
        assertEquals("1小时30分钟前", data.getTimeDiffString("bottle"));
        assertEquals("2小时前", data.getTimeDiffString("milk"));
        assertEquals("刚刚", data.getTimeDiffString("diaper"));
        assertEquals("刚刚", data.getTimeDiffString("suck"));

        WidgetDataItem item = new WidgetDataItem(app, "sleep");
        // 3_725_000 ms is 1 h 2 min 5 s, and the seconds are dropped. Under a minute, only seconds
        // show. 500 ms, below one second, gives an empty string.
        assertEquals("1小时2分钟", item.getDurationString(3_725_000L));
        assertEquals("45秒", item.getDurationString(45_000L));
        assertEquals("", item.getDurationString(500L));
    }
}
