/*
 * WorkManager entry point that runs the server merge on a background thread.
 */
package com.quanoria.feedmonitor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class FeedTimerWidgetRefreshWorker extends Worker {
  public FeedTimerWidgetRefreshWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    // The merge result is ignored and success is always reported, so WorkManager never retries
    // this run.
    FeedTimerWidgetRefresh.runMergeFromServer(getApplicationContext());
    return Result.success();
  }
}
