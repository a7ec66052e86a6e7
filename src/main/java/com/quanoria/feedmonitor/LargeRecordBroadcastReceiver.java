/*
 * Handles the taps and timer ticks of the large quick-record home-screen widget and turns them
 * into local draft changes or record submissions. onReceive handles ticks and no-ops directly and
 * passes every other action to a background thread, where handleAction routes it to a feed,
 * bottle, diaper, sleep or pump handler. Drafts and flags live in preferences through
 * LargeRecordWidgetPrefsHelper, and almost every step ends by redrawing the widgets from that
 * state. The static sSubmitInFlight flag and the class lock keep feed and sleep submissions one at
 * a time. A latch lets a sleep save wait for a sleep start whose submission is still running. The
 * tick alarm is armed only while a feed side or a sleep timer is running.
 */
package com.quanoria.feedmonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 大号快捷记录小组件的按钮与计时 tick 处理。
 *
 * 提交约束：同一时刻最多一次 /client/records/batch，全局 {@link #sSubmitInFlight} 串行。
 */
public class LargeRecordBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "LargeRecordReceiver";

    /** 同一时刻只允许一次 batch 提交 in-flight，防重复连点或与亲喂混用并发。 */
    private static final AtomicBoolean sSubmitInFlight = new AtomicBoolean(false);

    /** 睡眠开始流程的同步栅栏。每次开始睡眠时创建新的 CountDownLatch。 */
    private static volatile CountDownLatch sSleepStartSubmitLatch = null;

    /**
     * Ticks and no-ops are cheap and run on the calling thread. Every other action can reach the
     * network, so it runs on a new thread under goAsync, which keeps the broadcast alive until
     * pr.finish().
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        final String action = intent.getAction();
        // The application context is used because the worker thread and the alarm helpers keep
        // using it after onReceive has returned.
        final Context appCtx = context.getApplicationContext();
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_NOOP".equals(action)) {
            return;
        }
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_TICK".equals(action)) {
            handleTick(appCtx);
            return;
        }
        // goAsync has to be called before onReceive returns. The finally block makes sure finish()
        // runs even if a handler throws, so the pending broadcast is always released.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                handleAction(appCtx, action);
            } finally {
                pr.finish();
            }
        }, "large-record-action").start();
    }

    /**
     * 计时 tick：刷新小组件，若仍有亲喂或睡眠计时则重挂 Alarm。
     */
    private void handleTick(Context appCtx) {
        // With no quick-record widget left on the home screen, the tick turns itself off instead
        // of waking the device for nothing.
        if (!LargeRecordWidgetUpdater.hasQuickRecordWidgetInstances(appCtx)) {
            cancelTickAlarm(appCtx);
            return;
        }
        // The widgets work out the elapsed time they show from the stored drafts, so each tick
        // only has to redraw them.
        LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
        FeedTimerDraft feedDraft = LargeRecordWidgetPrefsHelper.readFeedDraft(appCtx);
        SleepTimerDraft sleepDraft = LargeRecordWidgetPrefsHelper.readSleepDraft(appCtx);
        // The next tick is requested only while the feed draft has an active side (activeSide >=
        // 0) or the sleep draft is timing (timing == 1). Otherwise this tick is the last one.
        if (feedDraft.activeSide >= 0 || sleepDraft.timing == 1) {
            scheduleTickAlarm(appCtx);
        }
    }

    /**
     * Runs on the worker thread started in onReceive. Each branch returns, so one action runs at
     * most one handler, and an action string that matches nothing does nothing.
     */
    private void handleAction(Context appCtx, String action) {
        Log.d(TAG, "handleAction: action=" + action);

        String token = LargeRecordWidgetPrefsHelper.getToken(appCtx);
        int baby = LargeRecordWidgetPrefsHelper.getBabyId(appCtx);
        // Every action, even a purely local one such as changing the bottle amount, needs a
        // positive baby id and a non-empty token. Without them the app is opened and nothing else
        // happens.
        if (baby <= 0 || token == null || token.isEmpty()) {
            Log.w(TAG, "handleAction: missing credentials (babyId=" + baby + ", token=" + (token != null ? token.length() : "null") + "), opening app");
            openMainHome(appCtx);
            return;
        }

        // ===== 亲喂相关 =====
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_FEED_LEFT".equals(action)) {
            Log.d(TAG, ">>> FEED_LEFT (左侧亲喂)");
            // Side 0 is left and side 1 is right, matching amountASec and amountBSec in the feed
            // draft.
            handleFeedTap(appCtx, 0);
            return;
        }
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_FEED_RIGHT".equals(action)) {
            Log.d(TAG, ">>> FEED_RIGHT (右侧亲喂)");
            handleFeedTap(appCtx, 1);
            return;
        }
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_FEED_SAVE".equals(action)) {
            Log.d(TAG, ">>> FEED_SAVE (保存亲喂)");
            handleFeedSave(appCtx);
            return;
        }

        // ===== 瓶喂相关 =====
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_BOTTLE_TYPE".equals(action)) {
            Log.d(TAG, ">>> BOTTLE_TYPE (切换瓶喂类型)");
            handleBottleTypeChange(appCtx);
            return;
        }
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_BOTTLE_MINUS".equals(action)) {
            Log.d(TAG, ">>> BOTTLE_MINUS (-5ml)");
            handleBottleAmountChange(appCtx, -LargeRecordWidgetContract.AMOUNT_STEP);
            return;
        }
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_BOTTLE_PLUS".equals(action)) {
            Log.d(TAG, ">>> BOTTLE_PLUS (+5ml)");
            handleBottleAmountChange(appCtx, LargeRecordWidgetContract.AMOUNT_STEP);
            return;
        }
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_BOTTLE_SAVE".equals(action)) {
            Log.d(TAG, ">>> BOTTLE_SAVE (保存瓶喂)");
            handleBottleSave(appCtx);
            return;
        }

        // ===== 换尿布相关 =====
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_DIAPER_TYPE".equals(action)) {
            Log.d(TAG, ">>> DIAPER_TYPE (切换尿布类型)");
            handleDiaperTypeChange(appCtx);
            return;
        }
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_DIAPER_SAVE".equals(action)) {
            Log.d(TAG, ">>> DIAPER_SAVE (保存换尿布)");
            handleDiaperSave(appCtx);
            return;
        }

        // ===== 睡眠相关 =====
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_SLEEP_TOGGLE".equals(action)) {
            Log.d(TAG, ">>> SLEEP_TOGGLE (开始/停止睡眠计时)");
            handleSleepToggle(appCtx);
            return;
        }
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_SLEEP_SAVE".equals(action)) {
            Log.d(TAG, ">>> SLEEP_SAVE (保存睡眠)");
            handleSleepSave(appCtx);
            return;
        }

        // ===== 吸奶相关 =====
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_SUCK_TYPE".equals(action)) {
            Log.d(TAG, ">>> SUCK_TYPE (切换吸奶类型)");
            handleSuckTypeChange(appCtx);
            return;
        }
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_SUCK_MINUS".equals(action)) {
            Log.d(TAG, ">>> SUCK_MINUS (-5ml)");
            handleSuckAmountChange(appCtx, -LargeRecordWidgetContract.AMOUNT_STEP);
            return;
        }
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_SUCK_PLUS".equals(action)) {
            Log.d(TAG, ">>> SUCK_PLUS (+5ml)");
            handleSuckAmountChange(appCtx, LargeRecordWidgetContract.AMOUNT_STEP);
            return;
        }
        if ("com.quanoria.feedmonitor.LARGE_WIDGET_SUCK_SAVE".equals(action)) {
            Log.d(TAG, ">>> SUCK_SAVE (保存吸奶)");
            handleSuckSave(appCtx);
            return;
        }
    }

    // ===== 亲喂逻辑 =====

    /**
     * 亲喂点击处理：草稿存 SP（含另一侧已累积秒数），控制 Alarm tick。
     *
     * 状态机：
     * - 无计时 → 开始计时
     * - 当前侧计时中 + 点击当前侧 → 停止计时，累加分段
     * - 当前侧计时中 + 点击另一侧 → 停止当前侧，开始另一侧（新 StartTime / referId）
     */
    private void handleFeedTap(Context appCtx, int sideDesired) {
        Log.d(TAG, "handleFeedTap: side=" + (sideDesired == 0 ? "左" : "右"));
        
        // The class lock serialises this with handleSleepToggle and handleSleepSave. Taps that
        // arrive while any feed or sleep submission holds sSubmitInFlight are dropped, so the
        // draft is never changed under a running submit.
        synchronized (LargeRecordBroadcastReceiver.class) {
            if (sSubmitInFlight.get()) {
                Log.d(TAG, "handleFeedTap: submit in flight, skip");
                return;
            }
            FeedTimerDraft draft = LargeRecordWidgetPrefsHelper.readFeedDraft(appCtx);
            long now = System.currentTimeMillis();

            // 状态1：当前正在计时，点击的是另一侧 → 换侧（暂停当前侧，开始新侧）
            if (draft.activeSide >= 0 && draft.activeSide != sideDesired) {
                Log.d(TAG, "handleFeedTap: other side timing, pausing side=" + draft.activeSide + " and starting side=" + sideDesired);
                // 1. 先暂停当前侧并累加分段
                long sec = Math.max(0L, (now - draft.segmentWallStartMs) / 1000L);
                if (draft.activeSide == 0) {
                    draft.amountASec += (int) sec;
                } else {
                    draft.amountBSec += (int) sec;
                }
                
                // 2. 开始新侧计时（新 StartTime / referId），但保留另一侧已累计的秒数
                draft.activeSide = sideDesired;
                draft.segmentWallStartMs = now;
                draft.recordOrderWallMs = now;
                draft.referId = FeedTimerUuidGen.genUuid();
                draft.timingStartWallMs = now;
                // 注意：不重置 amountASec/amountBSec，保留已累计时长！
                
                LargeRecordWidgetPrefsHelper.writeFeedDraft(appCtx, draft);
                LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
                // The tick alarm keeps the running timer on the widget advancing while a side is
                // active.
                scheduleTickAlarm(appCtx);
                return;
            }

            // 状态2：无计时 → 开始计时
            if (draft.activeSide == -1) {
                Log.d(TAG, "handleFeedTap: start timing, side=" + (sideDesired == 0 ? "左" : "右"));
                draft.activeSide = sideDesired;
                draft.segmentWallStartMs = now;
                draft.recordOrderWallMs = now;
                draft.referId = FeedTimerUuidGen.genUuid();
                draft.timingStartWallMs = now;
                LargeRecordWidgetPrefsHelper.writeFeedDraft(appCtx, draft);
                LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
                scheduleTickAlarm(appCtx);
                return;
            }

            // 状态3：当前侧计时中，点击当前侧 → 停止计时
            if (draft.activeSide == sideDesired) {
                long sec = Math.max(0L, (now - draft.segmentWallStartMs) / 1000L);
                Log.d(TAG, "handleFeedTap: stop timing, side=" + (sideDesired == 0 ? "左" : "右") + ", segment=" + sec + "s");
                if (sideDesired == 0) {
                    draft.amountASec += (int) sec;
                } else {
                    draft.amountBSec += (int) sec;
                }
                // -1 marks the draft as paused. The totals stay there until a successful save
                // clears the draft.
                draft.activeSide = -1;
                LargeRecordWidgetPrefsHelper.writeFeedDraft(appCtx, draft);
                // The tick is shared: a running sleep keeps it.
                if (LargeRecordWidgetPrefsHelper.readSleepDraft(appCtx).timing != 1) {
                    cancelTickAlarm(appCtx);
                }
                LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
            }
        }
    }

    /**
     * Not run under the class lock. Any open segment is closed first, so the submitted total
     * includes time that is still running and the stored draft no longer shows an active side.
     */
    private void handleFeedSave(Context appCtx) {
        // 保存时：必须先结束计时，避免 activeSide 仍为正
        Log.d(TAG, "handleFeedSave: start");
        FeedTimerDraft draft = LargeRecordWidgetPrefsHelper.readFeedDraft(appCtx);
        if (draft.activeSide >= 0) {
            long now = System.currentTimeMillis();
            long sec = Math.max(0L, (now - draft.segmentWallStartMs) / 1000L);
            Log.d(TAG, "handleFeedSave: stop timing first, activeSide=" + draft.activeSide + ", segment=" + sec + "s");
            if (draft.activeSide == 0) {
                draft.amountASec += (int) sec;
            } else {
                draft.amountBSec += (int) sec;
            }
            draft.activeSide = -1;
            LargeRecordWidgetPrefsHelper.writeFeedDraft(appCtx, draft);
            if (LargeRecordWidgetPrefsHelper.readSleepDraft(appCtx).timing != 1) {
                cancelTickAlarm(appCtx);
            }
            LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
        }

        // For example, left 300 s plus right 180 s gives 480 s. A total of 0 returns before any
        // network call or saving flag, so saving an empty draft does nothing.
        int total = draft.amountASec + draft.amountBSec;
        Log.d(TAG, "handleFeedSave: durationSec=" + total + "s (left=" + draft.amountASec + "s, right=" + draft.amountBSec + "s)");
        if (total <= 0) {
            Log.d(TAG, "handleFeedSave: duration <= 0, skip");
            return;
        }
        // The saving flag is set and drawn before the request, so the widget shows that a submit
        // is in progress while the network call blocks.
        LargeRecordWidgetPrefsHelper.setFeedSaveSaving(appCtx, true);
        LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
        submitFeedRecord(appCtx, draft);
    }

    private void submitFeedRecord(Context appCtx, FeedTimerDraft draft) {
        Log.d(TAG, "submitFeedRecord: left=" + draft.amountASec + "s, right=" + draft.amountBSec + "s");
        // getAndSet claims the single submission slot atomically. If another feed or sleep
        // submission already holds it, this call sends nothing and clears the saving state that
        // handleFeedSave set.
        if (sSubmitInFlight.getAndSet(true)) {
            Log.d(TAG, "submitFeedRecord: another submit in flight, skip");
            LargeRecordWidgetPrefsHelper.setFeedSaveSaving(appCtx, false);
            LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
            return;
        }
        try {
            String apiHost = LargeRecordWidgetPrefsHelper.getApiHost(appCtx);
            String token = LargeRecordWidgetPrefsHelper.getToken(appCtx);
            int baby = LargeRecordWidgetPrefsHelper.getBabyId(appCtx);
            String coop = LargeRecordWidgetPrefsHelper.getCooperateId(appCtx);
            JSONObject body = LargeRecordRecordBuilder.buildFeedRecord(baby, coop, draft);
            String url = apiHost + "/client/records/batch";
            
            // 打印请求信息（方便调试）
            Log.i(TAG, "========== 亲喂提交请求 ==========");
            Log.i(TAG, "URL: " + url);
            // The token is masked in the log and only its presence is shown.
            Log.i(TAG, "Headers: Content-Type=application/json, token=" + (token != null ? "***" : "null"));
            Log.i(TAG, "Body: " + body.toString());
            Log.i(TAG, "==================================");
            
            Log.d(TAG, "submitFeedRecord: calling API...");
            // The value is treated as an HTTP status. 401 clears the credentials, 200 is success,
            // and anything else is reported as a failure.
            int code = LargeRecordApiClient.postBatchCreateOneRecord(apiHost, token, baby, body);
            Log.d(TAG, "submitFeedRecord: API response code=" + code);
            
            if (code == LargeRecordApiClient.CODE_HTTP_401) {
                Log.w(TAG, "submitFeedRecord: 401 unauthorized, clearing credentials");
                FeedTimerWidgetAuth.onUnauthorized(appCtx);
            } else if (code == LargeRecordApiClient.CODE_OK) {
                Log.d(TAG, "submitFeedRecord: success, clearing draft");
                // The draft is cleared only after a 200. On any other outcome the stored seconds
                // survive, so the user can press save again.
                LargeRecordWidgetPrefsHelper.clearFeedDraft(appCtx);
                // 拉取最新数据并刷新小组件
                boolean mergeOk = mergeWidgetData(appCtx, apiHost, token, baby);
                Log.d(TAG, "submitFeedRecord: widget data refreshed=" + mergeOk);
                SmallWidgetUpdater.updateFeed(appCtx);
                WidgetPendingTimelineRefreshHelper.enqueue(appCtx);
                toastMain(appCtx, "亲喂已记录");
            } else {
                Log.w(TAG, "submitFeedRecord: failed with code=" + code);
                toastMain(appCtx, "提交失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "submitFeedRecord", e);
            toastMain(appCtx, "提交失败");
        } finally {
            // Runs on every path, including exceptions, so the slot is released and the saving
            // state is cleared before the widgets are redrawn.
            sSubmitInFlight.set(false);
            LargeRecordWidgetPrefsHelper.setFeedSaveSaving(appCtx, false);
            LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
        }
    }

    // ===== 瓶喂逻辑 =====

    private void handleBottleTypeChange(Context appCtx) {
        int current = LargeRecordWidgetPrefsHelper.getBottleType(appCtx);
        // The type cycles between 0 and 1. The log labels 0 as bottled breast milk and 1 as
        // formula.
        int next = (current + 1) % 2;
        Log.d(TAG, "handleBottleTypeChange: " + current + " -> " + next + " (" + (next == 0 ? "瓶装母乳" : "配方奶") + ")");
        LargeRecordWidgetPrefsHelper.setBottleType(appCtx, next);
        LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
    }

    private void handleBottleAmountChange(Context appCtx, int delta) {
        int oldAmount = LargeRecordWidgetPrefsHelper.getBottleAmount(appCtx);
        LargeRecordWidgetPrefsHelper.adjustBottleAmount(appCtx, delta);
        // The amount is read back after the adjustment, so the log shows what was actually stored
        // rather than old + delta.
        int newAmount = LargeRecordWidgetPrefsHelper.getBottleAmount(appCtx);
        Log.d(TAG, "handleBottleAmountChange: " + oldAmount + "ml -> " + newAmount + "ml (delta=" + delta + ")");
        LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
    }

    private void handleBottleSave(Context appCtx) {
        int type = LargeRecordWidgetPrefsHelper.getBottleType(appCtx);
        int amount = LargeRecordWidgetPrefsHelper.getBottleAmount(appCtx);
        
        // 如果草稿为空（未操作过），尝试使用上次记录
        if (amount <= 0) {
            WidgetDataManager dataMgr = new WidgetDataManager(appCtx);
            long lastBottleTime = dataMgr.getRecordTime("bottle");
            long lastMilkTime = dataMgr.getRecordTime("milk");
            
            // 如果有上次记录
            if (lastBottleTime > 0 || lastMilkTime > 0) {
                // 比较谁更新
                if (lastMilkTime > lastBottleTime) {
                    // 配方奶更新
                    type = 1;
                    amount = (int) dataMgr.getRecordAmount("milkAmount");
                } else {
                    // 瓶装母乳更新
                    type = 0;
                    amount = (int) dataMgr.getRecordAmount("bottleAmount");
                }
                Log.d(TAG, "handleBottleSave: using last record, type=" + (type == 0 ? "瓶装母乳" : "配方奶") + ", amount=" + amount + "ml");
            }
            
            // If there is no draft and the last record gives no usable amount either, nothing is
            // submitted and the saving flag is never set.
            if (amount <= 0) {
                Log.d(TAG, "handleBottleSave: no draft and no valid last record, skip");
                return;
            }
        } else {
            Log.d(TAG, "handleBottleSave: using draft, type=" + (type == 0 ? "瓶装母乳" : "配方奶") + ", amount=" + amount + "ml");
        }
        
        // Unlike the feed and sleep submissions, bottle saves do not claim sSubmitInFlight. Only
        // the bottle saving flag marks them as in progress.
        LargeRecordWidgetPrefsHelper.setBottleSaveSaving(appCtx, true);
        LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
        
        try {
            String apiHost = LargeRecordWidgetPrefsHelper.getApiHost(appCtx);
            String token = LargeRecordWidgetPrefsHelper.getToken(appCtx);
            int baby = LargeRecordWidgetPrefsHelper.getBabyId(appCtx);
            String coop = LargeRecordWidgetPrefsHelper.getCooperateId(appCtx);
            JSONObject body = LargeRecordRecordBuilder.buildBottleRecord(baby, coop, type, amount);
            Log.d(TAG, "handleBottleSave: calling API...");
            int code = LargeRecordApiClient.postBatchCreateOneRecord(apiHost, token, baby, body);
            Log.d(TAG, "handleBottleSave: API response code=" + code);
            
            if (code == LargeRecordApiClient.CODE_HTTP_401) {
                Log.w(TAG, "handleBottleSave: 401 unauthorized, clearing credentials");
                FeedTimerWidgetAuth.onUnauthorized(appCtx);
            } else if (code == LargeRecordApiClient.CODE_OK) {
                Log.d(TAG, "handleBottleSave: success, keeping bottle type and amount as draft");
                // 保存草稿：将类型和用量保存下来供下次使用
                LargeRecordWidgetPrefsHelper.setBottleType(appCtx, type);
                LargeRecordWidgetPrefsHelper.setBottleAmount(appCtx, amount);
                mergeWidgetData(appCtx, apiHost, token, baby);
                // The small widget updated follows the submitted type: bottle for 0, formula for
                // 1.
                if (type == 0) {
                    SmallWidgetUpdater.updateBottle(appCtx);
                } else {
                    SmallWidgetUpdater.updateMilk(appCtx);
                }
                WidgetPendingTimelineRefreshHelper.enqueue(appCtx);
                toastMain(appCtx, type == 0 ? "瓶装母乳已记录" : "配方奶已记录");
            } else {
                Log.w(TAG, "handleBottleSave: failed with code=" + code);
                toastMain(appCtx, "提交失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "handleBottleSave", e);
            toastMain(appCtx, "提交失败");
        } finally {
            LargeRecordWidgetPrefsHelper.setBottleSaveSaving(appCtx, false);
            LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
        }
    }

    // ===== 换尿布逻辑 =====

    private void handleDiaperTypeChange(Context appCtx) {
        int current = LargeRecordWidgetPrefsHelper.getDiaperType(appCtx);
        // The type cycles 0→1→2→3→0. The names array only labels the log line.
        int next = (current + 1) % 4;
        String[] names = {"小便", "臭臭", "小便+臭臭", "干爽"};
        Log.d(TAG, "handleDiaperTypeChange: " + current + " -> " + next + " (" + names[next] + ")");
        LargeRecordWidgetPrefsHelper.setDiaperType(appCtx, next);
        LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
    }

    private void handleDiaperSave(Context appCtx) {
        int type = LargeRecordWidgetPrefsHelper.getDiaperType(appCtx);
        String[] names = {"小便", "臭臭", "小便+臭臭", "干爽"};
        // names[type] assumes the stored diaper type is between 0 and 3.
        Log.d(TAG, "handleDiaperSave: type=" + type + " (" + names[type] + ")");
        
        // A diaper save has no empty check. The currently selected type is always submitted.
        LargeRecordWidgetPrefsHelper.setDiaperSaveSaving(appCtx, true);
        LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
        
        try {
            String apiHost = LargeRecordWidgetPrefsHelper.getApiHost(appCtx);
            String token = LargeRecordWidgetPrefsHelper.getToken(appCtx);
            int baby = LargeRecordWidgetPrefsHelper.getBabyId(appCtx);
            String coop = LargeRecordWidgetPrefsHelper.getCooperateId(appCtx);
            JSONObject body = LargeRecordRecordBuilder.buildDiaperRecord(baby, coop, type);
            Log.d(TAG, "handleDiaperSave: calling API...");
            int code = LargeRecordApiClient.postBatchCreateOneRecord(apiHost, token, baby, body);
            Log.d(TAG, "handleDiaperSave: API response code=" + code);
            
            if (code == LargeRecordApiClient.CODE_HTTP_401) {
                Log.w(TAG, "handleDiaperSave: 401 unauthorized, clearing credentials");
                FeedTimerWidgetAuth.onUnauthorized(appCtx);
            } else if (code == LargeRecordApiClient.CODE_OK) {
                Log.d(TAG, "handleDiaperSave: success, keeping diaper type for next record");
                mergeWidgetData(appCtx, apiHost, token, baby);
                SmallWidgetUpdater.updateDiaper(appCtx);
                WidgetPendingTimelineRefreshHelper.enqueue(appCtx);
                toastMain(appCtx, "换尿布已记录");
            } else {
                Log.w(TAG, "handleDiaperSave: failed with code=" + code);
                toastMain(appCtx, "提交失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "handleDiaperSave", e);
            toastMain(appCtx, "提交失败");
        } finally {
            LargeRecordWidgetPrefsHelper.setDiaperSaveSaving(appCtx, false);
            LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
        }
    }

    // ===== 睡眠逻辑 =====

    private void handleSleepToggle(Context appCtx) {
        Log.d(TAG, "handleSleepToggle: start");
        // Starts sleep only. While the timer runs, a tap does nothing, and stopping happens
        // through SLEEP_SAVE. This quick check skips the lock in the common case, and the lock
        // repeats it.
        SleepTimerDraft pre = LargeRecordWidgetPrefsHelper.readSleepDraft(appCtx);
        if (pre.timing == 1) {
            Log.d(TAG, "handleSleepToggle: timing, noop");
            return;
        }

        final long startMs;
        final String startRefer;
        final SleepTimerDraft finalDraft;

        synchronized (LargeRecordBroadcastReceiver.class) {
            if (sSubmitInFlight.get()) {
                Log.d(TAG, "handleSleepToggle: submit in flight, skip");
                return;
            }

            SleepTimerDraft draft = LargeRecordWidgetPrefsHelper.readSleepDraft(appCtx);
            // Checked again under the lock, because another action thread could have started
            // timing after the unlocked check.
            if (draft.timing == 1) {
                return;
            }

            // 清理旧版遗留：PAUSED 内存草稿
            if (draft.startWallMs > 0 && draft.endWallMs > draft.startWallMs) {
                if (draft.recordId <= 0) {
                    Log.i(TAG, "handleSleepToggle: clearing legacy paused sleep draft");
                    LargeRecordWidgetPrefsHelper.clearSleepDraft(appCtx);
                    draft = LargeRecordWidgetPrefsHelper.readSleepDraft(appCtx);
                }
            }

            // A new sleep starts with start and segment set to now, no end time, a fresh referId,
            // and recordId 0 until the server returns one.
            long now = System.currentTimeMillis();
            draft.timing = 1;
            draft.segmentWallStartMs = now;
            draft.startWallMs = now;
            draft.endWallMs = 0L;
            draft.referId = FeedTimerUuidGen.genUuid();
            draft.recordId = 0;

            // Set to false here and to true in handleSleepSave when timing stops.
            FeedTimerPrefsHelper.setSleepPlainTextDurationForced(appCtx, false);
            LargeRecordWidgetPrefsHelper.writeSleepDraft(appCtx, draft);
            
            // 标记开始 pending
            LargeRecordWidgetPrefsHelper.setSleepStartPendingSync(appCtx, true);
            // The draft is written and the widgets show sleeping before the network call. If the
            // submission fails, the worker rolls the draft back.
            LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
            scheduleTickAlarm(appCtx);
            toastMain(appCtx, "宝宝睡觉中");
            SmallWidgetUpdater.updateSleep(appCtx);

            startMs = now;
            startRefer = draft.referId;
            // The worker gets a copy of the draft, so writing recordId into it does not change the
            // object used inside the lock.
            finalDraft = copySleepDraft(draft);
            
            // 标记 submit 已开始
            sSubmitInFlight.set(true);
            sSleepStartSubmitLatch = new CountDownLatch(1);
        }

        new Thread(() -> {
            try {
                boolean success = startLargeWidgetSleepTimingWithSubmit(appCtx, finalDraft, startMs, startRefer);
                // The stored draft is read again instead of writing the snapshot back. On success
                // only recordId is copied into it. On failure the timing fields are reset, so the
                // widget stops showing sleep.
                SleepTimerDraft d = LargeRecordWidgetPrefsHelper.readSleepDraft(appCtx);
                if (success) {
                    d.recordId = finalDraft.recordId;
                    WidgetPendingTimelineRefreshHelper.enqueue(appCtx);
                } else {
                    Log.w(TAG, "handleSleepToggle: submit failed, rollback");
                    d.timing = 0;
                    d.startWallMs = 0L;
                    d.segmentWallStartMs = 0L;
                    d.referId = "";
                    d.recordId = 0;
                }
                LargeRecordWidgetPrefsHelper.writeSleepDraft(appCtx, d);
            } finally {
                // 清除两个标记
                LargeRecordWidgetPrefsHelper.setSleepStartPendingSync(appCtx, false);
                sSubmitInFlight.set(false);
                
                // countDown 让等待中的 handleSleepSave 唤醒
                CountDownLatch l = sSleepStartSubmitLatch;
                if (l != null) {
                    l.countDown();
                }
                // 清理静态状态，下次开始睡眠时创建新的 Latch
                LargeRecordWidgetPrefsHelper.setSleepStartPendingSync(appCtx, false);
                // Cleared so the next sleep start creates its own latch, and so a later save does
                // not wait on one that has already fired.
                sSleepStartSubmitLatch = null;
                LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
            }
        }).start();
    }

    /**
     * Sends a single start record and counts as success only if the first returned id is positive.
     * That id is written into the given draft copy. On failure the user gets a toast, the app
     * opens for a retry, and the method returns false.
     */
    private boolean startLargeWidgetSleepTimingWithSubmit(Context appCtx, SleepTimerDraft draft, long startMs, String refer) {
        String apiHost = LargeRecordWidgetPrefsHelper.getApiHost(appCtx);
        String token = LargeRecordWidgetPrefsHelper.getToken(appCtx);
        int baby = LargeRecordWidgetPrefsHelper.getBabyId(appCtx);
        String coop = LargeRecordWidgetPrefsHelper.getCooperateId(appCtx);

        try {
            JSONObject startOne = SleepTimerRecordBuilder.buildStartRecord(baby, coop, startMs, refer);
            JSONArray arr = new JSONArray().put(startOne);
            
            Log.d(TAG, "startLargeWidgetSleepTimingWithSubmit: submitting start record babyId=" + baby + " referId=" + refer);
            int[] ids = FeedTimerApiClient.postBatchCreateAndReturnIds(apiHost, token, baby, arr);
            
            if (ids != null && ids.length > 0 && ids[0] > 0) {
                int recId = ids[0];
                Log.i(TAG, "startLargeWidgetSleepTimingWithSubmit: success recordId=" + recId);
                draft.recordId = recId;
                mergeWidgetData(appCtx, apiHost, token, baby);
                return true;
            }
            
            Log.w(TAG, "startLargeWidgetSleepTimingWithSubmit: submit failed");
            toastMain(appCtx, "网络错误，请打开 App 重试");
            openMainHome(appCtx);
            return false;
            
        } catch (Exception e) {
            Log.e(TAG, "startLargeWidgetSleepTimingWithSubmit", e);
            toastMain(appCtx, "提交失败，请打开 App 重试");
            openMainHome(appCtx);
            return false;
        }
    }

    /**
     * Step 1 waits at most 5 s for a sleep start that is still being submitted. The await result
     * is ignored. If the start is still running after the wait, the in-flight check in step 2
     * drops this save.
     */
    private void handleSleepSave(Context appCtx) {
        Log.d(TAG, "handleSleepSave: start");
        
        // ===== Step 1: 检查并等待开始睡眠的提交完成 =====
        CountDownLatch l = sSleepStartSubmitLatch;
        if (l != null) {
            Log.d(TAG, "handleSleepSave: waiting for start submit to complete via latch");
            try {
                // 最多等待 5 秒
                l.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.w(TAG, "handleSleepSave: interrupted while waiting");
                // 被中断时也继续检查
            }
            Log.d(TAG, "handleSleepSave: latch wait completed");
        }

        // ===== Step 2: 提交前再次确认 submit 已完成 =====
        final SleepTimerDraft finalDraft;

        synchronized (LargeRecordBroadcastReceiver.class) {
            if (sSubmitInFlight.get()) {
                Log.d(TAG, "handleSleepSave: submit still in flight after wait, ignore");
                return;
            }

            // 睡眠逻辑：优先使用草稿，草稿无效时读取 WidgetDataManager
            SleepTimerDraft draft = LargeRecordWidgetPrefsHelper.readSleepDraft(appCtx);
            // If the local draft is not timing, a draft is built from the server widget data
            // instead. This needs the sleeping flag, the sleep entry shown, and a sleep time above
            // 0. The record id comes from sleepRecordId, and referId is left empty.
            if (draft.timing != 1) {
                // 草稿无效，尝试从 WidgetDataManager 读取服务器数据
                WidgetDataManager dataMgr = new WidgetDataManager(appCtx);
                boolean serverSleeping = dataMgr.getRecordBoolean("sleeping")
                        && dataMgr.getRecordShow("sleep")
                        && dataMgr.getRecordTime("sleep") > 0;
                long serverRecordId = dataMgr.getRecordAmount("sleepRecordId");
                
                if (serverSleeping) {
                    // 合成草稿：开始时间 = 小组件显示的时间
                    long sleepTime = dataMgr.getRecordTime("sleep");
                    draft.timing = 1;
                    draft.startWallMs = sleepTime;
                    draft.segmentWallStartMs = sleepTime;
                    draft.endWallMs = 0L;
                    draft.recordId = (int) serverRecordId;
                    draft.referId = "";
                    Log.i(TAG, "handleSleepSave: serverSleeping -> synthesize draft recordId=" + serverRecordId);
                } else {
                    Log.d(TAG, "handleSleepSave: not timing, ignore");
                    return;
                }
            }

            long nowWall = System.currentTimeMillis();
            // The elapsed time is measured from the segment start. A value of 0 or less, such as a
            // start time ahead of the device clock, clears the draft without submitting anything.
            long elapsedMs = nowWall - draft.segmentWallStartMs;
            if (elapsedMs <= 0L) {
                Log.w(TAG, "handleSleepSave: elapsed<=0, clear timing");
                LargeRecordWidgetPrefsHelper.clearSleepDraft(appCtx);
                if (LargeRecordWidgetPrefsHelper.readFeedDraft(appCtx).activeSide < 0) {
                    cancelTickAlarm(appCtx);
                }
                LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
                return;
            }

            // Stopping means timing 0 and the end set to now. The alarm is cancelled unless a feed
            // side still runs on it, and the stopped draft is stored before the slot is claimed, so
            // a failed submit still leaves a stopped draft.
            draft.timing = 0;
            draft.endWallMs = nowWall;
            if (LargeRecordWidgetPrefsHelper.readFeedDraft(appCtx).activeSide < 0) {
                cancelTickAlarm(appCtx);
            }
            FeedTimerPrefsHelper.setSleepPlainTextDurationForced(appCtx, true);

            finalDraft = copySleepDraft(draft);
            LargeRecordWidgetPrefsHelper.writeSleepDraft(appCtx, draft);
            
            // 标记开始提交
            sSubmitInFlight.set(true);
            LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
            
            Log.i(TAG, "handleSleepSave: stop -> submit referId=" + finalDraft.referId + " recordId=" + finalDraft.recordId);
        }

        // ===== Step 3: 同步执行核心逻辑 =====
        if (finalDraft == null) {
            return;
        }
        
        // 设置瞬态状态，显示"提交中…"
        LargeRecordWidgetPrefsHelper.setSleepSaveSaving(appCtx, true);
        LargeRecordWidgetUpdater.updateAllWidgets(appCtx);

        // 同步执行核心逻辑
        try {
            submitSleepRecordFromSnapshot(appCtx, finalDraft);
        } finally {
            sSubmitInFlight.set(false);
            
            // 清除瞬态状态，执行后续刷新
            LargeRecordWidgetPrefsHelper.setSleepSaveSaving(appCtx, false);
            LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
        }
    }

    /**
     * Copies the fields one by one into a new object and turns a null referId into an empty
     * string. Later code can then pass the copy to the record builders and the deep-link payload
     * without a null check.
     */
    private static SleepTimerDraft copySleepDraft(SleepTimerDraft src) {
        SleepTimerDraft d = new SleepTimerDraft();
        d.timing = src.timing;
        d.segmentWallStartMs = src.segmentWallStartMs;
        d.startWallMs = src.startWallMs;
        d.endWallMs = src.endWallMs;
        d.referId = src.referId != null ? src.referId : "";
        d.recordId = src.recordId;
        return d;
    }

    /**
     * Sends the stop of one sleep. A missing end time is taken as now, and an end before the start
     * is clamped to the start: start 1000 with end 900 becomes end 1000.
     */
    private void submitSleepRecordFromSnapshot(Context appCtx, SleepTimerDraft snap) {
        String apiHost = LargeRecordWidgetPrefsHelper.getApiHost(appCtx);
        String token = LargeRecordWidgetPrefsHelper.getToken(appCtx);
        int baby = LargeRecordWidgetPrefsHelper.getBabyId(appCtx);
        String coop = LargeRecordWidgetPrefsHelper.getCooperateId(appCtx);
        long startWall = snap.startWallMs;
        long endWall = snap.endWallMs > 0 ? snap.endWallMs : System.currentTimeMillis();
        if (endWall < startWall) {
            endWall = startWall;
        }

        int durSec = SleepTimerRecordBuilder.sleepDurationSeconds(startWall, endWall);
        Log.d(TAG, "submitSleepRecordFromSnapshot: durationSec=" + durSec);
        
        // A zero-length sleep is not submitted. The draft is cleared and both widget families are
        // redrawn.
        if (durSec <= 0) {
            Log.w(TAG, "submitSleepRecordFromSnapshot: durationSec<=0, clear draft");
            LargeRecordWidgetPrefsHelper.clearSleepDraft(appCtx);
            FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(appCtx);
            LargeRecordWidgetUpdater.updateAll(appCtx);
            return;
        }

        // Fallback: 如果 recordId 缺失且 widgetData 显示睡眠中，从 API 获取
        if (snap.recordId <= 0) {
            // 先检查 widgetData 是否显示 sleeping=true
            WidgetDataManager dataMgr = new WidgetDataManager(appCtx);
            boolean sleeping = dataMgr.getRecordBoolean("sleeping");
            if (sleeping) {
                // 从 API 拉取最新 st 记录
                int recoveredId = FeedTimerApiClient.fetchLatestSleepStRecordId(apiHost, token, baby);
                if (recoveredId > 0) {
                    snap.recordId = recoveredId;
                    Log.i(TAG, "submitSleepRecordFromSnapshot: recordId fallback from API = " + recoveredId);
                }
            }
        }

        try {
            int code;
            // With a record id, buildUpdatePair returns two entries: entry 0 goes in the update
            // list and entry 1 in the create list of one batch call. Without one, both records are
            // created.
            if (snap.recordId > 0) {
                JSONArray pair = SleepTimerRecordBuilder.buildUpdatePair(baby, coop, startWall, endWall, snap.referId, snap.recordId);
                code = FeedTimerApiClient.postBatchUpdateAndCreate(
                        apiHost,
                        token,
                        baby,
                        new JSONArray().put(pair.get(0)),
                        new JSONArray().put(pair.get(1)));
                Log.d(TAG, "submitSleepRecordFromSnapshot: update+create recordId=" + snap.recordId);
            } else {
                JSONArray arr = SleepTimerRecordBuilder.buildCreatePair(baby, coop, startWall, endWall, snap.referId);
                code = FeedTimerApiClient.postBatchCreateRecords(apiHost, token, baby, arr);
                Log.d(TAG, "submitSleepRecordFromSnapshot: create pair (no recordId)");
            }

            // 1：未授权
            if (code == FeedTimerApiClient.CODE_UNAUTHORIZED) {
                Log.w(TAG, "submitSleepRecordFromSnapshot: 401 -> onUnauthorized");
                FeedTimerWidgetAuth.onUnauthorized(appCtx);
                openMainHome(appCtx);
                return;
            }

            // 非 0：提交失败，写回草稿并打开 App 内详情页重试
            if (code != FeedTimerApiClient.CODE_OK) {
                Log.w(TAG, "submitSleepRecordFromSnapshot: batch failed ftCode=" + code + " -> deep link recovery");
                SleepTimerDraft restore = SleepTimerDraft.empty();
                restore.referId = snap.referId;
                restore.startWallMs = startWall;
                restore.endWallMs = endWall;
                restore.timing = 0;
                restore.recordId = snap.recordId;
                LargeRecordWidgetPrefsHelper.writeSleepDraft(appCtx, restore);
                openSleepRecordDetailWithDraft(appCtx, restore);
                FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(appCtx);
                LargeRecordWidgetUpdater.updateAll(appCtx);
                toastMain(appCtx, "网络错误，请在 App 内点击提交重试");
                return;
            }

            // 成功
            Log.i(TAG, "submitSleepRecordFromSnapshot: success, merge + refresh");
            // The draft is cleared before the refresh, so the widgets redrawn below no longer show
            // the finished sleep.
            LargeRecordWidgetPrefsHelper.clearSleepDraft(appCtx);
            mergeWidgetData(appCtx, apiHost, token, baby);
            FeedTimerWidgetUpdater.updateFeedAndSleepTimerWidgets(appCtx);
            LargeRecordWidgetUpdater.updateAll(appCtx);
            SmallWidgetUpdater.updateSleep(appCtx);
            WidgetPendingTimelineRefreshHelper.enqueue(appCtx);
            toastMain(appCtx, "睡眠已记录");
            
        } catch (Exception e) {
            // An exception only shows a toast. The stopped draft written in handleSleepSave stays
            // stored.
            Log.e(TAG, "submitSleepRecordFromSnapshot", e);
            toastMain(appCtx, "提交失败");
        }
    }

    /**
     * Builds the sleep record as JSON and URL-encodes it into the payload query parameter of a
     * deep link. setPackage keeps the intent inside this app. Any failure falls back to the main
     * screen.
     */
    private void openSleepRecordDetailWithDraft(Context appCtx, SleepTimerDraft d) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("recordType", 4);
            payload.put("action", "sl");
            payload.put("refer_id", d.referId);
            payload.put("startTime", d.startWallMs);
            payload.put("endTime", d.endWallMs);
            payload.put("time", d.startWallMs);
            payload.put("orderTime", d.startWallMs);
            payload.put("timing", 0);
            payload.put("type", "st");
            payload.put("description", "");
            payload.put("bb_baby_id", FeedTimerPrefsHelper.getBabyId(appCtx));
            payload.put("cooperate_id", FeedTimerPrefsHelper.getCooperateId(appCtx));
            String encoded = Uri.encode(payload.toString());
            Uri uri = Uri.parse("feedmonitor://recorddetail/sleep?payload=" + encoded);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.setPackage(appCtx.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appCtx.startActivity(i);
            Log.i(TAG, "openSleepRecordDetailWithDraft: sleep recovery deep link");
        } catch (Exception e) {
            Log.e(TAG, "openSleepRecordDetailWithDraft", e);
            openMainHome(appCtx);
        }
    }

    private void handleSuckTypeChange(Context appCtx) {
        int current = LargeRecordWidgetPrefsHelper.getSuckType(appCtx);
        int next = (current + 1) % 2;
        Log.d(TAG, "handleSuckTypeChange: " + (current == 0 ? "左" : "右") + " -> " + (next == 0 ? "左" : "右"));
        LargeRecordWidgetPrefsHelper.setSuckType(appCtx, next);
        LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
    }

    private void handleSuckAmountChange(Context appCtx, int delta) {
        int oldAmount = LargeRecordWidgetPrefsHelper.getSuckAmount(appCtx);
        LargeRecordWidgetPrefsHelper.adjustSuckAmount(appCtx, delta);
        int newAmount = LargeRecordWidgetPrefsHelper.getSuckAmount(appCtx);
        Log.d(TAG, "handleSuckAmountChange: " + oldAmount + "ml -> " + newAmount + "ml (delta=" + delta + ")");
        LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
    }

    private void handleSuckSave(Context appCtx) {
        int type = LargeRecordWidgetPrefsHelper.getSuckType(appCtx);
        int amount = LargeRecordWidgetPrefsHelper.getSuckAmount(appCtx);
        Log.d(TAG, "handleSuckSave: type=" + (type == 0 ? "左" : "右") + ", amount=" + amount + "ml");
        if (amount <= 0) {
            Log.d(TAG, "handleSuckSave: amount <= 0, skip");
            return;
        }
        
        LargeRecordWidgetPrefsHelper.setSuckSaveSaving(appCtx, true);
        LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
        
        try {
            String apiHost = LargeRecordWidgetPrefsHelper.getApiHost(appCtx);
            String token = LargeRecordWidgetPrefsHelper.getToken(appCtx);
            int baby = LargeRecordWidgetPrefsHelper.getBabyId(appCtx);
            String coop = LargeRecordWidgetPrefsHelper.getCooperateId(appCtx);
            JSONObject body = LargeRecordRecordBuilder.buildSuckRecord(baby, coop, type, amount);
            Log.d(TAG, "handleSuckSave: calling API...");
            int code = LargeRecordApiClient.postBatchCreateOneRecord(apiHost, token, baby, body);
            Log.d(TAG, "handleSuckSave: API response code=" + code);
            
            if (code == LargeRecordApiClient.CODE_HTTP_401) {
                Log.w(TAG, "handleSuckSave: 401 unauthorized, clearing credentials");
                FeedTimerWidgetAuth.onUnauthorized(appCtx);
            } else if (code == LargeRecordApiClient.CODE_OK) {
                Log.d(TAG, "handleSuckSave: success, keeping suck amount for next record");
                mergeWidgetData(appCtx, apiHost, token, baby);
                SmallWidgetUpdater.updateSuck(appCtx);
                WidgetPendingTimelineRefreshHelper.enqueue(appCtx);
                toastMain(appCtx, "吸奶已记录");
            } else {
                Log.w(TAG, "handleSuckSave: failed with code=" + code);
                toastMain(appCtx, "提交失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "handleSuckSave", e);
            toastMain(appCtx, "提交失败");
        } finally {
            LargeRecordWidgetPrefsHelper.setSuckSaveSaving(appCtx, false);
            LargeRecordWidgetUpdater.updateAllWidgets(appCtx);
        }
    }

    private boolean mergeWidgetData(Context appCtx, String apiHost, String token, int baby) {
        Log.d(TAG, "mergeWidgetData: fetching widget data...");
        JSONObject fresh = LargeRecordApiClient.postWidgetNormal(appCtx, apiHost, token, baby);
        if (fresh == null) {
            Log.w(TAG, "mergeWidgetData: failed to fetch widget data");
            return false;
        }
        
        Log.d(TAG, "mergeWidgetData: got fresh data: " + fresh.toString());
        
        // 合并到 widgetData
        try {
            SharedPreferences sp = FeedTimerPrefsHelper.prefs(appCtx);
            String existing = sp.getString("widgetData", "{}");
            JSONObject merged = new JSONObject(existing != null && !existing.isEmpty() ? existing : "{}");
            
            Iterator<String> keys = fresh.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                merged.put(k, fresh.get(k));
            }
            
            sp.edit().putString("widgetData", merged.toString()).commit();
            Log.d(TAG, "mergeWidgetData: saved merged data: " + merged.toString());
            return true;
        } catch (Exception e) {
            Log.w(TAG, "mergeWidgetData", e);
            return false;
        }
    }

    /**
     * Callers run on worker threads, so the toast is posted to the main looper.
     */
    private void toastMain(Context ctx, String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP reuses an
     * existing MainActivity at the top of the stack.
     */
    private void openMainHome(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(i);
    }

    /**
     * The intent uses the same component, action and request code 9203 as cancelTickAlarm.
     * Matching pending intents are what allow the cancel to find and remove this alarm.
     */
    static void scheduleTickAlarm(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctx, LargeRecordBroadcastReceiver.class);
        i.setAction("com.quanoria.feedmonitor.LARGE_WIDGET_TICK");
        PendingIntent pi = PendingIntent.getBroadcast(
                ctx,
                LargeRecordWidgetContract.REQUEST_CODE_TICK,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        WidgetRefreshScheduler.scheduleTimerTick(am, pi);
    }

    static void cancelTickAlarm(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctx, LargeRecordBroadcastReceiver.class);
        i.setAction("com.quanoria.feedmonitor.LARGE_WIDGET_TICK");
        PendingIntent pi = PendingIntent.getBroadcast(
                ctx,
                LargeRecordWidgetContract.REQUEST_CODE_TICK,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancels whatever alarm is registered for the tick pending intent, whether it was armed
        // for a feed or for a sleep timer.
        am.cancel(pi);
    }

    /**
     * 新增/删除「大号快捷记录」widget 后调用：仍有计时且存在 widget 时挂 tick 闹钟，否则取消。
     */
    static void syncTickAlarmAfterQuickRecordWidgetCountChange(Context ctx) {
        // Uses the same test as handleTick: a running feed side or sleep timer, plus at least one
        // quick-record widget on the home screen.
        FeedTimerDraft f = LargeRecordWidgetPrefsHelper.readFeedDraft(ctx);
        SleepTimerDraft s = LargeRecordWidgetPrefsHelper.readSleepDraft(ctx);
        boolean anyTiming = (f.activeSide >= 0) || (s.timing == 1);
        boolean hasWidgets = LargeRecordWidgetUpdater.hasQuickRecordWidgetInstances(ctx);
        if (anyTiming && hasWidgets) {
            scheduleTickAlarm(ctx);
        } else {
            cancelTickAlarm(ctx);
        }
    }
}
