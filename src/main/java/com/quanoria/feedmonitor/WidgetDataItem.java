/*
 * Builds the display model for one widget record type and renders it into RemoteViews for the
 * small widget or for one cell of the medium widget. The constructor applies the fixed styling for
 * the type first. It then reads the stored widget JSON through its own WidgetDataManager and stops
 * early when the type's show flag is false, leaving the time at 0 and the value text at its
 * defaults. Otherwise it fills the time strings and formats one or two value lines per type. The
 * render methods only read these public fields: they scale sizes from the given width, bind the
 * elapsed-time view through WidgetChronometer and attach a click intent.
 */
package com.quanoria.feedmonitor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

public class WidgetDataItem {
    public String title;
    public int bg;
    public int block;
    public int icon;
    public int iconBg;
    public String themeColor;
    public String secondaryColor;
    private Context context;
    private WidgetDataManager widgetDataManager;
    private String recordType;
    public boolean isShow;
    /**
     * True only when a second value line is to be shown; both renderers use it to pick the smaller
     * value text size and to decide whether value2 is visible.
     */
    public boolean isDoubleLine = false;
    /**
     * Kept when isShow is false, but both renderers write their own placeholder into the value
     * view in that case.
     */
    public String valueLine = "暂无数据";
    public String valueLine2 = "";
    /**
     * Epoch milliseconds of the last record; 0 when the key is absent or the type is hidden, and
     * passed as is to WidgetChronometer.bindRecord.
     */
    public long time;
    public String timeString = "";
    public String timeDiffString = "";

    public WidgetDataItem (Context ctx, String recordType) {
        context = ctx;
        this.recordType = recordType;
        // Styling runs before the show check so that hidden items still have a title, drawables
        // and a parseable themeColor when rendered.
        setupStyle(recordType);
        // The manager parses the preferences once in its constructor, so each item works from its
        // own snapshot taken at this point.
        widgetDataManager = new WidgetDataManager(ctx);
        // Получаем декларативные данные
        this.isShow      = widgetDataManager.getRecordShow(recordType);
        // Returning here skips every data read, so timeString stays empty and processDisplayData
        // never runs for hidden types.
        if (!isShow) {
            return;
        }
        this.timeString  = widgetDataManager.getRecordTimeString(recordType);
        this.timeDiffString = widgetDataManager.getTimeDiffString(recordType);
        this.time = widgetDataManager.getRecordTime(recordType);

        // Обработка информации для конкретных типов
        processDisplayData(recordType);
    }

