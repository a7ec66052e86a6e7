/*
 * Builds the medium home-screen widget as RemoteViews: a row of three record items and a row of
 * four shortcut icons. Their kinds come from a JSON config stored in the
 * "feed_monitor_preferences" SharedPreferences, which is read once in the constructor.
 * renderMediumWidgetView splits the given root width among the items and delegates each record
 * item to WidgetDataItem. Each shortcut goes through renderShortcutItem, which picks an icon and
 * background and attaches a deep link from getSchemeByType. Kinds missing from the config keep the
 * defaults set on the fields.
 */
package com.quanoria.feedmonitor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 中等小组件管理器
 * 按配置渲染记录项与快捷入口
 */
public class WidgetMediumManager {

    /**
     * Record kinds for the three record slots, left to right; the constructor may overwrite them
     * from the stored config.
     */
    public String recordType1 = "bottle";
    public String recordType2 = "diaper";
    public String recordType3 = "sleep";

    /**
     * Shortcut kinds for the four icon slots; each string selects an icon, a background and a deep
     * link.
     */
    public String shortcut1 = "bottle";
    public String shortcut2 = "diaper";
    public String shortcut3 = "sleep";
    public String shortcut4 = "suck";

    Context context;

    WidgetMediumManager(Context context) {
        Log.d("WidgetMediumManager", "new");
        this.context = context;

        //加载记录类别
        JSONObject mediumWidgetConfig = getMediumWidgetConfig(context);
        //读取数据到内存
        try {
            // getString throws on the first missing key, so fields read before it keep their
            // stored values and every field after it keeps its default; the exception is only
            // printed.
            recordType1 = mediumWidgetConfig.getString("recordType1");
            recordType2 = mediumWidgetConfig.getString("recordType2");
            recordType3 = mediumWidgetConfig.getString("recordType3");

            shortcut1 = mediumWidgetConfig.getString("shortcut1");
            shortcut2 = mediumWidgetConfig.getString("shortcut2");
            shortcut3 = mediumWidgetConfig.getString("shortcut3");
            shortcut4 = mediumWidgetConfig.getString("shortcut4");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to an empty object when nothing is stored or the stored text is not a JSON
     * object, so the constructor then keeps all defaults.
     */
    private JSONObject getMediumWidgetConfig(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "feed_monitor_preferences", Context.MODE_PRIVATE);
        String mediumWidgetConfigString = sharedPrefs.getString("mediumWidgetConfig", "{}");
        JSONObject mediumWidgetConfig = new JSONObject();
        try {
            mediumWidgetConfig = new JSONObject(mediumWidgetConfigString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mediumWidgetConfig;
    }

    public RemoteViews renderShortcutItem(String shortcut, float size) {
        // The switch below keeps the milk icon and background for an unrecognised kind, while its
        // link falls back to the suck screen in getSchemeByType.
        RemoteViews shortcutItemViews = new RemoteViews(context.getPackageName(), R.layout.widget_medium_shortcut_item);
        int iconResourceId = R.drawable.milk;
        int backgroundResourceId = R.drawable.rounded_background_milk_light;
        switch (shortcut) {
            case "bottle":
                iconResourceId = R.drawable.bottle;
                backgroundResourceId = R.drawable.rounded_background_bottle_light;
                break;
            case "diaper":
                iconResourceId = R.drawable.diaper;
                backgroundResourceId = R.drawable.rounded_background_diaper_light;
                break;
            case "sleep":
                iconResourceId = R.drawable.sleep;
                backgroundResourceId = R.drawable.rounded_background_sleep_light;
                break;
            case "suck":
                iconResourceId = R.drawable.suck;
                backgroundResourceId = R.drawable.rounded_background_suck_light;
                break;
            case "feed":
                iconResourceId = R.drawable.feed;
                backgroundResourceId = R.drawable.rounded_background_feed_light;
                break;
            case "food":
                iconResourceId = R.drawable.food;
                backgroundResourceId = R.drawable.rounded_background_food_light;
                break;
            case "supplement":
                iconResourceId = R.drawable.supplement;
                backgroundResourceId = R.drawable.rounded_background_supplement_light;
                break;
        }
        shortcutItemViews.setImageViewResource(R.id.icon, iconResourceId);
        shortcutItemViews.setImageViewResource(R.id.icon_bg, backgroundResourceId);

        // The icon is sized relative to the slot: a 75-unit slot gives about 35.7 units.
        float imageViewSize = (float) (size / 2.1);
        // SDK31及以上支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // These size and margin setters exist only from API 31, so older
            // devices keep the sizes from the XML layout.
            shortcutItemViews.setViewLayoutWidth(R.id.icon, imageViewSize, TypedValue.COMPLEX_UNIT_DIP);
            shortcutItemViews.setViewLayoutHeight(R.id.icon, imageViewSize, TypedValue.COMPLEX_UNIT_DIP);
            // A negative margin of the icon's own size pulls the icon back over the background, so
            // the two stack in the same square.
            shortcutItemViews.setViewLayoutMargin(R.id.icon, RemoteViews.MARGIN_LEFT, -1 * imageViewSize, TypedValue.COMPLEX_UNIT_DIP);
            shortcutItemViews.setViewLayoutWidth(R.id.icon_bg, imageViewSize, TypedValue.COMPLEX_UNIT_DIP);
            shortcutItemViews.setViewLayoutHeight(R.id.icon_bg, imageViewSize, TypedValue.COMPLEX_UNIT_DIP);
        }

        // Every shortcut uses request code 0, but the intents differ by their data URI, so each
        // gets its own PendingIntent instead of replacing the others.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getSchemeByType(shortcut)));
        PendingIntent pendingIntent;
        // API 31 and later require an explicit mutability flag; older versions use
        // FLAG_UPDATE_CURRENT so any earlier matching intent is refreshed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        shortcutItemViews.setOnClickPendingIntent(R.id.icon, pendingIntent);
        return shortcutItemViews;
    }

    /**
     * rootWidth is in dp and drives every size below. For 320 the card is 320 × 145 (320 / 2.2
     * truncated), the content width is 300, record items are 100 wide and shortcut slots 75.
     */
    public RemoteViews renderMediumWidgetView(float rootWidth) {
        RemoteViews mediumWidgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_medium_layout);

        // SDK31及以上支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mediumWidgetViews.setViewLayoutWidth(R.id.medium_card, (int) rootWidth, TypedValue.COMPLEX_UNIT_DIP);
            mediumWidgetViews.setViewLayoutHeight(R.id.medium_card, (int) ((rootWidth) / 2.2), TypedValue.COMPLEX_UNIT_DIP);
        }

        // A fixed 20 dp is reserved for padding before dividing the width, and integer division
        // drops any remainder.
        int paddingSize = 20;
        int contentWidth = (int) (rootWidth - paddingSize);
        int recordItemWidth = contentWidth / 3;
        int shortcutItemWidth = contentWidth / 4;

        //记录类
        WidgetDataItem recordItem1 = new WidgetDataItem(context, recordType1);
        RemoteViews itemText1Remote = recordItem1.renderMediumWidgetItemView(recordItemWidth);
        WidgetDataItem recordItem2 = new WidgetDataItem(context, recordType2);
        RemoteViews itemText2Remote = recordItem2.renderMediumWidgetItemView(recordItemWidth);
        WidgetDataItem recordItem3 = new WidgetDataItem(context, recordType3);
        RemoteViews itemText3Remote = recordItem3.renderMediumWidgetItemView(recordItemWidth);

        // Clearing the containers before adding keeps repeated renders of the same layout from
        // stacking duplicate children.
        mediumWidgetViews.removeAllViews(R.id.records);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The record row is made as tall as one record item is wide, so each item fills a
            // square.
            mediumWidgetViews.setViewLayoutHeight(R.id.records, recordItemWidth, TypedValue.COMPLEX_UNIT_DIP);
        }

