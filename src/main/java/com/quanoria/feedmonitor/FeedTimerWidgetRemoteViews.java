/*
 * Builds the full RemoteViews for one feed timer widget instance from the saved timer draft and
 * the cached widgetData. Each side's row shows one of four things: a running count for the timing
 * side, zero for the idle side, the draft totals after a stop, or the last recorded durations.
 * Button click targets depend on which side is timing, and the button background signals a pending
 * stop sync. The result is only a snapshot; callers push it with updateAppWidget.
 */
package com.quanoria.feedmonitor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

/** 母乳小部件：左右按钮为播放/停止图标；计时中为系统 Chronometer，暂停为静态文案。 */
public final class FeedTimerWidgetRemoteViews {
  private FeedTimerWidgetRemoteViews() {}

  private static long lastFeedWallMs(@NonNull WidgetDataManager widget) {
    return widget.getRecordTime("feed");
  }

  /**
   * True when timing has stopped (activeSide -1), the plain-text flag is set, and the draft still
   * holds side seconds or a refer id. In that case both rows show the draft totals instead of the
   * recorded widgetData amounts.
   */
  private static boolean feedStoppedPendingWidgetDataSync(@NonNull Context context, @NonNull FeedTimerDraft draft) {
    if (draft.activeSide != -1) {
      return false;
    }
    if (!FeedTimerPrefsHelper.isFeedPlainTextDurationForced(context)) {
      return false;
    }
    return draft.amountASec > 0
        || draft.amountBSec > 0
        || (draft.referId != null && !draft.referId.isEmpty());
  }

  private static void bindLastFeedAgo(
      @NonNull RemoteViews views,
      @NonNull WidgetDataManager widget,
      @NonNull FeedTimerDraft draft,
      boolean stoppedPendingWidgetDataSync) {
    // While a side is timing or draft totals are shown, the time-since-last-feed block is hidden
    // and its chronometer is stopped.
    if (draft.activeSide >= 0 || stoppedPendingWidgetDataSync) {
      views.setViewVisibility(R.id.feed_timer_ago_container, View.GONE);
      WidgetChronometer.stop(views, R.id.feed_timer_ago_chrono);
      return;
    }
    views.setViewVisibility(R.id.feed_timer_ago_container, View.VISIBLE);
    // A last feed time counts only when the feed record is flagged to show; otherwise 0 is passed
    // and treated as no last feed.
    long last = widget.getRecordShow("feed") ? lastFeedWallMs(widget) : 0L;
    boolean hasLast = last > 0L;
    views.setViewVisibility(R.id.feed_timer_ago_row,
        hasLast && !WidgetChronometer.usesText() ? View.VISIBLE : View.GONE);
    WidgetChronometer.bindSubtitle(views, R.id.feed_timer_ago_chrono, R.id.feed_timer_ago_empty, last, "暂无记录");
  }

  /**
   * Branches are checked in priority order: this side timing, the other side timing, draft totals
   * after a stop, and finally the recorded widgetData amount. Every branch except the first hides
   * the chronometer and writes static text.
   */
  private static void bindSideDurationRow(
      @NonNull RemoteViews views,
      int staticId,
      int chronoId,
      @NonNull FeedTimerDraft draft,
      int side,
      long recordedAmountMs,
      boolean plainText,
      boolean stoppedPendingWidgetDataSync) {
    boolean isActive = draft.activeSide == side;
    if (isActive) {
      // Elapsed time is the saved seconds for this side plus the segment since segmentWallStartMs.
      // With 90 s saved and a segment that started 30500 ms ago, it is 120500 ms, shown as 120 s
      // in plain text. Both parts are clamped at 0, so a wall clock set backwards cannot produce
      // negative time.
      long base = Math.max(0L, side == 0 ? draft.amountASec : draft.amountBSec) * 1000L;
      long segmentMs = Math.max(0L, System.currentTimeMillis() - draft.segmentWallStartMs);
      long elapsedMs = base + segmentMs;
      long elapsedSec = elapsedMs / 1000L;
      // In plain-text mode the value is fixed when the snapshot is built and moves on only when
      // the widget is built again.
      if (plainText) {
        views.setViewVisibility(staticId, View.VISIBLE);
        WidgetChronometer.hide(views, chronoId);
        views.setTextViewText(staticId, WidgetChronometer.formatElapsedColons(elapsedSec));
      } else {
        WidgetChronometer.bindElapsed(views, chronoId, staticId, elapsedMs, null);
      }
      return;
    }
    // The other side is timing, so this side shows zero instead of its recorded total.
    if (draft.activeSide >= 0) {
      views.setViewVisibility(staticId, View.VISIBLE);
      WidgetChronometer.hide(views, chronoId);
      views.setTextViewText(staticId, WidgetChronometer.formatElapsedColons(0L));
      return;
    }
    if (stoppedPendingWidgetDataSync) {
      views.setViewVisibility(staticId, View.VISIBLE);
      WidgetChronometer.hide(views, chronoId);
      // Draft amounts are already in seconds, unlike the millisecond record amounts used below.
      long sec = side == 0 ? draft.amountASec : draft.amountBSec;
      views.setTextViewText(staticId, WidgetChronometer.formatElapsedColons(sec));
      return;
    }
    views.setViewVisibility(staticId, View.VISIBLE);
    WidgetChronometer.hide(views, chronoId);
    // Recorded amounts are in milliseconds and integer division drops the fraction, so 125999 ms
    // shows as 125 s.
    views.setTextViewText(staticId, WidgetChronometer.formatElapsedColons(recordedAmountMs / 1000L));
  }