    /**
     * Обрабатывает данные для отображения в зависимости от типа записи
     */
    public void processDisplayData(String recordType) {
        // recordType must be non-null; a String switch on null throws NullPointerException. Any
        // type not listed falls into the default branch.
        switch (recordType) {
            case "bottle":
                // The amount key does not depend on recordType; a missing key reads as 0 and shows
                // as a zero-ml value.
                long bottleAmount = widgetDataManager.getRecordAmount("bottleAmount");
                this.valueLine = bottleAmount + "ml";
                break;

            case "feed":
                // Получаем данные о кормлении
                long feedLeftDuration = widgetDataManager.getRecordAmount("feedLeftDuration");
                long feedRightDuration = widgetDataManager.getRecordAmount("feedRightDuration");
                // Each side gets its label only when its duration is positive. For example, left 0
                // and right 125000 ms gives an empty first line, so the right text "2 minutes"
                // moves up and the item becomes single-line.
                this.valueLine = feedLeftDuration > 0 ? "左:" + getDurationString(feedLeftDuration) : "";
                this.valueLine2 = feedRightDuration > 0 ? "右:" + getDurationString(feedRightDuration) : "";
                // When only the left side is present, the item stays single-line. When both sides
                // are zero, both lines end up empty.
                if (this.valueLine.equals("")) {
                    this.valueLine = this.valueLine2;
                    this.isDoubleLine = false;
                } else {
                    this.isDoubleLine = !this.valueLine2.equals("");
                }
                break;

            case "diaper":
                 // Получаем данные о подгузниках
                 this.valueLine = "干爽";
                 boolean diaperPoop = widgetDataManager.getRecordBoolean("diaperPoop");
                 boolean diaperPee = widgetDataManager.getRecordBoolean("diaperPee");
                 if (diaperPoop) { this.valueLine = "臭臭"; }
                 if (diaperPee) { this.valueLine = "小便"; }
                 if (diaperPoop && diaperPee) { this.valueLine = "小便+臭臭"; }
                break;

            case "supplement":
                String supplement = widgetDataManager.getRecordString("supplementContent");
                // Splits the text into at most two lines of 6 UTF-16 chars. For example, 15 chars
                // gives chars 0–5 on the first line and chars 6–11 plus an ellipsis on the second.
                // A missing key reads as "" and gives a single empty line.
                if (supplement.length() <= 6) {
                    this.valueLine = supplement;
                    this.valueLine2 = "";
                } else if (supplement.length() <= 12) {
                    this.valueLine = supplement.substring(0, 6);
                    this.valueLine2 = supplement.substring(6);
                } else {
                    this.valueLine = supplement.substring(0, 6);
                    this.valueLine2 = supplement.substring(6, 12) + "\u2026";
                }
                this.isDoubleLine = !this.valueLine2.isEmpty();
                break;

            case "sleep":
                long sleepDuration = widgetDataManager.getRecordAmount("sleepDuration");
                boolean isSleeping = widgetDataManager.getRecordBoolean("sleeping");
                // The sleeping flag takes priority, so the stored duration is shown only after
                // sleep has ended.
                if (isSleeping) {
                    this.valueLine = "正在睡觉";
                } else {
                    this.valueLine = getDurationString(sleepDuration);
                }
                break;

            case "food":
                String foodContent = widgetDataManager.getRecordString("foodContent");
                // Food text over 6 chars is cut to 6 plus an ellipsis on a single line; the
                // amount, if any, goes on the second line.
                this.valueLine = foodContent.length() > 6 ? foodContent.substring(0, 6) + "\u2026" : foodContent;
                double foodAmount = widgetDataManager.getRecordDouble("foodAmount");
                String foodUnit = widgetDataManager.getRecordString("foodUnit");
                this.valueLine2 = "";
                // Both an amount above zero and a unit are required for the second line; otherwise
                // isDoubleLine keeps its field default of false.
                if (foodAmount > 0 && !foodUnit.isEmpty()) {
                    // Whole amounts print without a decimal part: 2.0 gives "2" and 2.5 gives
                    // "2.5", each followed by the unit.
                    this.valueLine2 = (foodAmount % 1 == 0 ? String.valueOf((int)foodAmount) : String.valueOf(foodAmount)) + foodUnit;
                    this.isDoubleLine = true;
                }
                break;

            case "milk":
                long milkAmount = widgetDataManager.getRecordAmount("milkAmount");
                this.valueLine = milkAmount + "ml";
                break;

            // Reached for every type not matched above. It folds left and right amounts in ml the
            // same way the feed branch folds durations, with the right side moving up when the
            // left is zero.
            default:
                // Сцеживание: объём слева и справа
                long leftAmount = widgetDataManager.getRecordAmount("suckLeftAmount");
                long rightAmount = widgetDataManager.getRecordAmount("suckRightAmount");
                this.valueLine = leftAmount > 0 ? "左:" + leftAmount + "ml" : "";
                this.valueLine2 = rightAmount > 0 ? "右:" + rightAmount + "ml" : "";
                if (this.valueLine.equals("")) {
                    this.valueLine = this.valueLine2;
                    this.isDoubleLine = false;
                } else {
                    this.isDoubleLine = true;
                }
                return;
        }
    }

