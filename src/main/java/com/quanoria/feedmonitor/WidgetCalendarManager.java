/*
 * Builds a month-calendar home-screen widget view that shows a stored count for each day of the
 * current month. The constructor picks the layouts for one calendar type and loads the stored
 * entries from JSON. renderCalenderView then sets the header date, fills a 42-cell grid through
 * updateCalendarGrid, and makes a tap open the app by deep link. Each day cell looks up its count
 * with getCountByDateAndType, which matches the date string and this manager's type. Cell and text
 * sizes scale with the container width passed in, but only on Android 12 and later.
 */
package com.quanoria.feedmonitor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetCalendarManager {
    /**
     * Starts as an empty array, so every lookup returns 0 if loading fails before any data is
     * read.
     */
    WidgetCalendarDataItem[] widgetCalendarDataItems = new WidgetCalendarDataItem[0];
    Context context;
    int mainLayout;
    int todayBackground;
    int dayLayout;

    int calenderType;
    public WidgetCalendarManager(Context context, int calenderType) {
        this.context = context;
        this.calenderType = calenderType;
        // Only types 1 to 4 set the layouts; any other value leaves all three resource ids at 0.
        if(calenderType == 1){
            this.mainLayout = R.layout.widget_calendar_poop_layout;
            this.todayBackground = R.drawable.rounded_today_poop_background;
            this.dayLayout = R.layout.calendar_day_item_poop;
        }else if (calenderType == 2) {
            this.mainLayout = R.layout.widget_calendar_feed_layout;
            this.todayBackground = R.drawable.rounded_today_feed_background;
            this.dayLayout = R.layout.calendar_day_item_feed;
        }else if (calenderType == 3) {
            this.mainLayout = R.layout.widget_calendar_medicine_layout;
            this.todayBackground = R.drawable.rounded_today_medicine_background;
            this.dayLayout = R.layout.calendar_day_item_medicine;
        }else if (calenderType == 4) {
            this.mainLayout = R.layout.widget_calendar_supplement_layout;
            this.todayBackground = R.drawable.rounded_today_supplement_background;
            this.dayLayout = R.layout.calendar_day_item_supplement;
        }
        this.getWidgetData(context);
    }
    public void getWidgetData(Context context){
        SharedPreferences sp = context.getSharedPreferences("feed_monitor_preferences", Context.MODE_PRIVATE);
        JSONArray records;
        try {
            // 从 SharedPreferences 读取 JSON 数据
            String recordsJson = sp.getString("calendarData", "[]");
            // A missing key yields "[]" and so an empty array. Text that isn't a JSON array
            // throws, and the previously held items stay in place.
            records = new JSONArray(recordsJson);
            WidgetCalendarDataItem[] widgetCalenderDataItems = new WidgetCalendarDataItem[records.length()];
            for (int i = 0; i < records.length(); i++) {
                try {
                    // 获取对象
                    JSONObject obj = records.getJSONObject(i);
                    // 读取每个字段
                    int calendarType = obj.getInt("calendarType");
                    String date = obj.getString("date");
                    int count = obj.getInt("count");
                    widgetCalenderDataItems[i] = new WidgetCalendarDataItem(calendarType, date, count);
                } catch (JSONException e) {
                    // An element with a missing or mistyped field is skipped and its slot stays
                    // null, which is why the lookup checks each slot for null.
                    e.printStackTrace();
                }
            }
            // The new array replaces the old one only after the outer parse has succeeded.
            this.widgetCalendarDataItems = widgetCalenderDataItems;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCountByDateAndType(String date, int type) {
        // A linear scan: when several entries share a date and type the first one wins, and no
        // match gives 0.
        for(int i=0; i< widgetCalendarDataItems.length; i++){
            if(widgetCalendarDataItems[i] != null && widgetCalendarDataItems[i].date.equals(date) && widgetCalendarDataItems[i].calendarType == type){
                return this.widgetCalendarDataItems[i].count;
            }
        }
        return 0;
    }

    public RemoteViews renderCalenderView(float containerWidth) {
        RemoteViews views = new RemoteViews(context.getPackageName(), mainLayout);
        // 设置日历的宽度
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // 仅在 Android 12 及以上版本应用
            // setViewLayoutWidth exists only from Android 12, so on older versions the layout
            // keeps its own width.
            views.setViewLayoutWidth(R.id.calendar, containerWidth, TypedValue.COMPLEX_UNIT_DIP);
        }
            // 设置当前日期
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
            String currentDateAndTime = sdf.format(cal.getTime());
            views.setTextViewText(R.id.current_date, currentDateAndTime);

            // 更新日历网格
            updateCalendarGrid(views, context, containerWidth);

            // 设置 PendingIntent 以启动应用
            Intent launchIntent = new Intent(Intent.ACTION_VIEW);
            // A tap opens whichever activity handles the feedmonitor scheme. With request code 0
            // and the same intent, every calendar type shares one PendingIntent.
            launchIntent.setData(Uri.parse("feedmonitor://")); // 设置 Deep Link

            PendingIntent pendingIntent;
            // From Android 12 a mutability flag is required, so FLAG_IMMUTABLE is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 及以上
                pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                // Android 12 以下
                pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            views.setOnClickPendingIntent(R.id.calendar, pendingIntent);

        return views;
    }

    private void updateCalendarGrid(RemoteViews views,Context context,  float containerWidth) {
        Calendar cal = Calendar.getInstance();
        int today = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // Moved to day 1 so its weekday can be read. DAY_OF_WEEK runs from 1 for Sunday to 7 for
        // Saturday, and adding 5 modulo 7 gives Monday-first columns: Monday 2 becomes 0 and
        // Sunday 1 becomes 6.
        cal.set(Calendar.DAY_OF_MONTH, 1);

        // 修改起始日期为星期一
        int firstDay = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;

        // getActualMaximum gives the real length of this month, for example 28 or 29 for February.
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        // 使用 removeAllViews 清除网格中的所有视图
        views.removeAllViews(R.id.calendar_grid);

        // 42 cells make six weeks of seven columns. That is enough for a 31-day month starting on
        // a Sunday, which fills cells 6 to 36.
        for (int i = 0; i < 42; i++) {
            // For a 343 dp container, (343 - 56) / 7 gives 41 dp. At that width the scale factors
            // below yield a 36 dp icon, 13 sp day text and 12 sp count text.
            float itemWidth = (containerWidth - 32.0f - 24.0f) / 7.0f;

                // 创建一个新的 RemoteViews
                RemoteViews itemView = new RemoteViews(context.getPackageName(), dayLayout);
                // 设置格子的宽度和高度
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // 仅在 Android 12 及以上版本应用
                    itemView.setViewLayoutWidth(R.id.calendar_day_item, itemWidth, TypedValue.COMPLEX_UNIT_DIP);
                    itemView.setViewLayoutHeight(R.id.calendar_day_item, itemWidth, TypedValue.COMPLEX_UNIT_DIP);
                    itemView.setViewLayoutHeight(R.id.day_icon, (int) (36 * itemWidth / 41), TypedValue.COMPLEX_UNIT_DIP);
                    // 设置文字大小
                    itemView.setTextViewTextSize(R.id.calendar_day, TypedValue.COMPLEX_UNIT_SP, 13 * itemWidth / 41);
                    itemView.setTextViewTextSize(R.id.count, TypedValue.COMPLEX_UNIT_SP, 12 * itemWidth / 41);
                }

                // Example: a 30-day month whose first day is a Wednesday has firstDay 2, so cells
                // 2 to 31 hold days 1 to 30.
                if (i >= firstDay && i < firstDay + daysInMonth) {
                    int dayNumber = i - firstDay + 1;
                    itemView.setTextViewText(R.id.calendar_day, String.valueOf(dayNumber));

                    // today comes from the current month, which is also the month drawn, so
                    // comparing day numbers is enough.
                    if (dayNumber == today) {
                        itemView.setInt(R.id.calendar_day_item, "setBackgroundResource", todayBackground);
                    }

                    // cal is reused from the first-of-month setup and only its day changes, so the
                    // year and month stay current.
                    cal.set(Calendar.DAY_OF_MONTH, dayNumber);
                    // This format must match the stored date strings exactly, or no count is ever
                    // found, so its digits are Latin whatever the device locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    String dateString = sdf.format(cal.getTime());
                    int count = getCountByDateAndType(dateString, calenderType);

                    // A day with no entry, or with a stored count of zero or less, hides both the
                    // icon and the number but keeps their space.
                    if (count > 0) {
                        itemView.setViewVisibility(R.id.day_icon, View.VISIBLE);
                        itemView.setTextViewText(R.id.count, String.valueOf(count));
                        itemView.setViewVisibility(R.id.count, View.VISIBLE);
                    } else {
                        itemView.setViewVisibility(R.id.day_icon, View.INVISIBLE);
                        itemView.setViewVisibility(R.id.count, View.INVISIBLE);
                    }
                } else if (i < firstDay) {
                    // Leading blanks before day 1 stay INVISIBLE so that the first week's columns
                    // stay aligned.
                    itemView.setViewVisibility(R.id.calendar_day_item, View.INVISIBLE);
                } else {
                    // Trailing cells are GONE, so they take no space after the month's last day.
                    itemView.setViewVisibility(R.id.calendar_day_item, View.GONE);
                }

                // 将 itemView 添加到网格中
                views.addView(R.id.calendar_grid, itemView);

        }
    }
}
