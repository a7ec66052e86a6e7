/*
 * Pulls the latest widget snapshot from the server and merges it into the stored widgetData JSON,
 * then redraws both the feed and sleep widgets. It returns true only when the merged data was
 * written.
 */
package com.quanoria.feedmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Iterator;

import org.json.JSONObject;

/** 母乳小部件：拉取服务器最新数据并合并到本地 widgetData。 */
public final class FeedTimerWidgetRefresh {
  private static final String TAG = "FeedTimerRefresh";

  private FeedTimerWidgetRefresh() {}

  public static boolean runMergeFromServer(@NonNull Context context) {
    Context app = context.getApplicationContext();
    String api = FeedTimerPrefsHelper.getApiHost(app);
    String token = FeedTimerPrefsHelper.getToken(app);
    int babyId = FeedTimerPrefsHelper.getBabyId(app);
    // Without a baby id or a token there is nothing to fetch, so it returns false before any
    // network call.
    if (babyId <= 0 || token.isEmpty()) {
      return false;
    }
    JSONObject remote = LargeRecordApiClient.postWidgetNormal(app, api, token, babyId);
    // A null response means the request gave nothing usable, and local data is left untouched.
    if (remote == null) {
      return false;
    }
    try {
      SharedPreferences prefs = FeedTimerPrefsHelper.prefs(app);
      String raw = prefs.getString("widgetData", "{}");
      JSONObject local = new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
      Iterator<String> keys = remote.keys();
      // Only top-level keys are merged, and server values overwrite local ones; local {a:1,b:2}
      // merged with remote {b:3} gives {a:1,b:3}.
      while (keys.hasNext()) {
        String k = keys.next();
        local.put(k, remote.get(k));
      }
      prefs.edit().putString("widgetData", local.toString()).apply();
      FeedTimerWidgetUpdater.updateAll(app);
      SleepTimerWidgetUpdater.updateAll(app);
      return true;
    } catch (Exception e) {
      Log.w(TAG, "merge", e);
      return false;
    }
  }
}
