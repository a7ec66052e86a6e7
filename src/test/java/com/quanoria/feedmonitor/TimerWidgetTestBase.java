package com.quanoria.feedmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.quanoria.backend.WidgetBackendServer;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * Set-up shared by the timer widget tests: the backend stand-in on a free port, the widget session
 * as WidgetUpdaterModule.syncFeedTimerConfig stores it, taps on the drawn buttons and waits for the
 * receivers' worker threads. The app's own classes are instrumented so that their
 * System.currentTimeMillis reads Robolectric's clock, which the tests set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quanoria.feedmonitor")
public abstract class TimerWidgetTestBase {
    static final String TOKEN = "test-token";
    static final int BABY = 7;
    static final long T0 = 1_700_000_000_000L;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    WidgetBackendServer server;

    @Before
    public void startBackend() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        server = new WidgetBackendServer(0, TOKEN);
        server.start();
        session(server.baseUrl(), TOKEN);
        clock(T0);
        // Robolectric hands an explicit broadcast to every receiver whose filter matches too, so the
        // other providers would draw their layouts into the placed widget; a device delivers the
        // updaters' explicit APPWIDGET_UPDATE to the named provider only.
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (w.broadcastReceiver instanceof AppWidgetProvider && w.broadcastReceiver.getClass() != provider()) {
                app.unregisterReceiver(w.broadcastReceiver);
            }
        }
    }

    abstract Class<? extends AppWidgetProvider> provider();

    abstract int layout();

    /** Places a widget: the launcher binds it and delivers APPWIDGET_UPDATE, so onUpdate draws it. */
    int place() {
        return widgets.createWidget(provider(), layout());
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    void session(String host, String token) {
        FeedTimerPrefsHelper.prefs(app).edit()
                .putString("widgetApiHost", host)
                .putString("widgetToken", token)
                .putString("widgetBabyId", String.valueOf(BABY))
                .putString("widgetCooperateId", "c1")
                .commit();
    }

    static void clock(long wallMs) {
        SystemClock.setCurrentTimeMillis(wallMs);
    }

    /** Clicks a drawn view as the launcher does: its click PendingIntent is sent. */
    void press(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
    }

    void tap(int widgetId, int viewId) {
        press(widgetId, viewId);
        settle();
    }

    /** Sends the operation of the next scheduled alarm, leaving it scheduled unless the code cancels it. */
    void fireTick() throws Exception {
        alarms.peekNextScheduledAlarm().operation.send();
        settle();
    }

    /** Waits until no receiver work runs: no tap thread, no thread inside a receiver, no start submit. */
    void settle() {
        await(() -> receiverThreads(false) == 0 && !SleepTimerPrefsHelper.isSleepStartPendingSync(app));
    }

    /** Bounded poll that idles the main looper, so posted toasts and update broadcasts run. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Live tap threads (named "...-timer-tap"), and unless tapOnly, threads inside a timer receiver. */
    static int receiverThreads(boolean tapOnly) {
        int n = 0;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            boolean busy = e.getKey().getName().endsWith("-timer-tap");
            for (StackTraceElement f : e.getValue()) {
                busy |= !tapOnly && f.getClassName().contains("TimerBroadcastReceiver");
            }
            n += busy ? 1 : 0;
        }
        return n;
    }

    String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    int visibility(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId).getVisibility();
    }

    int background(int widgetId, int viewId) {
        View v = widgets.getViewFor(widgetId).findViewById(viewId);
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    JSONObject widgetData() throws Exception {
        return new JSONObject(FeedTimerPrefsHelper.prefs(app).getString("widgetData", "{}"));
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    String notificationTitle(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        return n.extras.getString(Notification.EXTRA_TITLE);
    }
}
