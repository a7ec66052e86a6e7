/*
 * Checks the poop, feed, medicine and supplement calendar widgets through Robolectric's
 * ShadowAppWidgetManager, after writing calendarData with SmallMediumWidgetsTest.put. The first
 * test places each provider in turn, then draws it again on a width change with unparseable data.
 * The second test renders WidgetCalendarManager directly and walks its grid. Cell positions come
 * from the real current month with a Monday-first week, so the expected cells move with the date
 * the tests run on.
 */
package com.quanoria.feedmonitor;

import static com.quanoria.feedmonitor.SmallMediumWidgetsTest.put;
import static com.quanoria.feedmonitor.SmallMediumWidgetsTest.tapLink;
import static com.quanoria.feedmonitor.SmallMediumWidgetsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** The four calendar widgets drawn from calendarData as the launcher asks. */
@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);
    private final LocalDate today = LocalDate.now();
    /**
     * Computed from today's month when the test instance is built.
     */
    private final int offset = leadingCells();

    /** Cells before this month's day 1: the grid starts on Monday. */
    private static int leadingCells() {
        // getValue runs from Monday 1 to Sunday 7. A month starting on Wednesday gives 3 leading
        // cells; one starting on Monday gives 0.
        return LocalDate.now().withDayOfMonth(1).getDayOfWeek().getValue() - 1;
    }

    /** The grid cell of this month's given day. */
    static View cell(ViewGroup grid, int day) {
        // With 3 leading cells, day 1 is child 3 and day 10 is child 12.
        return grid.getChildAt(leadingCells() + day - 1);
    }

    @Test
    public void calendarsShowOwnTypeCountsPerDayAndTapOpensApp() {
        String first = today.withDayOfMonth(1).toString();
        // The last day of the previous month. Its count of 9 must not show on this month's cell
        // with the same day number.
        LocalDate lastMonth = today.withDayOfMonth(1).minusDays(1);
        // The feed entry without a count is skipped; the entries after it still count.
        String data = "[{'calendarType':2,'date':'" + first + "'},"
                + "{'calendarType':1,'date':'" + first + "','count':2},{'calendarType':2,'date':'" + first + "','count':5},"
                + "{'calendarType':3,'date':'" + first + "','count':1},{'calendarType':4,'date':'" + first + "','count':3},"
                + "{'calendarType':2,'date':'" + lastMonth + "','count':9}]";
        // Each row holds the provider class, its layout, and the count expected on day 1 for that
        // provider's calendarType.
        Object[][] cases = {
                {CalenderWidgetPoopProvider.class, R.layout.widget_calendar_poop_layout, "2"},
                {CalenderWidgetFeedProvider.class, R.layout.widget_calendar_feed_layout, "5"},
                {CalenderWidgetMedicineProvider.class, R.layout.widget_calendar_medicine_layout, "1"},
                {CalenderWidgetSupplementProvider.class, R.layout.widget_calendar_supplement_layout, "3"},
        };
        // Day 1 and day 2 are never both today, so this cell must have no today background.
        int otherDay = today.getDayOfMonth() == 1 ? 2 : 1;
        for (Object[] c : cases) {
            // calendarData is written again each round, because the end of the round replaces it
            // with broken JSON.
            put("calendarData", data);
            @SuppressWarnings("unchecked")
            int id = widgets.createWidget((Class) c[0], (int) c[1]);
            View view = widgets.getViewFor(id);
            // Placed with no size options yet: drawn at the declared minimum width, 250dp (mdpi).
            assertEquals(250, view.findViewById(R.id.calendar).getLayoutParams().width);
            assertEquals(today.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")), text(view, R.id.current_date));
            ViewGroup grid = view.findViewById(R.id.calendar_grid);
            // Six weeks of seven days, whatever the month's length.
            assertEquals(42, grid.getChildCount());
            assertEquals(c[2], text(cell(grid, 1), R.id.count));
            assertEquals(View.VISIBLE, cell(grid, 1).findViewById(R.id.count).getVisibility());
            assertEquals(View.VISIBLE, cell(grid, 1).findViewById(R.id.day_icon).getVisibility());
            // The cell whose number matches last month's last day shows no count, so counts are
            // matched by full date, not by day number.
            assertEquals(View.INVISIBLE, cell(grid, lastMonth.getDayOfMonth()).findViewById(R.id.count).getVisibility());
            assertNotNull(cell(grid, today.getDayOfMonth()).getBackground());
            assertNull(cell(grid, otherDay).getBackground());
            assertEquals("feedmonitor://", tapLink(view, R.id.calendar));

            // Unparseable calendarData: the redraw must still give a full grid, only without
            // counts.
            put("calendarData", "[{'calendarType':");
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 343);
            // Changing the options makes the provider draw again at a width of 343.
            manager.updateAppWidgetOptions(id, options);
            grid = widgets.getViewFor(id).findViewById(R.id.calendar_grid);
            assertEquals(42, grid.getChildCount());
            assertEquals(View.INVISIBLE, cell(grid, 1).findViewById(R.id.count).getVisibility());
        }
    }

    @Test
    public void gridStartsOnMondayAndFillsSixWeeks() {
        // apply inflates the RemoteViews into a real view tree, so the grid's children can be
        // inspected.
        ViewGroup grid = new WidgetCalendarManager(app, 2).renderCalenderView(343)
                .apply(app, new FrameLayout(app)).findViewById(R.id.calendar_grid);
        assertEquals(42, grid.getChildCount());
        int days = today.lengthOfMonth();
        for (int i = 0; i < 42; i++) {
            View cell = grid.getChildAt(i);
            // Cells before day 1 stay INVISIBLE and keep their space; cells after the last day are
            // GONE.
            if (i < offset) {
                assertEquals(View.INVISIBLE, cell.getVisibility());
            } else if (i < offset + days) {
                assertEquals(View.VISIBLE, cell.getVisibility());
                // With an offset of 3, child 3 reads 1 and child 4 reads 2.
                assertEquals(String.valueOf(i - offset + 1), text(cell, R.id.calendar_day));
            } else {
                assertEquals(View.GONE, cell.getVisibility());
            }
        }
    }
}
