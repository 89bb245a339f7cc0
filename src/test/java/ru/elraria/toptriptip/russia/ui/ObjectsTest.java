/*
 * Checks the guide's objects list screen through Robolectric: the order of rows by distance from a
 * stored location and then by likes, what each row shows, the sort menu, and the category filters
 * with their checkbox that turns every tag on. Both tests open the Moscow guide and reach the list
 * through openObjects, then assert on the row texts, the opened detail and the active filters kept
 * in settings.
 */
package ru.elraria.toptriptip.russia.ui;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import java.util.List;
import java.util.Set;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppTest;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.ui.fragments.ObjectDetailFragment;
import ru.elraria.toptriptip.russia.ui.fragments.ObjectsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J8 objects list: rows, sorting by distance and likes, the filter menu. */
public class ObjectsTest extends AppTest {

    @Test
    public void theListShowsImageLikesAndDistanceSortedByDistanceThenByLikes() {
        openGuideOnline("Moscow");
        Location nearGorkyPark = new Location("test");
        nearGorkyPark.setLatitude(55.7300);
        nearGorkyPark.setLongitude(37.6040);
        // Stored before openObjects so the list is built with this location already known; the
        // expected distance order and the "1.7 km" below depend on it.
        App.getApp().getSettings().setLastKnownLocation(nearGorkyPark);
        View root = openObjects();
        ListView list = root.findViewById(R.id.list);

        assertEquals(List.of("Gorky Park", "New Tretyakov", "Tretyakov Gallery", "A walk through Zamoskvorechye", "Pushkin Museum"), rows(list));
        // The ListView's adapter counts its header, so Tretyakov Gallery, third in rows, sits at
        // position 3 here.
        assertEquals(List.of("Tretyakov Gallery", "12", "1.7 km"), texts(list.getAdapter().getView(3, null, list)));
        // Images arrive after the rows themselves, so the test waits for one to appear instead of
        // asserting at once.
        waitFor("the row images", () -> list.getChildCount() > 1
                && ((ImageView) list.getChildAt(1).findViewById(R.id.image)).getDrawable() != null);

        root.findViewById(R.id.btn_menu_inner).performClick();
        root.findViewById(R.id.radio_likes).performClick();
        // Only the first three rows are checked once the order switches to likes.
        assertEquals(List.of("Tretyakov Gallery", "A walk through Zamoskvorechye", "Pushkin Museum"), rows(list).subList(0, 3));
        root.findViewById(R.id.inner_dim).performClick();
        // The menu does not hide at once, so the test waits before tapping a row that it covers.
        waitFor("the filter menu closed", () -> root.findViewById(R.id.inner_dim).getVisibility() == View.GONE);

        clickRow(list, "Pushkin Museum");
        // The tapped row's detail screen must hold the object with id 102.
        assertEquals(102, waitForScreen(ObjectDetailFragment.class).obj.getId());
    }

    @Test
    public void theFiltersKeepObjectsWithACheckedTagAndAllOfThemWhenNoneIsChecked() {
        openGuideOnline("Moscow");
        View root = openObjects();
        ListView list = root.findViewById(R.id.list);
        ViewGroup categories = root.findViewById(R.id.categories);
        CheckBox all = root.findViewById(R.id.enable_all);
        assertEquals(List.of("Free", "For children"), texts(categories));
        assertTrue(all.isChecked());
        assertEquals(Set.of("Tretyakov Gallery", "Pushkin Museum", "New Tretyakov", "Gorky Park", "A walk through Zamoskvorechye"), Set.copyOf(rows(list)));

        // With every tag on, tapping one tag leaves only that tag active: the "all" box clears,
        // its label changes, and Pushkin Museum drops out.
        checker(categories, 1).performClick();
        assertFalse(all.isChecked());
        assertEquals("Turn all on", all.getText().toString());
        assertEquals(Set.of("Tretyakov Gallery", "New Tretyakov", "Gorky Park", "A walk through Zamoskvorechye"), Set.copyOf(rows(list)));

        // Checking the second tag as well brings Pushkin Museum back, so a row stays when any of
        // its tags is checked.
        checker(categories, 0).performClick();
        assertEquals(Set.of("Tretyakov Gallery", "Pushkin Museum", "New Tretyakov", "Gorky Park", "A walk through Zamoskvorechye"),
                Set.copyOf(rows(list)));

        // Tapping the "all" box checks both tags and stores both tag ids as the active filters.
        all.performClick();
        assertTrue(checker(categories, 0).isChecked() && checker(categories, 1).isChecked());
        assertEquals(Set.of(21, 22), Set.copyOf(App.getApp().getSettings().getActiveFilters()));
        assertEquals(5, rows(list).size());
    }

    private View openObjects() {
        controller.get().findViewById(R.id.menu_objects).performClick();
        View root = waitForScreen(ObjectsFragment.class).getView();
        ListView list = root.findViewById(R.id.list);
        // The adapter's count includes the header, so a count above getHeaderViewsCount means at
        // least one object row has loaded.
        waitFor("the objects", () -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        return root;
    }

    private static CheckBox checker(ViewGroup categories, int index) {
        return categories.getChildAt(index).findViewById(R.id.checker);
    }
}
