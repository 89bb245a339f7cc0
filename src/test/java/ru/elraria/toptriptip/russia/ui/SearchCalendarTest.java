/*
 * Drives the guide's search and events-calendar screens under Robolectric. The search test types
 * queries into one field, switches among the objects, events and routes tabs, compares the listed
 * rows and opens a route. The calendar test reads event rows and month grids by building adapter
 * views directly. It checks the dotted days and the grid height, then taps days to get the
 * empty-day dialog or a jump to that day's first event. The helpers turn epoch seconds into local
 * day numbers and find a month's row and a grid's cells.
 */
package ru.elraria.toptriptip.russia.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppTest;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.ui.fragments.CalendarFragment;
import ru.elraria.toptriptip.russia.ui.fragments.ObjectDetailFragment;
import ru.elraria.toptriptip.russia.ui.fragments.SearchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J11 search, J12 events calendar. */
public class SearchCalendarTest extends AppTest {

    @Test
    public void searchFindsByNameAndContentInEachTabAndOpensTheResult() {
        openGuideOnline("Moscow");
        controller.get().findViewById(R.id.menu_search).performClick();
        View root = waitForScreen(SearchFragment.class).getView();
        EditText text = root.findViewById(R.id.searchText);
        ListView list = root.findViewById(R.id.list);
        View nothing = root.findViewById(R.id.search_nothing_founded);

        text.setText("Tretyakov");
        // The first query is waited for; the later ones in this tab are asserted at once, so their
        // rows must show without a further wait.
        waitFor("the objects by name", () -> rows(list).equals(List.of("New Tretyakov", "Tretyakov Gallery")));
        text.setText("krymsky val");
        assertEquals(List.of("New Tretyakov", "Gorky Park"), rows(list));
        text.setText("zzz");
        assertEquals(View.VISIBLE, nothing.getVisibility());
        assertEquals("Nothing found", ((TextView) nothing).getText().toString());

        text.setText("midnight");
        // The query stays in the field across the tab switch, so the events tab is searched with
        // it.
        root.findViewById(R.id.events).performClick();
        waitFor("the events by content", () -> rows(list).equals(List.of("Night of Museums 2027")));
        assertEquals(View.GONE, nothing.getVisibility());
        text.setText("walk");
        root.findViewById(R.id.routes).performClick();
        waitFor("the routes by name", () -> rows(list).equals(List.of("A walk through Zamoskvorechye")));

        clickRow(list, "A walk through Zamoskvorechye");
        // Opening the route row leads to the detail screen holding that route's id.
        assertEquals(171, waitForScreen(ObjectDetailFragment.class).obj.getId());
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void theCalendarStartsAtTheFirstEventNotEndedAndItsDaysLeadToTheirEvents() {
        openGuideOnline("Moscow");
        controller.get().findViewById(R.id.menu_events_calendar).performClick();
        View root = waitForScreen(CalendarFragment.class).getView();
        ListView events = root.findViewById(R.id.list);
        waitFor("the events", () -> events.getAdapter() != null && events.getChildCount() > 0);
        // Rows are built straight from the adapter, so rows off screen can be read; row 2 is the
        // first event not ended, row 1 an ended one.
        assertEquals(List.of("15 May", "Night of Museums 2027"), texts(events.getAdapter().getView(2, null, events)).subList(0, 2));
        assertTrue(texts(events.getAdapter().getView(1, null, events)).contains("Completed"));
        waitFor("the first event not ended on top", () -> events.getFirstVisiblePosition() == 2);

        root.findViewById(R.id.btn_menu_inner).performClick();
        ListView months = root.findViewById(R.id.calendar_list);
        GridView june2028 = month(months, "June", 2028);
        assertEquals(days(1844233200L, 1844492400L), dottedDays(june2028));
        assertEquals(days(1810393200L, 1810414800L), dottedDays(month(months, "May", 2027)));
        // June 2025 begins on a Sunday: its Monday-first grid takes six weeks, all of them shown
        GridView june2025 = month(months, "June", 2025);
        assertEquals(6, june2025.getAdapter().getCount() / 7);
        // Each row is a seventh of 270 dp, cut to whole pixels before multiplying: at density 1.0,
        // (int)(270/7) = 38, so 6 rows give 228 px.
        assertEquals(6 * (int) (270 * App.getApp().getResources().getDisplayMetrics().density / 7), june2025.getLayoutParams().height);

        cell(june2028, "20").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No events on this day", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.title).performClick();

        cell(month(months, "March", 2025), "" + day(1740812400L).getDayOfMonth()).performClick();
        // Tapping a day with events scrolls the list to that day's first event, row 1, the ended
        // one read above.
        waitFor("the list at the first event of the day", () -> events.getFirstVisiblePosition() == 1);
    }

    /** The days of the month from the day of start to the day of stop (seconds), as the grid shows them. */
    private static List<String> days(long start, long stop) {
        List<String> out = new ArrayList<>();
        // Both ends are inclusive; a stop on an earlier day than start gives an empty list.
        for (LocalDate d = day(start); !d.isAfter(day(stop)); d = d.plusDays(1)) out.add("" + d.getDayOfMonth());
        return out;
    }

    private static LocalDate day(long seconds) {
        // Converted in the JVM's default zone, so the same instant can fall on a different day
        // under another zone.
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The day grid of the month row of the calendar list; the list starts at the first event's month. */
    private static GridView month(ListView months, String name, int year) {
        // March 2025 is row 0, one row per month after it: June 2028 gives 3*12 + 6 - 3 = 39. A
        // month before March 2025 gives a negative index.
        int index = (year - 2025) * 12 + java.time.Month.valueOf(name.toUpperCase()).getValue() - 3;
        View row = months.getAdapter().getView(index, null, months);
        // Only the month name is checked, so a wrong year is not caught here.
        assertEquals(name, ((TextView) row.findViewById(R.id.month)).getText().toString());
        return row.findViewById(R.id.gridview);
    }

    private static List<String> dottedDays(GridView grid) {
        List<String> out = new ArrayList<>();
        ListAdapter days = grid.getAdapter();
        for (int i = 0; i < days.getCount(); i++) {
            // Each cell is built anew with a null convert view, so the result does not depend on
            // which cells are on screen.
            View cell = days.getView(i, null, grid);
            if (cell.findViewById(R.id.dot).getVisibility() == View.VISIBLE) out.add(((TextView) cell.findViewById(R.id.item_date)).getText().toString());
        }
        return out;
    }

    private static View cell(GridView grid, String day) {
        ListAdapter days = grid.getAdapter();
        for (int i = 0; i < days.getCount(); i++) {
            View cell = days.getView(i, null, grid);
            if (((TextView) cell.findViewById(R.id.item_date)).getText().toString().equals(day)) return cell;
        }
        throw new AssertionError("no day " + day);
    }
}