        mediumWidgetViews.addView(R.id.records, itemText1Remote);
        mediumWidgetViews.addView(R.id.records, itemText2Remote);
        mediumWidgetViews.addView(R.id.records, itemText3Remote);

        //小捷径
        RemoteViews subview1 = renderShortcutItem(shortcut1, shortcutItemWidth);
        RemoteViews subview2 = renderShortcutItem(shortcut2, shortcutItemWidth);
        RemoteViews subview3 = renderShortcutItem(shortcut3, shortcutItemWidth);
        RemoteViews subview4 = renderShortcutItem(shortcut4, shortcutItemWidth);

        mediumWidgetViews.removeAllViews(R.id.shortcuts);


        mediumWidgetViews.addView(R.id.shortcuts, subview1);
        mediumWidgetViews.addView(R.id.shortcuts, subview2);
        mediumWidgetViews.addView(R.id.shortcuts, subview3);
        mediumWidgetViews.addView(R.id.shortcuts, subview4);

        return mediumWidgetViews;
    }

    /**
     * Maps a kind to its add-record deep link. "diaper" opens the excretion screen, and any
     * unknown kind opens the suck screen.
     */
    private String getSchemeByType(String type) {
        switch (type) {
            case "bottle":
                return "feedmonitor://addrecord/bottle";
            case "diaper":
                return "feedmonitor://addrecord/excretion";
            case "suck":
                return "feedmonitor://addrecord/suck";
            case "sleep":
                return "feedmonitor://addrecord/sleep";
            case "feed":
                return "feedmonitor://addrecord/feed";
            case "food":
                return "feedmonitor://addrecord/food";
            case "milk":
                return "feedmonitor://addrecord/milk";
            case "supplement":
                return "feedmonitor://addrecord/supplement";
            default:
                return "feedmonitor://addrecord/suck";
        }
    }
}