  private static void bindSideStateIcon(@NonNull RemoteViews views, int iconId, @NonNull FeedTimerDraft draft, int side) {
    boolean playing = draft.activeSide == side;
    views.setImageViewResource(
        iconId,
        playing ? R.drawable.feed_timer_ic_stop_rounded_square : R.drawable.feed_timer_ic_play_triangle);
  }

  /**
   * The draft and flags are read fresh on each call, and that single draft drives every section,
   * so the parts of one snapshot cannot disagree.
   */
  public static RemoteViews build(
      @NonNull Context context, @NonNull AppWidgetManager appWidgetManager, int appWidgetId) {
    Context app = context.getApplicationContext();
    RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_feed_timer);
    WidgetDataManager widget = new WidgetDataManager(app);
    FeedTimerDraft draft = FeedTimerPrefsHelper.readDraft(app);

    boolean plainText = FeedTimerPrefsHelper.isFeedPlainTextDurationForced(app);
    boolean stoppedPendingWidgetDataSync = feedStoppedPendingWidgetDataSync(app, draft);

    views.setTextViewText(R.id.feed_timer_title, "母乳亲喂");

    bindLastFeedAgo(views, widget, draft, stoppedPendingWidgetDataSync);

    long leftRecordMs = widget.getRecordAmount("feedLeftDuration");
    long rightRecordMs = widget.getRecordAmount("feedRightDuration");
    bindSideDurationRow(
        views,
        R.id.feed_timer_left_static_time,
        R.id.feed_timer_left_chrono,
        draft,
        0,
        leftRecordMs,
        plainText,
        stoppedPendingWidgetDataSync);
    bindSideDurationRow(
        views,
        R.id.feed_timer_right_static_time,
        R.id.feed_timer_right_chrono,
        draft,
        1,
        rightRecordMs,
        plainText,
        stoppedPendingWidgetDataSync);

    // The sides block is shown while timing, while draft totals are displayed, or when a visible
    // last feed exists; with none of these it stays hidden.
    boolean hasLastFeed = widget.getRecordShow("feed") && lastFeedWallMs(widget) > 0L;
    boolean showFeedSides =
        draft.activeSide >= 0 || hasLastFeed || stoppedPendingWidgetDataSync;
    views.setViewVisibility(R.id.feed_timer_sides_container, showFeedSides ? View.VISIBLE : View.GONE);

    bindSideStateIcon(views, R.id.feed_timer_left_state_icon, draft, 0);
    bindSideStateIcon(views, R.id.feed_timer_right_state_icon, draft, 1);

    boolean leftPressed = draft.activeSide == 0;
    boolean rightPressed = draft.activeSide == 1;
    // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases. FLAG_UPDATE_CURRENT
    // replaces the extras of an existing intent that has the same request code.
    int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    Intent leftIntent = new Intent(app, FeedTimerBroadcastReceiver.class);
    leftIntent.setAction("com.quanoria.feedmonitor.FEED_TIMER_LEFT");
    leftIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // Request codes are derived from the widget id, so each instance and button gets its own
    // PendingIntent; widget 5 gets 8810 for left and 8811 for right.
    PendingIntent leftPending =
        PendingIntent.getBroadcast(app, appWidgetId * 2 + 8800, leftIntent, pendingFlags);

    Intent rightIntent = new Intent(app, FeedTimerBroadcastReceiver.class);
    rightIntent.setAction("com.quanoria.feedmonitor.FEED_TIMER_RIGHT");
    rightIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    PendingIntent rightPending =
        PendingIntent.getBroadcast(app, appWidgetId * 2 + 8801, rightIntent, pendingFlags);

    // While one side is timing, the other side's button points at the NOOP action instead of its
    // start action. With right timing on widget 5, for example, the left button uses request code
    // 7705.
    if (rightPressed) {
      PendingIntent noopLeft = noopPendingIntent(app, appWidgetId + 7700, pendingFlags);
      views.setOnClickPendingIntent(R.id.feed_timer_left_btn, noopLeft);
      views.setOnClickPendingIntent(R.id.feed_timer_right_btn, rightPending);
    } else if (leftPressed) {
      views.setOnClickPendingIntent(R.id.feed_timer_left_btn, leftPending);
      PendingIntent noopRight = noopPendingIntent(app, appWidgetId + 7701, pendingFlags);
      views.setOnClickPendingIntent(R.id.feed_timer_right_btn, noopRight);
    } else {
      views.setOnClickPendingIntent(R.id.feed_timer_left_btn, leftPending);
      views.setOnClickPendingIntent(R.id.feed_timer_right_btn, rightPending);
    }

    PendingIntent rootOpen = AppWidgetTimelineNavigation.openTimeline(app, appWidgetId + 10400);
    views.setOnClickPendingIntent(R.id.feed_timer_root, rootOpen);

    // While a stop is flagged as pending sync, both buttons switch to the saving background
    // together.
    boolean feedPending = FeedTimerPrefsHelper.isFeedStopPendingSync(app);
    views.setInt(
        R.id.feed_timer_left_btn,
        "setBackgroundResource",
        feedPending ? R.drawable.rounded_background_feed_saving : R.drawable.rounded_background_feed_light);
    views.setInt(
        R.id.feed_timer_right_btn,
        "setBackgroundResource",
        feedPending ? R.drawable.rounded_background_feed_saving : R.drawable.rounded_background_feed_light);

    return views;
  }

  /**
   * Shared helper for a disabled button; the caller passes a request code separate from the real
   * button codes.
   */
  private static PendingIntent noopPendingIntent(Context app, int requestCode, int flags) {
    Intent i = new Intent(app, FeedTimerBroadcastReceiver.class);
    i.setAction("com.quanoria.feedmonitor.FEED_TIMER_NOOP");
    return PendingIntent.getBroadcast(app, requestCode, i, flags);
  }
}
