/*
 * Checks the widget rules directly, without placing or tapping a widget. largeRows builds the
 * large widget's RemoteViews for widget id 1, inflates them into a throwaway FrameLayout and reads
 * the row ids, so row order can be compared for each state of the preference keys. Preferences are
 * written through LargeRecordWidgetPrefsHelper.prefs with commit(), so the next build reads them
 * at once. The remaining tests call the parsing, amount and record-builder helpers and compare
 * their returned values or JSON batch bodies with expected numbers.
 */
package com.quanoria.feedmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the quick-record widgets rest on: row order, amount bounds and the batch bodies. */
@RunWith(RobolectricTestRunner.class)
public class QuickRecordWidgetRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return LargeRecordWidgetPrefsHelper.prefs(ctx);
    }

    private List<Integer> largeRows() {
        // apply() inflates the RemoteViews into a real view tree; the FrameLayout only serves as
        // the parent for layout parameters.
        ViewGroup root = (ViewGroup) LargeRecordWidgetRemoteViews.build(ctx, AppWidgetManager.getInstance(ctx), 1)
                .apply(ctx, new FrameLayout(ctx));
        ViewGroup list = root.findViewById(R.id.large_widget_list);
        List<Integer> out = new ArrayList<>();
        // Rows and dividers alternate, so only even indices hold rows; five rows make nine
        // children, with rows at 0, 2, 4, 6 and 8.
        for (int i = 0; i < list.getChildCount(); i += 2) {
            out.add(list.getChildAt(i).getId());
        }
        return out;
    }

    @Test
    public void largeOrderFallsBackToTheLegacyKeyThenToTheDefault() {
        List<Integer> defaults = Arrays.asList(R.id.lr_feed_container, R.id.lr_bottle_container,
                R.id.lr_diaper_container, R.id.lr_sleep_container, R.id.lr_suck_container);
        // With no stored configuration the order is feed, bottle, diaper, sleep, suck.
        assertEquals(defaults, largeRows());
        // An empty new key is treated as absent, so the legacy key is read: its types come first
        // in their listed order (suck, diaper) and the rest follow in default order.
        prefs().edit().putString("largeWidgetRenderTypeConfig", "")
                .putString("largeWidgetItemTypes", "[\"suck\",\"diaper\"]").commit();
        assertEquals(Arrays.asList(R.id.lr_suck_container, R.id.lr_diaper_container, R.id.lr_feed_container,
                R.id.lr_bottle_container, R.id.lr_sleep_container), largeRows());
        // A non-empty but unparseable new key gives the default order even though the legacy key
        // is still set, so the legacy key is not consulted in that case.
        prefs().edit().putString("largeWidgetRenderTypeConfig", "[\"diaper\"").commit();
        assertEquals(defaults, largeRows());
    }

    @Test
    public void mediumPairKeepsKnownSlotsAndFillsTheRestWithFeedThenBottle() {
        // Each case is input, expected first slot, expected second slot. Null, malformed JSON and
        // the literal "null" all give feed and bottle; " diaper " is trimmed and the missing
        // second slot becomes bottle; the unknown "nap" in slot one becomes feed while sleep keeps
        // slot two and the third entry is dropped; duplicates are kept.
        String[][] cases = {
                {null, "feed", "bottle"},
                {"[oops", "feed", "bottle"},
                {"null", "feed", "bottle"},
                {"[\" diaper \"]", "diaper", "bottle"},
                {"[\"nap\",\"sleep\",\"suck\"]", "feed", "sleep"},
                {"[\"suck\",\"suck\"]", "suck", "suck"},
        };
        for (String[] c : cases) {
            // The input string is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], Arrays.asList(c[1], c[2]),
                    LargeRecordRenderTypeUtils.parseMediumQuickRecordTypesJson(c[0]));
        }
    }

    @Test
    public void amountsStayWithin0To600() {
        // 595 + 5 reaches 600 and a second +5 stays at 600; suck at 600 stays at 600 on +5 and
        // drops to 595 on -5. The final bottle read shows the two amounts are stored separately.
        LargeRecordWidgetPrefsHelper.setBottleAmount(ctx, 595);
        assertEquals(600, LargeRecordWidgetPrefsHelper.adjustBottleAmount(ctx, 5));
        assertEquals(600, LargeRecordWidgetPrefsHelper.adjustBottleAmount(ctx, 5));
        LargeRecordWidgetPrefsHelper.setSuckAmount(ctx, 600);
        assertEquals(600, LargeRecordWidgetPrefsHelper.adjustSuckAmount(ctx, 5));
        assertEquals(595, LargeRecordWidgetPrefsHelper.adjustSuckAmount(ctx, -5));
        assertEquals(600, LargeRecordWidgetPrefsHelper.getBottleAmount(ctx));
    }

    /**
     * Every single-record batch is expected to carry babyId 7, empty update and deleteIds arrays
     * and exactly one create entry, which is returned for further checks.
     */
    private static JSONObject only(JSONObject root) throws Exception {
        assertEquals(7, root.getInt("babyId"));
        assertEquals(0, root.getJSONArray("update").length());
        assertEquals(0, root.getJSONArray("deleteIds").length());
        JSONArray create = root.getJSONArray("create");
        assertEquals(1, create.length());
        return create.getJSONObject(0);
    }

    @Test
    public void singleRecordBodiesCarryTheChosenType() throws Exception {
        // Row i holds the expected typeA and typeB flags for diaper type i: type 0 sets only
        // typeA, 1 only typeB, 2 both and 3 neither.
        boolean[][] pooPee = {{true, false}, {false, true}, {true, true}, {false, false}};
        for (int type = 0; type < 4; type++) {
            JSONObject d = only(LargeRecordRecordBuilder.buildDiaperRecord(7, "c", type));
            assertEquals("tl", d.getString("action"));
            assertEquals("type " + type, pooPee[type][0], d.getBoolean("typeA"));
            assertEquals("type " + type, pooPee[type][1], d.getBoolean("typeB"));
        }
        // Bottle type 0 maps to recordType 2 and type 1 to recordType 3, and the amount passes
        // through unchanged.
        JSONObject breast = only(LargeRecordRecordBuilder.buildBottleRecord(7, "c", 0, 90));
        JSONObject formula = only(LargeRecordRecordBuilder.buildBottleRecord(7, "c", 1, 90));
        assertEquals(2, breast.getInt("recordType"));
        assertEquals(3, formula.getInt("recordType"));
        assertEquals("bt", formula.getString("type"));
        assertEquals(90, formula.getInt("amount"));
        // A null cooperate id is sent as an empty string, and side 1 places the amount in amountB
        // with amountA left at 0; side 0 puts it in amountA.
        JSONObject right = only(LargeRecordRecordBuilder.buildSuckRecord(7, null, 1, 40));
        assertEquals("", right.getString("cooperate_id"));
        assertEquals(0, right.getInt("amountA"));
        assertEquals(40, right.getInt("amountB"));
        assertEquals(40, only(LargeRecordRecordBuilder.buildSuckRecord(7, "c", 0, 40)).getInt("amountA"));
    }

    @Test
    public void feedBodyPutsRightAfterLeftUnderOneReferIdAndSkipsEmptySides() throws Exception {
        // Start at 1_000_000 ms with 90 s timed on the left side and 60 s on the right.
        FeedTimerDraft d = new FeedTimerDraft();
        d.recordOrderWallMs = 1_000_000L;
        d.amountASec = 90;
        d.amountBSec = 60;
        JSONArray both = LargeRecordRecordBuilder.buildFeedRecord(7, "c", d).getJSONArray("create");
        JSONObject left = both.getJSONObject(0);
        JSONObject right = both.getJSONObject(1);
        assertEquals("le", left.getString("type"));
        // Left ends 90_000 ms after the start, at 1_090_000; the right record starts there and
        // ends 60_000 ms later, at 1_150_000, so the sides follow each other in time.
        assertEquals(1_090_000L, left.getLong("endTime"));
        assertEquals("rt", right.getString("type"));
        assertEquals(1_090_000L, right.getLong("startTime"));
        assertEquals(1_150_000L, right.getLong("endTime"));
        assertEquals(60, right.getInt("amountB"));
        // With no referId on the draft, the builder supplies a non-empty one and both records
        // share it.
        assertFalse(left.getString("refer_id").isEmpty());
        assertEquals(left.getString("refer_id"), right.getString("refer_id"));

        // With no left time only the right record remains, and it starts at recordOrderWallMs
        // itself; a referId set on the draft is used as given.
        d.amountASec = 0;
        d.referId = "r1";
        JSONObject rightOnly = only(LargeRecordRecordBuilder.buildFeedRecord(7, "c", d));
        assertEquals(1_000_000L, rightOnly.getLong("startTime"));
        assertEquals("r1", rightOnly.getString("refer_id"));
        d.amountBSec = 0;
        // When both sides are zero the create array is empty.
        assertTrue(LargeRecordRecordBuilder.buildFeedRecord(7, "c", d).getJSONArray("create").length() == 0);
    }
}
