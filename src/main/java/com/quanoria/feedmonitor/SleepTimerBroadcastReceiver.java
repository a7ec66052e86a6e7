/*
 * Handles broadcasts for the sleep timer widget. TICK broadcasts keep a one-second alarm loop
 * running while the stored draft has timing=1, and MAIN taps toggle sleep on or off on a worker
 * thread. Starting a sleep writes the draft locally at once, then posts a start record from a
 * background thread; that thread either stores the server recordId or rolls the draft back.
 * Stopping saves the finished draft, then submits an update or create pair: the draft is cleared
 * on success, or a recovery deep link opens on failure. A static in-flight flag, the pending-sync
 * prefs flags and the start latch keep taps from overlapping a submit.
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

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 睡眠计时小组件主区域 / TICK 广播处理。
 */
public class SleepTimerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Channel used by the success notification; on API 26 and later it is created before each
     * notify.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "sleep_timer_widget";
    /**
     * Set while either a start or a stop submit is running; handleMainTap ignores taps while it is
     * true, so a second tap cannot launch a duplicate submit.
     */
    private static final AtomicBoolean sSubmitInFlight = new AtomicBoolean(false);
    /**
     * 启动：点击后立即写 timing=1，再后台异步提交 API，拿到 recordId 后写入 draft 再刷新。
     * 停止路径在此 latch 上等待启动提交线程完成。
     */
    private static volatile CountDownLatch sSleepStartSubmitLatch = null;

    /**
     * Dispatches by action: NOOP and unknown actions are dropped and TICK is handled inline. Only
     * MAIN moves to a worker thread, because its path does preference and network work.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null || intent.getAction() == null) {
            Log.w("SleepTimerWidget", "onReceive: intent or action null");
            return;
        }
        final String action = intent.getAction();
        // The application context is kept because the worker threads outlive this receiver call.
        final Context app = context.getApplicationContext();
        Log.d("SleepTimerWidget", "onReceive: action=" + action);

        if ("com.quanoria.feedmonitor.SLEEP_TIMER_NOOP".equals(action)) {
            return;
        }

        // TICK keeps itself alive: each tick refreshes the widgets and schedules the next one. The
        // loop ends once no widget instance exists or the draft stops timing.
        if ("com.quanoria.feedmonitor.SLEEP_TIMER_TICK".equals(action)) {
            if (!SleepTimerWidgetUpdater.hasInstances(app)) {
                Log.d("SleepTimerWidget", "TICK: no widget instances, cancel alarm");
                cancelTickAlarm(app);
                return;
            }
            final SleepTimerDraft tickDraft = SleepTimerPrefsHelper.readDraft(app);
            if (tickDraft.timing == 1) {
                Log.v("SleepTimerWidget", "TICK: timing=1, refresh + reschedule");
                SleepTimerWidgetUpdater.updateAll(app);
                scheduleTickAlarm(app);
            } else {
                Log.d("SleepTimerWidget", "TICK: not timing, cancel alarm");
                cancelTickAlarm(app);
            }
            return;
        }

        if (!"com.quanoria.feedmonitor.SLEEP_TIMER_MAIN".equals(action)) {
            Log.d("SleepTimerWidget", "onReceive: ignored action");
            return;
        }

        Log.d("SleepTimerWidget", "MAIN_TAP: dispatch to worker thread");
        // goAsync keeps the broadcast alive after onReceive returns; finish must run in the
        // finally block, or the system treats the receiver as still busy.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handleMainTap(app);
                } finally {
                    pendingResult.finish();
                }
            }
        }, "sleep-timer-tap").start();
    }

    /**
     * Toggles the sleep state for one tap. The tap is rejected while a submit is in flight or a
     * stop still awaits sync, and the user is sent home when no token or baby id is stored. Under
     * the class lock the method either starts a sleep (returning after it spawns the start thread)
     * or builds a stopped draft. The stop submit then runs outside the lock on this same worker
     * thread.
     */
    private void handleMainTap(final Context context) {
        if (sSubmitInFlight.get() || SleepTimerPrefsHelper.isSleepStopPendingSync(context)) {
            Log.d("SleepTimerWidget", "MAIN_TAP: submit or saving in flight, ignore");
            return;
        }
        final String token = FeedTimerPrefsHelper.getToken(context);
        final int babyId = FeedTimerPrefsHelper.getBabyId(context);
        if (babyId <= 0 || token == null || token.isEmpty()) {
            Log.w("SleepTimerWidget", "MAIN_TAP: no session -> onUnauthorized + home");
            FeedTimerWidgetAuth.onUnauthorized(context);
            openMainHome(context);
            return;
        }
        SleepTimerDraft submitSnapshot;
        final long nowMs;
        // The class lock serialises the draft read-modify-write between concurrent taps; the
        // network call for a stop is kept outside it.
        synchronized (SleepTimerBroadcastReceiver.class) {
            SleepTimerDraft draft = SleepTimerPrefsHelper.readDraft(context);
            nowMs = System.currentTimeMillis();
            // Any timing value other than 1, including 0 from an empty draft, counts as not
            // sleeping.
            final boolean startingSleep = draft.timing != 1;

            // 若 draft 显示不在计时，但最近一次 history 已在睡（App 在后台时小组件未同步 UI 状态）：
            // 此时真实用户意图是"停止睡眠"，而不是"开始新睡眠"。
            // 将 draft 实质上改写为"在睡眠"状态，同一次 MAIN_TAP 就能落到停止路径，
            // 不需要用户再点一次 widget。
            if (startingSleep) {
                WidgetDataManager wdm = new WidgetDataManager(context);
                // The cached widget record counts as sleeping only if the flag, the visibility and
                // a positive start time all agree.
                boolean serverSleeping = wdm.getRecordBoolean("sleeping") && wdm.getRecordShow("sleep")
                        && wdm.getRecordTime("sleep") > 0;
                long serverSleepRecordId = wdm.getRecordAmount("sleepRecordId");

                if (!serverSleeping) {
                    // 真正的启动路径（双端都没有进行中的睡眠）
                    final String startRefer = FeedTimerUuidGen.genUuid();
                    // The draft is written with timing=1 and recordId=0 before any network call,
                    // so the widget shows the running timer immediately. The start-pending flag
                    // marks that the recordId is still unknown.
                    draft.timing = 1;
                    draft.segmentWallStartMs = nowMs;
                    draft.startWallMs = nowMs;
                    draft.endWallMs = 0L;
                    draft.referId = startRefer;
                    draft.recordId = 0;
                    FeedTimerPrefsHelper.setSleepPlainTextDurationForced(context, false);
                    SleepTimerPrefsHelper.writeDraft(context, draft);
                    SleepTimerPrefsHelper.setSleepStartPendingSync(context, true);
                    FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(context);
                    scheduleTickAlarm(context);
                    toastMain(context, "宝宝睡觉中");

                    // 提交用的 draft 副本，交给后台线程使用
                    final SleepTimerDraft startDraftForLocal = SleepTimerPrefsHelper.copyDraft(draft);
                    // The background thread works on its own copy, so startTimingWithSubmit can
                    // fill in recordId without touching the stored draft.
                    // The flag and a fresh latch are set before the thread starts. A tap that
                    // arrives meanwhile is then either ignored or able to wait on the latch.
                    sSubmitInFlight.set(true);
                    sSleepStartSubmitLatch = new CountDownLatch(1);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                boolean ok = startTimingWithSubmit(context, startDraftForLocal, nowMs, startRefer);
                                // The draft is re-read instead of reusing the copy, so that only
                                // recordId (on success) or the timing fields (on failure) change
                                // in what is stored now.
                                SleepTimerDraft current = SleepTimerPrefsHelper.readDraft(context);
                                if (ok) {
                                    current.recordId = startDraftForLocal.recordId;
                                    WidgetPendingTimelineRefreshHelper.enqueue(context);
                                } else {
                                    Log.w("SleepTimerWidget", "MAIN_TAP: submit failed, rollback");
                                    // On failure the timer returns to not timing; endWallMs is
                                    // left as it was.
                                    current.timing = 0;
                                    current.startWallMs = 0L;
                                    current.segmentWallStartMs = 0L;
                                    current.referId = "";
                                    current.recordId = 0;
                                }
                                SleepTimerPrefsHelper.writeDraft(context, current);
                            } finally {
                                // These steps run whether the submit succeeded, failed or threw.
                                // The in-flight and pending flags are therefore always cleared and
                                // any waiting stop is released.
                                SleepTimerPrefsHelper.setSleepStartPendingSync(context, false);
                                sSubmitInFlight.set(false);
                                sSleepStartSubmitLatch.countDown();
                                sSleepStartSubmitLatch = null;
                                FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(context);
                            }
                        }
                    }).start();
                    // The start path ends here; the tap thread does not wait for the submit.
                    return;
                }

                // serverSleeping == true，但 draft.timing != 1。
                // 合成停止用 draft，recordId 从服务端拿，走下面的停止路径。
                Log.i("SleepTimerWidget", "MAIN_TAP: serverSleeping -> synthesize draft recordId=" + serverSleepRecordId);
                // The stop path below computes the duration from this cached start time and uses
                // the server record id. referId is emptied because no local start created one.
                long syntheticStart = wdm.getRecordTime("sleep");
                draft.timing = 1;
                draft.startWallMs = syntheticStart;
                draft.segmentWallStartMs = syntheticStart;
                draft.endWallMs = 0L;
                // The record id is read as a long from the widget data and narrowed to int here.
                draft.recordId = (int) serverSleepRecordId;
                draft.referId = "";
            }

            // ===== 停止路径（正常停 或 同次点击从 synthetic draft 切来） =====
            // 等待可能的启动 submit 线程释放，避免覆盖它在后台写入的 draft 字段
            {
                // The field is read once into a local because the start thread nulls it when it
                // finishes. The wait is capped at 5 seconds so a stalled start submit cannot block
                // the tap forever.
                CountDownLatch latch = sSleepStartSubmitLatch;
                if (latch != null) {
                    Log.d("SleepTimerWidget", "MAIN_TAP: waiting for start submit to complete via latch");
                    try {
                        latch.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Log.w("SleepTimerWidget", "MAIN_TAP: interrupted while waiting");
                    }
                    Log.d("SleepTimerWidget", "MAIN_TAP: latch wait completed");
                    // The start thread stored the server's recordId meanwhile; the stop closes it.
                    draft.recordId = SleepTimerPrefsHelper.readDraft(context).recordId;
                }
            }
            // Elapsed time is measured from the segment start. For example, a start at 10 000 ms
            // and a tap at 75 500 ms give elapsedMs 65 500 and segSec 65.
            long elapsedMs = nowMs - draft.segmentWallStartMs;
            long segSec = Math.max(0L, elapsedMs / 1000L);
            // A non-positive elapsed time, such as a clock moved back or a start of 0 with a
            // future now, ends timing without any submit; the other draft fields stay as they
            // were.
            if (elapsedMs <= 0L) {
                Log.w("SleepTimerWidget", "MAIN_TAP: stop elapsed<=0, clear timing");
                draft.timing = 0;
                cancelTickAlarm(context);
                SleepTimerPrefsHelper.writeDraft(context, draft);
                FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(context);
                return;
            }

            // The timer ends locally first, so the tick loop stops and the plain duration shows
            // while the submit runs. The stop-pending flag makes later taps ignored until the
            // submit finishes.
            draft.timing = 0;
            draft.endWallMs = nowMs;
            cancelTickAlarm(context);
            FeedTimerPrefsHelper.setSleepPlainTextDurationForced(context, true);
            // submitSnapshot is a copy handed to submitRecord, which may change its recordId and
            // timing without touching the stored draft.
            submitSnapshot = SleepTimerPrefsHelper.copyDraft(draft);
            SleepTimerPrefsHelper.writeDraft(context, draft);
            sSubmitInFlight.set(true);
            SleepTimerPrefsHelper.setSleepStopPendingSync(context, true);
            FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(context);
            Log.i("SleepTimerWidget", "MAIN_TAP: stop -> submit elapsedMs=" + elapsedMs
                    + " segSec(floor)=" + segSec + " referId=" + submitSnapshot.referId);
        }
        if (submitSnapshot == null) {
            return;
        }
        try {
            // The stop submit runs on this tap thread after the lock is released.
            submitRecord(context, submitSnapshot);
        } finally {
            // These are cleared in finally, so a submit that throws still re-enables taps and
            // refreshes the widget.
            sSubmitInFlight.set(false);
            SleepTimerPrefsHelper.setSleepStopPendingSync(context, false);
            SleepTimerWidgetUpdater.updateAll(context);
        }
    }

    /**
     * 启动睡眠时同步提交 API，成功后写入 recordId。
     * 返回 true 表示成功，false 表示失败（已 toast 提示）。
     */
    private boolean startTimingWithSubmit(Context context, SleepTimerDraft draft, long pickMs, String startRefer) {
        // Posts a single start record built from the tap time and refer id. Only a positive first
        // id counts as success: it is written into draft together with the start fields, the widget
        // cache is merged and the small widget refreshed. Null, empty or non-positive ids, and any
        // exception, show a toast, open the app home and return false so the caller rolls back.
        final String base = FeedTimerPrefsHelper.getApiHost(context);
        final String token = FeedTimerPrefsHelper.getToken(context);
        final int babyId = FeedTimerPrefsHelper.getBabyId(context);
        final String cooperate = FeedTimerPrefsHelper.getCooperateId(context);
        try {
            JSONObject startObj = SleepTimerRecordBuilder.buildStartRecord(babyId, cooperate, pickMs, startRefer);
            JSONArray batch = new JSONArray().put(startObj);
            Log.d("SleepTimerWidget", "startTiming: submitting start record babyId=" + babyId + " referId=" + startRefer);
            int[] ids = FeedTimerApiClient.postBatchCreateAndReturnIds(base, token, babyId, batch);
            if (ids != null && ids.length > 0 && ids[0] > 0) {
                int newRecordId = ids[0];
                Log.i("SleepTimerWidget", "startTiming: submit success recordId=" + newRecordId);
                draft.timing = 1;
                draft.segmentWallStartMs = pickMs;
                draft.startWallMs = pickMs;
                draft.endWallMs = 0L;
                draft.referId = startRefer;
                draft.recordId = newRecordId;
                mergeWidgetNormalData(context, base, token, babyId);
                SmallWidgetUpdater.updateSleep(context);
                return true;
            }
            Log.w("SleepTimerWidget", "startTiming: submit failed, open App");
            toastMain(context, "网络错误，请打开 App 重试");
            openMainHome(context);
            return false;
        } catch (Exception e) {
            Log.e("SleepTimerWidget", "startTiming: exception", e);
            toastMain(context, "提交失败，请打开 App 重试");
            openMainHome(context);
            return false;
        }
    }

    /**
     * 提交睡眠记录：使用 batchCreate/batchUpdate。
     */
    private void submitRecord(Context context, SleepTimerDraft draft) {
        // Sends the finished sleep to the server. The end time falls back to now when unset and is
        // clamped to no earlier than start; for example, start 1 000 and end 500 becomes end 1
        // 000.
        final String base = FeedTimerPrefsHelper.getApiHost(context);
        final String token = FeedTimerPrefsHelper.getToken(context);
        final int babyId = FeedTimerPrefsHelper.getBabyId(context);
        final String cooperate = FeedTimerPrefsHelper.getCooperateId(context);
        final long start = draft.startWallMs;
        final long end = draft.endWallMs > 0L ? draft.endWallMs : System.currentTimeMillis();
        final long endClamped = end < start ? start : end;
        int durSec = SleepTimerRecordBuilder.sleepDurationSeconds(start, endClamped);
        // A zero duration, as in that clamped case, clears the whole draft without any network
        // call.
        if (durSec <= 0) {
            Log.w("SleepTimerWidget", "submit: durationSec<=0, clear draft");
            draft.timing = 0;
            SleepTimerPrefsHelper.clearDraft(context);
            FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(context);
            return;
        }
        // Without a local recordId, the latest sleep record id is fetched only while the widget
        // cache says a sleep is running. The existing record can then be updated instead of a
        // second one being created.
        if (draft.recordId <= 0) {
            WidgetDataManager wdm = new WidgetDataManager(context);
            if (wdm.getRecordBoolean("sleeping")) {
                int latestId = FeedTimerApiClient.fetchLatestSleepStRecordId(base, token, babyId);
                if (latestId > 0) {
                    draft.recordId = latestId;
                    Log.i("SleepTimerWidget", "submit: recordId fallback from API = " + latestId);
                }
            }
        }
        try {
            int code;
            // With a record id the pair is split: element 0 goes to the update list and element 1
            // to the create list.
            if (draft.recordId > 0) {
                // 有 recordId：用 batchUpdate + batchCreate
                JSONArray pair = SleepTimerRecordBuilder.buildUpdatePair(babyId, cooperate, start, endClamped, draft.referId, draft.recordId);
                Log.d("SleepTimerWidget", "submit: batch update+create babyId=" + babyId + " durationSec=" + durSec
                        + " referId=" + draft.referId + " recordId=" + draft.recordId);
                code = FeedTimerApiClient.postBatchUpdateAndCreate(base, token, babyId,
                        new JSONArray().put(pair.get(0)), new JSONArray().put(pair.get(1)));
            } else {
                // 无 recordId：直接 batchCreate
                JSONArray pair = SleepTimerRecordBuilder.buildCreatePair(babyId, cooperate, start, endClamped, draft.referId);
                Log.d("SleepTimerWidget", "submit: batch create babyId=" + babyId + " durationSec=" + durSec
                        + " referId=" + draft.referId);
                code = FeedTimerApiClient.postBatchCreateRecords(base, token, babyId, pair);
            }
            // The client returns 1 for an unauthorized response: the session is dropped and the
            // app home opened, and the stored stopped draft stays as written.
            if (code == FeedTimerApiClient.CODE_UNAUTHORIZED) {
                Log.w("SleepTimerWidget", "submit: 401 -> onUnauthorized");
                FeedTimerWidgetAuth.onUnauthorized(context);
                openMainHome(context);
                return;
            }
            // Code 0 is success: the draft is cleared, the widget cache merged and every related
            // widget refreshed before the toast and the notification.
            if (code == FeedTimerApiClient.CODE_OK) {
                Log.i("SleepTimerWidget", "submit: success, merge widget + refresh");
                draft.timing = 0;
                SleepTimerPrefsHelper.clearDraft(context);
                mergeWidgetNormalData(context, base, token, babyId);
                FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(context);
                LargeRecordWidgetUpdater.updateAll(context);
                WidgetPendingTimelineRefreshHelper.enqueue(context);

                toastMain(context, "睡眠已记录");
                showSuccessNotification(context);
                return;
            }
            Log.w("SleepTimerWidget", "submit: batch failed code=" + code + " -> deep link recovery");
            // Any other code stores a non-timing recovery draft with the same refer id, times and
            // record id, then opens the record detail screen with it so the user can resubmit.
            SleepTimerDraft recovery = SleepTimerDraft.empty();
            recovery.referId = draft.referId;
            recovery.startWallMs = start;
            recovery.endWallMs = endClamped;
            recovery.timing = 0;
            recovery.recordId = draft.recordId;
            SleepTimerPrefsHelper.writeDraft(context, recovery);
            openRecordDetailWithDraft(context, recovery);
            FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(context);
            toastMain(context, "网络错误，请在 App 内点击提交重试");
        } catch (Exception e) {
            // An exception leaves the stored stopped draft untouched and only shows a toast.
            Log.e("SleepTimerWidget", "submit: exception", e);
            toastMain(context, "提交失败");
        }
    }

    /**
     * Fetches fresh widget data and overlays its top-level keys onto the stored widgetData JSON,
     * so keys missing from the response keep their old values. A null response or a parse error
     * leaves the stored data as it was.
     */
    private void mergeWidgetNormalData(Context context, String base, String token, int babyId) {
        JSONObject data = LargeRecordApiClient.postWidgetNormal(context, base, token, babyId);
        if (data != null) {
            try {
                SharedPreferences prefs = FeedTimerPrefsHelper.prefs(context);
                String storedJson = prefs.getString("widgetData", "{}");
                JSONObject exist = new JSONObject(storedJson == null || storedJson.isEmpty() ? "{}" : storedJson);
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    exist.put(k, data.get(k));
                }
                prefs.edit().putString("widgetData", exist.toString()).apply();
            } catch (Exception e) {
                Log.w("SleepTimerWidget", "mergeWidgetNormalData", e);
            }
        }
    }

    /**
     * Toasts need a looper thread, so the message is posted to the main looper from the worker
     * threads.
     */
    private void toastMain(final Context context, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openMainHome(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        // NEW_TASK is required because the start comes from a non-activity context; CLEAR_TOP
        // drops any activities above an existing main activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * Encodes the draft as a JSON payload in a URL query parameter for the sleep detail screen;
     * setPackage limits the view intent to this app. Any failure falls back to the main screen.
     */
    private void openRecordDetailWithDraft(Context context, SleepTimerDraft draft) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("recordType", 4);
            payload.put("action", "sl");
            payload.put("refer_id", draft.referId);
            payload.put("startTime", draft.startWallMs);
            payload.put("endTime", draft.endWallMs);
            payload.put("time", draft.startWallMs);
            payload.put("orderTime", draft.startWallMs);
            payload.put("timing", 0);
            payload.put("type", "st");
            payload.put("description", "");
            payload.put("bb_baby_id", FeedTimerPrefsHelper.getBabyId(context));
            payload.put("cooperate_id", FeedTimerPrefsHelper.getCooperateId(context));
            String url = "feedmonitor://recorddetail/sleep?payload=" + Uri.encode(payload.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            Log.i("SleepTimerWidget", "openRecordDetailWithDraft: sleep recovery deep link");
        } catch (Exception e) {
            Log.e("SleepTimerWidget", "openRecordDetailWithDraft", e);
            openMainHome(context);
        }
    }

    private void showSuccessNotification(Context context) {
        // Channels exist only on API 26 and later; creating a channel that already exists again
        // has no ill effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "睡眠计时", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(ch);
            }
        }
        Intent open = new Intent(context, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 6602, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("睡眠已记录")
                .setContentText("点击打开应用")
                .setContentIntent(pi)
                .setAutoCancel(true);
        // notify throws SecurityException when notification permission is missing; the
        // notification is then skipped without any message.
        try {
            NotificationManagerCompat.from(context).notify(5602, b.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * The tick alarm is identified by this receiver class, the TICK action and the request code.
     * cancelTickAlarm builds the same intent and code, so its PendingIntent matches this one and
     * cancels this alarm.
     */
    static void scheduleTickAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, SleepTimerBroadcastReceiver.class);
        i.setAction("com.quanoria.feedmonitor.SLEEP_TIMER_TICK");
        PendingIntent pi = PendingIntent.getBroadcast(context, SleepTimerWidgetContract.REQUEST_CODE_TICK, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        WidgetRefreshScheduler.scheduleTimerTick(am, pi);
        Log.v("SleepTimerWidget", "scheduleTickAlarm: +1s");
    }

    /**
     * Cancels the alarm that matches scheduleTickAlarm's PendingIntent; cancelling when no alarm
     * is set has no effect.
     */
    static void cancelTickAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, SleepTimerBroadcastReceiver.class);
        i.setAction("com.quanoria.feedmonitor.SLEEP_TIMER_TICK");
        PendingIntent pi = PendingIntent.getBroadcast(context, SleepTimerWidgetContract.REQUEST_CODE_TICK, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        Log.v("SleepTimerWidget", "cancelTickAlarm");
    }
}
