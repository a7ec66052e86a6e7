/*
 * Drives the feed-timer widget from its broadcasts. Tick alarms redraw the widgets while a side is
 * running, and left/right taps start or stop timing that side. Tap handling runs on a worker
 * thread kept alive by goAsync. All timer state is the draft stored in preferences, read and
 * written under a class-wide lock. A stop with a positive duration posts one record outside that
 * lock. While it runs, sSubmitInFlight and the persisted pending-sync flag turn later taps away.
 * Success clears the draft and refreshes widget data. Failure leaves a stopped draft and opens the
 * record detail screen, and an auth failure resets everything and opens the app.
 */
package com.quanoria.feedmonitor;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class FeedTimerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "FeedTimerReceiver";

    private static final String NOTIFICATION_CHANNEL_ID = "feed_timer_widget";

    /**
     * Process-wide guard shared by every receiver instance. It is set under the class lock when a
     * stop begins and cleared in handleSideTap's finally block after the submit, so at most one
     * submit runs at a time. Taps that arrive meanwhile return without touching the draft.
     */
    private static final AtomicBoolean sSubmitInFlight = new AtomicBoolean(false);

    @Override
    public void onReceive(@NonNull Context context, @Nullable Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        // The application context is captured because it is used after onReceive returns, from the
        // tap worker thread.
        Context app = context.getApplicationContext();
        if (FeedTimerWidgetContract.ACTION_NOOP.equals(action)) {
            return;
        }
        // Ticks only continue while a side is active. If no widget exists or the draft is idle,
        // the alarm is cancelled. Otherwise the widgets are redrawn and the alarm is re-armed
        // through scheduleTickAlarm.
        if (FeedTimerWidgetContract.ACTION_TICK.equals(action)) {
            if (!FeedTimerWidgetUpdater.hasInstances(app)) {
                cancelTickAlarm(app);
                return;
            }
            FeedTimerDraft d = FeedTimerPrefsHelper.readDraft(app);
            if (d.activeSide >= 0) {
                FeedTimerWidgetUpdater.updateAll(app);
                scheduleTickAlarm(app);
            } else {
                cancelTickAlarm(app);
            }
            return;
        }
        if (FeedTimerWidgetContract.ACTION_LEFT_TAP.equals(action) || FeedTimerWidgetContract.ACTION_RIGHT_TAP.equals(action)) {
            // Left maps to side 0 and right to side 1, matching amountASec and amountBSec in the
            // draft.
            int tapSide = FeedTimerWidgetContract.ACTION_LEFT_TAP.equals(action) ? 0 : 1;
            // goAsync keeps the broadcast alive while the worker thread does synchronous
            // preference commits and the network submit. finish runs in finally, so the result is
            // released even if handling throws.
            PendingResult pending = goAsync();
            new Thread(() -> {
                try {
                    handleSideTap(app, tapSide);
                } finally {
                    pending.finish();
                }
            }, "feed-timer-tap").start();
        }
    }

    /**
     * Applies one tap to the stored draft. An idle draft starts timing the tapped side. A tap on
     * the running side stops it and, if at least one second elapsed, submits a record. A tap on
     * the other side is ignored.
     */
    private void handleSideTap(@NonNull Context app, int tapSide) {
        // Persisted flag set for the whole submit. It is checked before taking the lock, so taps
        // during a submit return immediately.
        if (FeedTimerPrefsHelper.isFeedStopPendingSync(app)) {
            return;
        }
        String token = FeedTimerPrefsHelper.getToken(app);
        int babyId = FeedTimerPrefsHelper.getBabyId(app);
        // A missing token or a baby id of 0 or less (getBabyId returns 0 for unparsable values) is
        // treated like a server auth failure. Session state is cleared and the app is opened.
        if (babyId <= 0 || token == null || token.isEmpty()) {
            FeedTimerWidgetAuth.onUnauthorized(app);
            openMainHome(app);
            return;
        }

        FeedTimerDraft submitSnapshot = null;
        int finalSide = -1;
        int durationSec = 0;
        // The lock serializes the read-modify-write of the draft, so two tap threads cannot both
        // start or both stop a session.
        synchronized (FeedTimerBroadcastReceiver.class) {
            if (sSubmitInFlight.get()) {
                return;
            }
            FeedTimerDraft d = FeedTimerPrefsHelper.readDraft(app);
            long now = System.currentTimeMillis();
            if (d.activeSide >= 0 && d.activeSide != tapSide) {
                return;
            }
            // Idle (-1): begin a new session on the tapped side, clear the plain-text flag,
            // persist the draft, then arm the tick alarm so the running time keeps redrawing.
            if (d.activeSide == -1) {
                startTiming(app, d, tapSide, now);
                FeedTimerPrefsHelper.setFeedPlainTextDurationForced(app, false);
                FeedTimerPrefsHelper.writeDraft(app, d);
                FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(app);
                scheduleTickAlarm(app);
                return;
            }
            if (d.activeSide == tapSide) {
                // Elapsed whole seconds of the running segment; clamped at 0 if the wall clock
                // moved backwards. Example: segment start 1,000,000 ms and tap at 1,330,900 ms
                // give segMs 330,900 and chunkSec 330.
                long segMs = Math.max(0, now - d.segmentWallStartMs);
                int chunkSec = (int) (segMs / 1000);
                if (tapSide == 0) {
                    d.amountASec += chunkSec;
                } else {
                    d.amountBSec += chunkSec;
                }
                d.activeSide = -1;
                cancelTickAlarm(app);
                durationSec = tapSide == 0 ? d.amountASec : d.amountBSec;
                // A stop within the first second yields 0. Only the idle draft is saved and
                // nothing is submitted.
                if (durationSec <= 0) {
                    FeedTimerPrefsHelper.writeDraft(app, d);
                    FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(app);
                    return;
                }
                FeedTimerPrefsHelper.setFeedPlainTextDurationForced(app, true);
                // The snapshot fixes the values to submit at stop time. The stored draft may be
                // rewritten by other code before the network call finishes.
                submitSnapshot = FeedTimerPrefsHelper.copyDraft(d);
                FeedTimerPrefsHelper.writeDraft(app, d);
                // Both guards are set before the lock is released, so any tap that acquires the
                // lock next already sees a submit in progress.
                sSubmitInFlight.set(true);
                finalSide = tapSide;
                FeedTimerPrefsHelper.setFeedStopPendingSync(app, true);
                FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(app);
            }
        }
        // The network call runs outside the lock. Concurrent taps are rejected by the flags rather
        // than blocked.
        if (submitSnapshot != null) {
            try {
                submitRecord(app, submitSnapshot, finalSide, durationSec);
            } finally {
                // Guards are always cleared and all widgets redrawn, whatever the submit outcome.
                sSubmitInFlight.set(false);
                FeedTimerPrefsHelper.setFeedStopPendingSync(app, false);
                FeedTimerWidgetUpdater.updateAll(app);
            }
        }
    }

    /**
     * Resets the draft to a fresh session on the given side. The segment start, record order time
     * and timing start all equal startWallMs, a new refer id is generated, and both side amounts
     * are zeroed.
     */
    private void startTiming(@NonNull Context app, @NonNull FeedTimerDraft d, int side, long startWallMs) {
        d.activeSide = side;
        d.segmentWallStartMs = startWallMs;
        d.recordOrderWallMs = startWallMs;
        d.referId = FeedTimerUuidGen.genUuid();
        d.timingStartWallMs = startWallMs;
        d.amountASec = 0;
        d.amountBSec = 0;
    }

    /**
     * Posts one record built from the snapshot. Credentials are read again here rather than reused
     * from handleSideTap. A result code of 0 is success, 1 is handled as an auth failure, and any
     * other code as a failed submit.
     */
    private void submitRecord(@NonNull Context app, @NonNull FeedTimerDraft d, int finalSide, int durationSec) {
        String apiHost = FeedTimerPrefsHelper.getApiHost(app);
        String token = FeedTimerPrefsHelper.getToken(app);
        int babyId = FeedTimerPrefsHelper.getBabyId(app);
        String coop = FeedTimerPrefsHelper.getCooperateId(app);
        try {
            JSONObject record = FeedTimerRecordBuilder.buildCreateRecord(babyId, coop, d, finalSide, durationSec);
            int code = FeedTimerApiClient.postBatchCreateOneRecord(apiHost, token, babyId, record);
            if (code == FeedTimerApiClient.CODE_UNAUTHORIZED) {
                FeedTimerWidgetAuth.onUnauthorized(app);
                openMainHome(app);
                return;
            }
            // Failed submit: a stopped draft is stored that keeps the session's ids and times and
            // puts the stopped duration on finalSide. The record detail screen is then opened with
            // the same data, so the record can be submitted from the app.
            if (code != FeedTimerApiClient.CODE_OK) {
                FeedTimerDraft recovery = FeedTimerDraft.empty();
                recovery.referId = d.referId;
                recovery.recordOrderWallMs = d.recordOrderWallMs;
                recovery.timingStartWallMs = d.timingStartWallMs;
                recovery.notifyEnable = d.notifyEnable;
                recovery.notifyInterval = d.notifyInterval;
                recovery.activeSide = -1;
                recovery.amountASec = finalSide == 0 ? durationSec : 0;
                recovery.amountBSec = finalSide == 1 ? durationSec : 0;
                FeedTimerPrefsHelper.writeDraft(app, recovery);
                openRecordDetailWithDraft(app, recovery, finalSide, durationSec);
                FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(app);
                toastMain(app, "网络错误，请在 App 内点击提交重试");
                return;
            }
            // Success: the draft is cleared before widget data is merged. The saved-until mark is
            // set 2500 ms ahead, for readers of getSavedUntilMs.
            FeedTimerPrefsHelper.clearDraft(app);
            mergeWidgetNormalData(app, apiHost, token, babyId);
            FeedTimerPrefsHelper.setSavedUntilMs(app, System.currentTimeMillis() + 2500L);
            FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(app);
            LargeRecordWidgetUpdater.updateAll(app);
            WidgetPendingTimelineRefreshHelper.enqueue(app);
            toastMain(app, "亲喂已记录");
            showSuccessNotification(app);
        } catch (Exception e) {
            Log.e(TAG, "submit", e);
            toastMain(app, "提交失败");
        }
    }

    /**
     * Shallow merge of the server's widget data into the stored JSON. Top-level keys in the
     * response overwrite stored ones and other stored keys are kept. Example: stored {"a":1,"b":2}
     * and response {"b":3} give {"a":1,"b":3}. A null response or unparsable stored JSON leaves
     * the stored value unchanged.
     */
    private void mergeWidgetNormalData(@NonNull Context app, @NonNull String host, @NonNull String token, int baby) {
        JSONObject wd = LargeRecordApiClient.postWidgetNormal(app, host, token, baby);
        if (wd == null) return;
        try {
            SharedPreferences prefs = FeedTimerPrefsHelper.prefs(app);
            String base = prefs.getString(FeedTimerWidgetContract.KEY_WIDGET_DATA_JSON, "{}");
            if (base == null || base.isEmpty()) {
                base = "{}";
            }
            JSONObject data = new JSONObject(base);
            Iterator<String> it = wd.keys();
            while (it.hasNext()) {
                String k = it.next();
                data.put(k, wd.get(k));
            }
            prefs.edit().putString(FeedTimerWidgetContract.KEY_WIDGET_DATA_JSON, data.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "merge widget", e);
        }
    }

    /**
     * Called from the tap worker thread, so the toast is posted to the main looper.
     */
    private void toastMain(@NonNull Context app, @NonNull String text) {
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(app, text, Toast.LENGTH_SHORT).show());
    }

    private void openMainHome(@NonNull Context app) {
        Intent i = new Intent(app, MainActivity.class);
        // NEW_TASK is required to start an activity from the application context rather than an
        // activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        app.startActivity(i);
    }

    /**
     * Opens the in-app record detail screen through a view intent restricted to this package. The
     * payload carries the same fields as the submitted record, but with feed_end false. End time
     * is start plus duration, e.g. 1,000,000 ms + 330 s = 1,330,000 ms. If building the intent
     * fails, the app home is opened instead.
     */
    private void openRecordDetailWithDraft(@NonNull Context app, @NonNull FeedTimerDraft d, int finalSide, int durationSec) {
        try {
            JSONObject p = new JSONObject();
            p.put("recordType", 1);
            p.put("action", "dm");
            p.put("feedSide", finalSide);
            p.put("timing", 0);
            p.put("timing2", 0);
            p.put("feed_end", false);
            p.put("startTime", d.recordOrderWallMs);
            p.put("endTime", d.recordOrderWallMs + durationSec * 1000L);
            p.put("time", d.recordOrderWallMs);
            p.put("orderTime", d.recordOrderWallMs);
            p.put("timing_start", d.timingStartWallMs);
            p.put("refer_id", d.referId);
            p.put("amountA", finalSide == 0 ? durationSec : 0);
            p.put("amountB", finalSide == 1 ? durationSec : 0);
            p.put("notify_enable", d.notifyEnable);
            p.put("notify_interval", d.notifyInterval);
            p.put("bb_baby_id", FeedTimerPrefsHelper.getBabyId(app));
            p.put("cooperate_id", FeedTimerPrefsHelper.getCooperateId(app));
            // The JSON is URI-encoded so its quotes, braces and commas survive as a single query
            // parameter value.
            String enc = Uri.encode(p.toString());
            Uri u = Uri.parse("feedmonitor://recorddetail/feed?payload=" + enc);
            Intent i = new Intent(Intent.ACTION_VIEW, u);
            i.setPackage(app.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            app.startActivity(i);
        } catch (Exception e) {
            Log.e(TAG, "openRecordDetail", e);
            openMainHome(app);
        }
    }

    private void showSuccessNotification(@NonNull Context app) {
        // Channels exist only from API 26. Creating one with an existing id does not create a
        // duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "亲喂计时",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(ch);
            }
        }
        Intent open = new Intent(app, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(app, 6601, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("亲喂已记录")
                .setContentText("点击打开应用")
                .setContentIntent(pi)
                .setAutoCancel(true);
        try {
            NotificationManagerCompat.from(app).notify(5601, b.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Builds the tick PendingIntent with the same component, action and request code as
     * cancelTickAlarm. The two must match for cancel to find the scheduled alarm. The timing of
     * the tick is left to WidgetRefreshScheduler.
     */
    static void scheduleTickAlarm(@NonNull Context app) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(app, FeedTimerBroadcastReceiver.class);
        i.setAction(FeedTimerWidgetContract.ACTION_TICK);
        PendingIntent pi = PendingIntent.getBroadcast(app, FeedTimerWidgetContract.REQUEST_CODE_TICK, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        WidgetRefreshScheduler.scheduleTimerTick(am, pi);
    }

    /**
     * Static so the auth reset can stop ticks without a receiver instance.
     */
    static void cancelTickAlarm(@NonNull Context app) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(app, FeedTimerBroadcastReceiver.class);
        i.setAction(FeedTimerWidgetContract.ACTION_TICK);
        PendingIntent pi = PendingIntent.getBroadcast(app, FeedTimerWidgetContract.REQUEST_CODE_TICK, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
    }
}