    /**
     * Устанавливает стили для конкретных типов записи
     */
    public void setupStyle(String recordType) {
        // Unknown types also get the default styling, which matches the default branches of
        // processDisplayData and getSchemeByType. Any new type must be added to all three
        // switches.
        switch (recordType) {
            case "bottle":
                this.title = "瓶装母乳";
                this.bg = R.drawable.wave_bg_bottle;
                this.block = R.drawable.rounded_background_bottle;
                this.icon = R.drawable.bottle;
                this.iconBg = R.drawable.rounded_background_bottle_light;
                // themeColor must be a string that Color.parseColor accepts, because both
                // renderers parse it for the value text. secondaryColor is not read by the shown
                // render code.
                this.themeColor = "#FF73C0";
                this.secondaryColor = "#FAD9EA";
                break;

            case "feed":
                this.title = "亲喂";
                this.bg = R.drawable.wave_bg_feed;
                this.block = R.drawable.rounded_background_feed;
                this.icon = R.drawable.feed;
                this.iconBg = R.drawable.rounded_background_feed_light;
                this.themeColor = "#FF7878";
                this.secondaryColor = "#FFF4F2";
                break;

            case "supplement":
                this.title = "补剂";
                this.bg = R.drawable.wave_bg_supplement;
                this.block = R.drawable.rounded_background_supplement;
                this.icon = R.drawable.supplement;
                this.iconBg = R.drawable.rounded_background_supplement_light;
                this.themeColor = "#E67777";
                this.secondaryColor = "#FFF5F5";
                break;

            case "sleep":
                this.title = "睡眠";
                this.bg = R.drawable.wave_bg_sleep;
                this.block = R.drawable.rounded_background_sleep;
                this.icon = R.drawable.sleep;
                this.iconBg = R.drawable.rounded_background_sleep_light;
                this.themeColor = "#4DADD6";
                this.secondaryColor = "#C9EFFF";
                break;

            case "diaper":
                this.title = "换尿布";
                this.bg = R.drawable.wave_bg_diaper;
                this.block = R.drawable.rounded_background_diaper;
                this.icon = R.drawable.diaper;
                this.iconBg = R.drawable.rounded_background_diaper_light;
                this.themeColor = "#E39E14";
                this.secondaryColor = "#FFEDC9";
                break;
                
            case "food":
                this.title = "辅食";
                this.bg = R.drawable.wave_bg_food;
                this.block = R.drawable.rounded_background_food;
                this.icon = R.drawable.food;
                this.iconBg = R.drawable.rounded_background_food_light;
                this.themeColor = "#E66E2E";
                this.secondaryColor = "#FFEDE3";
                break;
                
            case "milk":
                this.title = "配方奶";
                this.bg = R.drawable.wave_bg_milk;
                this.block = R.drawable.rounded_background_milk;
                this.icon = R.drawable.milk;
                this.iconBg = R.drawable.rounded_background_milk_light;
                this.themeColor = "#78C2A7";
                this.secondaryColor = "#BAF5DF";
                break;

            default:
                this.title = "吸奶";
                this.bg = R.drawable.wave_bg_suck;
                this.block = R.drawable.rounded_background_suck;
                this.icon = R.drawable.suck;
                this.iconBg = R.drawable.rounded_background_suck_light;
                this.themeColor = "#FF7878";
                this.secondaryColor = "#FFF4F2";
                break;
        }
    }

    /**
     * width is in dp. Scaling only shrinks, never grows. For example, width 104 gives scale 0.8
     * and text sizes 12.8, 10.4, 11.2 and 8.8 sp. It also gives baseHeight 32, a time margin of
     * 33, padding 4, paddingLeft 18 and paddingTop 33.
     */
    public RemoteViews renderSmallWidgetView(float width) {
        RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.widget_small_layout);

        float scale = 1.0f;
        if (width < 130.0f) {
            scale = width / 130.0f;
        }
        float titleSize = 16.0f * scale;
        float doubleLineTextSize = 13.0f * scale;
        float smallTextSize = 14.0f * scale;
        float timeTextSize = 11.0f * scale;
        // Unlike the text sizes, baseHeight is not capped at scale 1 and keeps growing with widths
        // above 130.
        float baseHeight = (width / 130.0f) * 40.0f;
        int timeTopMargin = (int) (42.0f * scale);
        int padding = (int) (6.0f * scale);
        // Fixed offsets of 14 and 29 are added on top of the scaled padding. setViewPadding takes
        // pixels, so these values are not converted from dp.
        int paddingLeft = padding + (28/2);
        int paddingTop = padding + (58/2);

