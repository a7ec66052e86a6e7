/*
 * Draws each small widget kind and the medium widget through Robolectric's widget host, from JSON
 * that the tests write into the app's shared preferences, and checks the texts, visibilities,
 * record ages and tap targets the providers produce. Each test first writes widgetData (and for
 * the medium widget, mediumWidgetConfig) with put, and then creates or resizes a widget so the
 * provider draws again. tapLink clicks a drawn view and resolves the activity intent it fires.
 * layOut and assertTextsWhole measure the drawn tree at a launcher-like size to catch clipped
 * text.
 */
package com.quanoria.feedmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Small and medium widgets drawn from widgetData and mediumWidgetConfig as the launcher asks. */
@RunWith(RobolectricTestRunner.class)
public class SmallMediumWidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    /**
     * Writes with commit rather than apply, so the value is on disk before the next widget is
     * created or resized. Mode 0 is MODE_PRIVATE.
     */
    static void put(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("feed_monitor_preferences", 0)
                .edit().putString(key, value).commit();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the view as a user does and returns the link of the activity it opens. */
    static String tapLink(View root, int id) {
        Application app = RuntimeEnvironment.getApplication();
        // performClick returns true only when a click listener ran, so a view drawn without a
        // click intent fails here rather than later with a null intent.
        assertTrue(root.findViewById(id).performClick());
        Intent started = shadowOf(app).getNextStartedActivity();
        // Resolves the intent against the app's manifest, so the check holds for both explicit and
        // implicit intents as long as they reach MainActivity.
        ResolveInfo target = app.getPackageManager().resolveActivity(started, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        return started.getDataString();
    }

    /** Puts the drawn widget in a host frame laid out at the given size in pixels, as a launcher does. */
    static FrameLayout layOut(View root, int width, int height) {
        FrameLayout host = new FrameLayout(root.getContext());
        // A view can have only one parent, and addView throws if the root is still attached, so a
        // tree laid out before is detached first.
        if (root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        host.addView(root);
        // EXACTLY specs force the host to the given pixel size whatever the widget's content asks
        // for, as a launcher cell does.
        host.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        host.layout(0, 0, width, height);
        return host;
    }

    /**
     * Lays the drawn widget out at the given size in dp and checks that each shown text has room
     * for its whole line and is not clipped by the views around it.
     */
    static void assertTextsWhole(View root, int widthDp, int heightDp) {
        float density = root.getResources().getDisplayMetrics().density;
        // Converts dp to pixels with the current density. For example, 250 dp at density 2.0
        // becomes a width of 500 px.
        layOut(root, Math.round(widthDp * density), Math.round(heightDp * density));
        assertWhole(root);
    }

    private static void assertWhole(View view) {
        // Returning here also skips every child, so texts inside an invisible or gone container
        // are never checked.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            // Compares the single-line width the paint needs for the text with the room left
            // between the paddings, so a text that would wrap or be cut with an ellipsis fails.
            assertTrue(shown, Layout.getDesiredWidth(text.getText(), text.getPaint())
                    <= text.getWidth() - text.getTotalPaddingLeft() - text.getTotalPaddingRight());
            assertTrue(shown, text.getLayout().getHeight()
                    <= text.getHeight() - text.getTotalPaddingTop() - text.getTotalPaddingBottom());
            Rect visible = new Rect();
            // A text pushed outside an ancestor's bounds has no visible rect, and one that is
            // partly cut has a smaller rect than its own size; both cases fail the checks below.
            assertTrue(shown, text.getGlobalVisibleRect(visible));
            assertEquals(shown, text.getWidth(), visible.width());
            assertEquals(shown, text.getHeight(), visible.height());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertWhole(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Only the minimum width is set. The tests rely on an options change making the provider draw
     * again from the current preferences.
     */
    private void resize(int id, int minWidth) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        manager.updateAppWidgetOptions(id, options);
    }

    @Test
    public void smallWidgetsShowLastRecordAndAgeAndTapOpensAddRecord() {
        // The record time is 90 minutes (5,400,000 ms) before now, and every *Time field in the
        // JSON below is set to it.
        long time = System.currentTimeMillis() - 5_400_000L;
        put("widgetData", ("{'bottleShow':true,'bottleTime':@,'bottleAmount':120,"
                + "'milkShow':true,'milkTime':@,'milkAmount':90,"
                + "'diaperShow':true,'diaperTime':@,'diaperPoop':true,'diaperPee':true,"
                + "'suckShow':true,'suckTime':@,'suckLeftAmount':60,'suckRightAmount':40,"
                + "'foodShow':true,'foodTime':@,'foodContent':'南瓜泥','foodAmount':2.5,'foodUnit':'勺',"
                + "'supplementShow':true,'supplementTime':@,'supplementContent':'维生素D滴剂每日一次一粒半',"
                + "'feedShow':true,'feedTime':@,'feedLeftDuration':0,'feedRightDuration':125000,"
                + "'sleepShow':true,'sleepTime':@,'sleeping':true}").replace("@", "" + time));
        // Columns: provider, title, first value line, second value line (empty means one line),
        // the view whose tap is tested, and the addrecord path it must open. The 12-character
        // supplement content is expected to split into 6 characters, then the next 6 followed by
        // an ellipsis. A right feed duration of 125,000 ms shows as 2 whole minutes, and a zero
        // left side is omitted.
        Object[][] cases = {
                {SmallBottleWidgetProvider.class, "瓶装母乳", "120ml", "", R.id.card, "bottle"},
                {SmallMilkWidgetProvider.class, "配方奶", "90ml", "", R.id.card, "milk"},
                {SmallDiaperWidgetProvider.class, "换尿布", "小便+臭臭", "", R.id.card, "excretion"},
                {SmallSuckWidgetProvider.class, "吸奶", "左:60ml", "右:40ml", R.id.card, "suck"},
                {SmallFoodWidgetProvider.class, "辅食", "南瓜泥", "2.5勺", R.id.card, "food"},
                {SmallSupplementWidgetProvider.class, "补剂", "维生素D滴剂", "每日一次一粒\u2026", R.id.card, "supplement"},
                {SmallFeedWidgetProvider.class, "亲喂", "右:2分钟", "", R.id.icon, "feed"},
                {SmallSleepWidgetProvider.class, "睡眠", "正在睡觉", "", R.id.icon, "sleep"},
        };
        // Formats with the default time zone, which is the same one the widget uses when the tests
        // run, so the drawn clock matches.
        String clock = new SimpleDateFormat("HH:mm").format(new Date(time));
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            int id = widgets.createWidget((Class) c[0], R.layout.widget_small_layout);
            View view = widgets.getViewFor(id);
            assertEquals(c[1], text(view, R.id.title));
            assertEquals(c[2], text(view, R.id.value));
            boolean twoLines = !((String) c[3]).isEmpty();
            // A one-line item hides value2 as INVISIBLE, not GONE, so the row keeps its space.
            assertEquals(twoLines ? View.VISIBLE : View.INVISIBLE, view.findViewById(R.id.value2).getVisibility());
            if (twoLines) {
                assertEquals(c[3], text(view, R.id.value2));
            }
            assertEquals(clock, text(view, R.id.time));
            Chronometer age = view.findViewById(R.id.time_difference);
            assertEquals(View.VISIBLE, age.getVisibility());
            // The Chronometer base is elapsed time minus the record's age. The 2,000 ms tolerance
            // covers the time that passes between writing the data and this check.
            assertEquals(SystemClock.elapsedRealtime() - 5_400_000L, age.getBase(), 2_000L);
            assertEquals("feedmonitor://addrecord/" + c[5], tapLink(view, (int) c[4]));
        }
    }

    @Test
    public void unreadableWidgetDataDrawsEmptyStateAndResizeRedraws() {
        // Cut-off JSON that cannot be parsed. The provider must still draw the empty state and
        // hide both time views rather than fail.
        put("widgetData", "{'milkShow':true,");
        int id = widgets.createWidget(SmallMilkWidgetProvider.class, R.layout.widget_small_layout);
        View view = widgets.getViewFor(id);
        assertEquals("暂无记录", text(view, R.id.value));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.time).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.time_difference).getVisibility());

        put("widgetData", "{'milkShow':true,'milkTime':" + System.currentTimeMillis() + ",'milkAmount':150}");
        // The resize makes the provider draw again, and it now reads the valid data written just
        // before.
        resize(id, 80);
        view = widgets.getViewFor(id);
        assertEquals("150ml", text(view, R.id.value));
        assertEquals(View.VISIBLE, view.findViewById(R.id.time).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mediumWidgetDrawsConfiguredKindsAndBadConfigFallsBackToDefaults() {
        put("widgetData", "{'milkShow':true,'milkTime':" + System.currentTimeMillis()
                + ",'milkAmount':90,'bottleShow':true,'bottleTime':1,'bottleAmount':60,'foodShow':false}");
        put("mediumWidgetConfig", "{'recordType1':'food','recordType2':'milk','recordType3':'feed',"
                + "'shortcut1':'supplement','shortcut2':'feed','shortcut3':'food','shortcut4':'milk'}");
        int id = widgets.createWidget(MediumWidgetProvider.class, R.layout.widget_medium_layout);
        ViewGroup records = widgets.getViewFor(id).findViewById(R.id.records);
        assertEquals(3, records.getChildCount());
        assertEquals("辅食", text(records.getChildAt(0), R.id.title));
        assertEquals("暂无记录", text(records.getChildAt(0), R.id.value));
        assertEquals("配方奶", text(records.getChildAt(1), R.id.title));
        assertEquals("90ml", text(records.getChildAt(1), R.id.value));
        assertEquals("亲喂", text(records.getChildAt(2), R.id.title));
        // Tapping a record's icon opens the app's root link, while the shortcuts below open
        // addrecord for their kind.
        assertEquals("feedmonitor://", tapLink(records.getChildAt(1), R.id.icon));
        ViewGroup shortcuts = widgets.getViewFor(id).findViewById(R.id.shortcuts);
        String[] links = {"supplement", "feed", "food", "milk"};
        assertEquals(4, shortcuts.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals("feedmonitor://addrecord/" + links[i], tapLink(shortcuts.getChildAt(i), R.id.icon));
        }

        // Unparseable config: records fall back to bottle, diaper and sleep, and shortcuts to
        // bottle, excretion, sleep and suck.
        put("mediumWidgetConfig", "{'recordType1':");
        resize(id, 300);
        records = widgets.getViewFor(id).findViewById(R.id.records);
        assertEquals(3, records.getChildCount());
        assertEquals("瓶装母乳", text(records.getChildAt(0), R.id.title));
        assertEquals("60ml", text(records.getChildAt(0), R.id.value));
        assertEquals("换尿布", text(records.getChildAt(1), R.id.title));
        assertEquals("睡眠", text(records.getChildAt(2), R.id.title));
        shortcuts = widgets.getViewFor(id).findViewById(R.id.shortcuts);
        links = new String[] {"bottle", "excretion", "sleep", "suck"};
        for (int i = 0; i < 4; i++) {
            assertEquals("feedmonitor://addrecord/" + links[i], tapLink(shortcuts.getChildAt(i), R.id.icon));
        }

        // At the declared minimum size (res/xml/medium_widget.xml) two-line items show both lines whole.
        long time = System.currentTimeMillis() - 600_000L;
        put("widgetData", ("{'foodShow':true,'foodTime':@,'foodContent':'米粉','foodAmount':1.5,'foodUnit':'碗',"
                + "'supplementShow':true,'supplementTime':@,'supplementContent':'维生素D',"
                + "'suckShow':true,'suckTime':@,'suckLeftAmount':50,'suckRightAmount':55}").replace("@", "" + time));
        put("mediumWidgetConfig", "{'recordType1':'food','recordType2':'supplement','recordType3':'suck'}");
        resize(id, 250);
        records = widgets.getViewFor(id).findViewById(R.id.records);
        // Food content goes on the first line, and amount and unit on the second: 1.5 and its unit
        // are joined with no space.
        assertEquals("1.5碗", text(records.getChildAt(0), R.id.value2));
        assertEquals("右:55ml", text(records.getChildAt(2), R.id.value2));
        // 250 by 110 dp matches the 250 dp minimum width set by the resize just above.
        assertTextsWhole(widgets.getViewFor(id), 250, 110);
    }
}
