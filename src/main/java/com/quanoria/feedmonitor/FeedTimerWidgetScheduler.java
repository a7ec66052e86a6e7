/*
 * Registers, and can cancel, a unique WorkManager job that runs the server merge worker every 15
 * minutes whenever a network is connected.
 */
package com.quanoria.feedmonitor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** 母乳小部件定时全量刷新（每 15 分钟；需桌面已添加本 Widget 方会调度）。 */
public final class FeedTimerWidgetScheduler {

  private FeedTimerWidgetScheduler() {}

  public static void schedulePeriodic(@NonNull Context context) {
    Context app = context.getApplicationContext();
    Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    PeriodicWorkRequest request =
        new PeriodicWorkRequest.Builder(FeedTimerWidgetRefreshWorker.class, FeedTimerWidgetContract.PERIODIC_REFRESH_MINUTES, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build();
    // KEEP leaves an already enqueued job and its schedule untouched, so calling this again does
    // not reset the period or add a second job.
    WorkManager.getInstance(app)
        .enqueueUniquePeriodicWork(
            "FeedTimerWidgetPeriodicRefresh",
            ExistingPeriodicWorkPolicy.KEEP,
            request);
  }

  public static void cancelPeriodic(@NonNull Context context) {
    // Any exception is swallowed, so callers of cancel never see a failure.
    try {
      WorkManager.getInstance(context.getApplicationContext())
          .cancelUniqueWork("FeedTimerWidgetPeriodicRefresh");
    } catch (Exception ignored) {
    }
  }
}
