/*
 * Reads the widget's data, a JSON string stored under one key of a private SharedPreferences file,
 * once at construction and answers typed lookups against that snapshot. Every getter catches the
 * JSONException for a missing or wrongly typed key and returns 0, 0.0, "" or false, so callers
 * never handle errors. Per-type keys are built by appending "Time" or "Show" to the record type.
 * The time helpers compare stored epoch milliseconds with the current clock. The sleep helpers
 * choose between quick-record values and plain sleep values based on the sleeping flag.
 */
package com.quanoria.feedmonitor;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

// Класс для чтения данных виджета из SharedPreferences
public class WidgetDataManager {
    /**
     * Never reloaded after construction; a new manager is needed to see newly saved data.
     */
    private JSONObject json;

    public WidgetDataManager(Context context) {
        json = getWidgetData(context);
    }

    /**
     * Получает данные виджета напрямую из SharedPreferences
     * @param context Контекст приложения
     * @return JSONObject с данными виджета
     */
    public JSONObject getWidgetData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("feed_monitor_preferences", Context.MODE_PRIVATE);
        // When the key is absent, "{}" yields an empty object, so every getter falls back to its
        // default.
        String dataString = prefs.getString("widgetData", "{}");
        JSONObject widgetData = new JSONObject();
        try {
            // Malformed stored text leaves the empty object created above in place instead of
            // propagating the error.
            widgetData = new JSONObject(dataString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return widgetData;
    }

    /**
     * Получает время последней записи определённого типа
     */
    public long getRecordTime(String recordType) {
        try {
            return json.getLong(recordType + "Time");
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Получает время последней записи определённого типа в формате HH:mm
     */
    public String getRecordTimeString(String recordType) {
        long time = getRecordTime(recordType);
        // Formats in the device's default time zone. A missing time of 0 still produces a clock
        // value rather than an empty string.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        return dateFormat.format(new Date(time));
    }

    /**
     * Получает количество для определённого типа записи
     */
    public long getRecordAmount(String amountKey) {
        try {
            return json.getLong(amountKey);
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Получает дробное число по ключу
     */
    public double getRecordDouble(String doubleKey) {
        try {
            return json.getDouble(doubleKey);
        } catch (JSONException e) {
            return 0.0;
        }
    }

    /**
     * Получает строку по ключу
     */
    public String getRecordString(String stringKey) {
        try {
            return json.getString(stringKey);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Получает логическое значение по ключу
     */
    public boolean getRecordBoolean(String boolKey) {
        try {
            return json.getBoolean(boolKey);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Проверяет, нужно ли отображать тип записи
     */
    public boolean getRecordShow(String recordType) {
        try {
            // An absent or non-boolean flag counts as hidden.
            return json.getBoolean(recordType + "Show");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Вычисляет время, прошедшее с последней записи
     */
    public long getTimeDiff(String recordType) {
        long recordTime = getRecordTime(recordType);
        long currentTime = System.currentTimeMillis();
        // With no stored time, recordTime is 0, so the difference equals the current epoch time
        // and exceeds any age limit.
        return currentTime - recordTime;
    }

    /**
     * Возвращает время, прошедшее с последней записи, в читабельной форме
     */
    public String getTimeDiffString(String recordType) {
        long timeDiff = getTimeDiff(recordType);
        // For example, 5400000 ms gives 1 hour and 30 minutes followed by the "ago" suffix. Under
        // one minute, or a future record time, gives an empty result and falls back to the fixed
        // just-now text.
        long hours = timeDiff / (60 * 60 * 1000);
        long minutes = (timeDiff - hours * 60 * 60 * 1000) / (60 * 1000);
        String timeDiffString = "";
        if (hours > 0) {
            timeDiffString += hours + "小时";
        }
        if (minutes > 0) {
            timeDiffString += (minutes + "分钟");
        }
        if (timeDiffString.equals("")) {
            return "刚刚";
        } else {
            return timeDiffString + "前";
        }
    }

    /**
     * Проверяет, нужно ли отображать запись определённого типа
     */
    public boolean shouldShowType(String recordType) {
        boolean shouldShow = getRecordShow(recordType);
        // не старше суток
        boolean lessThanOneDay = getTimeDiff(recordType) < 86400000L;
        return shouldShow && lessThanOneDay;
    }

    /**
     * Возвращает сохранённую продолжительность сна
     */
    public long getSleepDuration() {
        return getRecordAmount("sleepDuration");
    }

    public long getSleepQuickRecordIdleDurationMs() {
        return getRecordAmount("sleepQuickRecordIdleDurationMs");
    }

    public long getSleepQuickRecordIdleDisplayTime() {
        return getRecordAmount("sleepQuickRecordIdleDisplayTime");
    }

    /**
     * While sleeping, a positive quick-record display time wins over the sleep record time, and a
     * non-positive result is clamped to 0. If the sleeping key is missing or not a boolean, the
     * exception is caught and the plain sleep time is returned.
     */
    public long getSleepSubtitleAnchorTimeMs() {
        try {
            if (json.getBoolean("sleeping")) {
                long displayTime = getSleepQuickRecordIdleDisplayTime();
                long sleepTime = getRecordTime("sleep");
                long anchorTime = displayTime > 0 ? displayTime : sleepTime;
                return anchorTime > 0 ? anchorTime : 0;
            }
        } catch (JSONException ignored) {
        }
        return getRecordTime("sleep");
    }

    /**
     * A positive quick-record idle duration is used only while sleeping; otherwise the stored
     * sleep duration is returned, and 0 when that key is absent.
     */
    public long getSleepIdlePrimaryDurationMs() {
        try {
            if (json.getBoolean("sleeping")) {
                long idleDuration = getSleepQuickRecordIdleDurationMs();
                if (idleDuration > 0) {
                    return idleDuration;
                }
            }
        } catch (JSONException ignored) {
        }
        return getSleepDuration();
    }

    /**
     * Возвращает длительность кормления слева
     */
    public long getFeedLeftDuration() {
        return getRecordAmount("feedLeftDuration");
    }

    /**
     * Возвращает длительность кормления справа
     */
    public long getFeedRightDuration() {
        return getRecordAmount("feedRightDuration");
    }
}