        // The layout-size setters exist only from API 31. Older devices keep the sizes from the
        // layout XML, while text sizes, padding and content still apply everywhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ — можно задавать размер в dp
            smallView.setViewLayoutWidth(R.id.card, (int) width, TypedValue.COMPLEX_UNIT_DIP);
            smallView.setViewLayoutHeight(R.id.card, (int) width, TypedValue.COMPLEX_UNIT_DIP);
            smallView.setViewLayoutHeight(R.id.bg_view, baseHeight, TypedValue.COMPLEX_UNIT_DIP);
            smallView.setViewLayoutMargin(R.id.time, RemoteViews.MARGIN_TOP, timeTopMargin, TypedValue.COMPLEX_UNIT_DIP);

        }
        smallView.setViewPadding(R.id.content, paddingLeft, paddingTop, paddingLeft, paddingTop);

        smallView.setTextViewText(R.id.title, this.title);
        // The title uses smallTextSize; the value lines use titleSize when single-line and the
        // smaller doubleLineTextSize when two lines are shown.
        smallView.setTextViewTextSize(R.id.title, android.util.TypedValue.COMPLEX_UNIT_SP, smallTextSize);
        smallView.setTextViewTextSize(R.id.value, android.util.TypedValue.COMPLEX_UNIT_SP, isDoubleLine ? doubleLineTextSize : titleSize);
        smallView.setTextViewTextSize(R.id.value2, android.util.TypedValue.COMPLEX_UNIT_SP, isDoubleLine ? doubleLineTextSize : titleSize);
        smallView.setTextViewTextSize(R.id.time, android.util.TypedValue.COMPLEX_UNIT_SP, timeTextSize);
        // Only one of the two elapsed-time views is resized, chosen by
        // WidgetChronometer.usesText().
        smallView.setTextViewTextSize(
                WidgetChronometer.usesText() ? R.id.time_difference_text : R.id.time_difference,
                android.util.TypedValue.COMPLEX_UNIT_SP,
                timeTextSize
        );
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, which would
        // abort the whole render.
        smallView.setTextColor(R.id.value, Color.parseColor(this.themeColor));
        smallView.setTextColor(R.id.value2, Color.parseColor(this.themeColor));

        smallView.setImageViewResource(R.id.bg_view, this.bg);
        smallView.setImageViewResource(R.id.block, this.block);
        smallView.setImageViewResource(R.id.icon, this.icon);
        smallView.setImageViewResource(R.id.icon_bg, this.iconBg);
        if (this.isShow) {
            // INVISIBLE rather than GONE keeps the second line's space, so single-line and
            // double-line items keep the same layout.
            smallView.setViewVisibility(R.id.value2, isDoubleLine ? View.VISIBLE : View.INVISIBLE);
            smallView.setViewVisibility(R.id.time, View.VISIBLE);
            smallView.setTextViewText(R.id.value, this.valueLine);
            smallView.setTextViewText(R.id.value2, this.valueLine2);
            smallView.setTextViewText(R.id.time, this.timeString);
            WidgetChronometer.bindRecord(
                    smallView,
                    R.id.time_difference,
                    R.id.time_difference_text,
                    this.time
            );
        } else {
            // Hidden items pass 0 as the record time. value2 visibility and text are left as the
            // layout defines them.
            WidgetChronometer.bindRecord(
                    smallView,
                    R.id.time_difference,
                    R.id.time_difference_text,
                    0L
            );
            smallView.setViewVisibility(R.id.time, View.INVISIBLE);
            smallView.setTextViewText(R.id.value, "暂无记录");
        }

        // Собираем Deep Link и из него создаём PendingIntent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The link opens the add-record screen for this type, so the card acts as a shortcut to
        // adding a new entry.
        intent.setData(Uri.parse(getSchemeByType(recordType)));
        // From Android 12, a PendingIntent must declare whether it is mutable, so it is immutable
        // there; older versions use FLAG_UPDATE_CURRENT instead. Intents that differ only in their
        // data URI still give distinct PendingIntents, so request code 0 can be shared across
        // types.
        int pendingFlags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, pendingFlags);
        // Feed and sleep cards take the click only on the icon; every other type makes the whole
        // card clickable.
        if ("feed".equals(recordType) || "sleep".equals(recordType)) {
            smallView.setOnClickPendingIntent(R.id.icon, pendingIntent);
        } else {
            smallView.setOnClickPendingIntent(R.id.card, pendingIntent);
        }
        return smallView;
    }

    /**
     * Scales below 120 dp. For example, width 96 gives scale 0.8, title 11.2 sp, small text 8.8 sp
     * and an icon of 28.8 dp. On API 31+, the cell height is width / 1.4, so 140 gives 100.
     */
    public RemoteViews renderMediumWidgetItemView(float width) {
        RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.widget_medium_record_item);
        float scale = 1.0f;
        if (width < 120.0f) {
            scale = width / 120.0f;
        }

        float titleSize = 14.0f * scale;
        float smallTextSize = 11.0f * scale;
        float iconSize = 36.0f * scale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            itemView.setViewLayoutWidth(R.id.record_item, width, TypedValue.COMPLEX_UNIT_DIP);
            itemView.setViewLayoutHeight(R.id.record_item, (int) (width / 1.4), TypedValue.COMPLEX_UNIT_DIP);
            itemView.setViewLayoutWidth(R.id.icon, iconSize, TypedValue.COMPLEX_UNIT_DIP);
            itemView.setViewLayoutHeight(R.id.icon, iconSize, TypedValue.COMPLEX_UNIT_DIP);
            // A negative end margin of one icon width lets the next view in the row sit over
            // icon_bg instead of beside it.
            itemView.setViewLayoutMargin(R.id.icon_bg, RemoteViews.MARGIN_END, -iconSize, TypedValue.COMPLEX_UNIT_DIP);
            itemView.setViewLayoutWidth(R.id.icon_bg, iconSize, TypedValue.COMPLEX_UNIT_DIP);
            itemView.setViewLayoutHeight(R.id.icon_bg, iconSize, TypedValue.COMPLEX_UNIT_DIP);
        }

        itemView.setTextViewText(R.id.title, this.title);
        itemView.setTextViewTextSize(R.id.title, android.util.TypedValue.COMPLEX_UNIT_SP, titleSize);
        itemView.setTextViewTextSize(R.id.value, android.util.TypedValue.COMPLEX_UNIT_SP, isDoubleLine ? smallTextSize : titleSize);
        itemView.setTextViewTextSize(R.id.value2, android.util.TypedValue.COMPLEX_UNIT_SP, isDoubleLine ? smallTextSize : titleSize);
        itemView.setTextViewTextSize(R.id.time, android.util.TypedValue.COMPLEX_UNIT_SP, smallTextSize);
        itemView.setTextViewTextSize(
                WidgetChronometer.usesText() ? R.id.time_difference_text : R.id.time_difference,
                android.util.TypedValue.COMPLEX_UNIT_SP,
                smallTextSize
        );
        itemView.setImageViewResource(R.id.icon, this.icon);
        itemView.setImageViewResource(R.id.icon_bg, this.iconBg);
        if (this.isShow) {
            itemView.setViewVisibility(R.id.value2, isDoubleLine ? View.VISIBLE : View.INVISIBLE);
            itemView.setViewVisibility(R.id.time, View.VISIBLE);
            itemView.setTextViewText(R.id.value, this.valueLine);
            itemView.setTextViewText(R.id.value2, this.valueLine2);
            itemView.setTextViewText(R.id.time, this.timeString);
            WidgetChronometer.bindRecord(
                    itemView,
                    R.id.time_difference,
                    R.id.time_difference_text,
                    this.time
            );
        } else {
            WidgetChronometer.bindRecord(
                    itemView,
                    R.id.time_difference,
                    R.id.time_difference_text,
                    0L
            );
            itemView.setViewVisibility(R.id.time, View.INVISIBLE);
            itemView.setTextViewText(R.id.value, "暂无记录");
        }
        // Собираем Deep Link и из него создаём PendingIntent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Unlike the small widget, the medium cell always opens the app's root link, whatever the
        // record type.
        intent.setData(Uri.parse("feedmonitor://"));
        int pendingFlags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, pendingFlags);
        // Only the icon takes the click here, for every type.
        itemView.setOnClickPendingIntent(R.id.icon, pendingIntent);
        return itemView;
    }

    /**
     * Maps each type to its add-record link. The diaper type maps to the excretion path, and any
     * unlisted type to the pumping path.
     */
    private String getSchemeByType(String recordType) {
        switch (recordType) {
            case "sleep": return "feedmonitor://addrecord/sleep";
            case "bottle": return "feedmonitor://addrecord/bottle";
            case "feed": return "feedmonitor://addrecord/feed";
            case "diaper": return "feedmonitor://addrecord/excretion";
            case "supplement": return "feedmonitor://addrecord/supplement";
            case "food": return "feedmonitor://addrecord/food";
            case "milk": return "feedmonitor://addrecord/milk";
            default: return "feedmonitor://addrecord/suck";
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds. Seconds are shown only when under one
     * minute. For example, 3725000 gives 1 hour and 2 minutes with the 5 seconds dropped, and
     * 45000 gives 45 seconds. Values of 0, under one second or negative give "".
     */
    public String getDurationString(long totalMs) {
        long hours = totalMs / (60 * 60 * 1000);
        long minutes = (totalMs % (60 * 60 * 1000)) / (60 * 1000);
        long seconds = (totalMs % (60 * 1000)) / (1000);
        String timeDiff = "";
        if (hours > 0) {
            timeDiff += hours + "小时";
        }
        if (minutes > 0) {
            timeDiff += (minutes + "分钟");
        }
        if (seconds > 0 && hours == 0 && minutes == 0){
            timeDiff += (seconds + "秒");
        }
        return timeDiff;
    }
}
