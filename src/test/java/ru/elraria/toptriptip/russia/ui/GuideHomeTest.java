/*
 * Robolectric tests that drive the main activity through a guide's home list, its side menu and
 * the about screen. They use helpers inherited from AppTest to open a guide online, read list rows
 * and wait for asynchronous work. Two tests first rewrite a file in the server's data copy. Each
 * keeps the original text and writes it back in a finally block, so later tests see unchanged
 * data. The menu test walks all its entries in order within one activity, so each step starts from
 * the screen the previous step left open.
 */
package ru.elraria.toptriptip.russia.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import ru.elraria.toptriptip.russia.AppTest;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.fragments.*;
import ru.elraria.toptriptip.russia.ui.fragments.wantvisit.WantVisitFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6 guide home, J7 side menu, J18 about. */
public class GuideHomeTest extends AppTest {

    @Test
    public void homeListsTheSectionsWithPreviewsAndASectionItsSubsectionAndObjects() {
        ListView home = list(openGuideOnline("Moscow"));
        assertEquals(List.of("Museums", "Parks and walks"), rows(home));
        // Previews load asynchronously, so the wait checks that the image views in children 1 and
        // 2 of the list already hold a drawable before the list is used.
        waitFor("the section previews", () -> home.getChildCount() > 2
                && ((ImageView) home.getChildAt(1).findViewById(R.id.image)).getDrawable() != null
                && ((ImageView) home.getChildAt(2).findViewById(R.id.image)).getDrawable() != null);

        // The current screen is passed so the wait targets the section's own edition screen, which
        // has the same class as the home screen still shown.
        clickRow(home, "Museums");
        Fragment museums = waitForNext(GuideEditionFragment.class, screen());
        assertTrue(texts(museums.getView()).contains("Museums"));
        // A section lists its subsection first, then its objects and events. The subsection row
        // opens one more edition level that holds only New Tretyakov.
        assertEquals(List.of("Art museums", "Tretyakov Gallery", "Pushkin Museum", "The Wanderers exhibition", "Night of Museums 2027"),
                rows(list(museums)));
        clickRow(list(museums), "Art museums");
        ListView art = list(waitForNext(GuideEditionFragment.class, museums));
        assertEquals(List.of("New Tretyakov"), rows(art));
        clickRow(art, "New Tretyakov");
        // Tapping an object row ends on its detail screen, whose object carries id 103.
        assertEquals(103, waitForScreen(ObjectDetailFragment.class).obj.getId());
    }

    @Test
    public void aSectionWhosePreviewHasNoImageStillShows() throws Exception {
        // The whole file is read up front so the finally block can write back the exact original
        // text even if an assertion fails.
        File guide = new File(data, "guides/1/guide.json");
        String json = new String(Files.readAllBytes(guide.toPath()), StandardCharsets.UTF_8);
        try {
            // Emptying the image list that held image 1006 leaves a section with no preview
            // picture. The rows must still lay out with the same titles.
            Files.write(guide.toPath(), json.replace("\"images\": [1006]", "\"images\": []").getBytes(StandardCharsets.UTF_8));
            ListView home = list(openGuideOnline("Moscow"));
            // There is no wait for drawables here, because one preview now has no image to load.
            waitFor("the rows laid out", () -> home.getChildCount() > 2);
            assertEquals(List.of("Museums", "Parks and walks"), rows(home));
        } finally {
            Files.write(guide.toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void eachMenuItemOpensItsScreenAndMarksItselfActiveAndBackClosesTheMenuFirst() {
        openGuideOnline("Moscow");
        MainActivity activity = controller.get();
        // The menu title carries the name of the open guide.
        assertEquals("Moscow", ((TextView) activity.findViewById(R.id.menu_title)).getText().toString());
        // Each pair is a menu entry id and the fragment class it must open. The order matters
        // because each step starts from the screen the previous one left.
        Object[][] items = {
                {R.id.menu_search, SearchFragment.class}, {R.id.menu_events_calendar, CalendarFragment.class},
                {R.id.menu_objects, ObjectsFragment.class}, {R.id.menu_all_on_map, GoogleMapFragment.class},
                {R.id.menu_want_visit, WantVisitFragment.class}, {R.id.menu_offline, OfflineFragment.class},
                {R.id.menu_about, AboutFragment.class}, {R.id.menu_redaction_choice, GuideEditionFragment.class},
                {R.id.menu_region, GuidesFragment.class}, {R.id.menu_select_language, SelectLanguageFragment.class}};
        for (Object[] item : items) {
            int id = (Integer) item[0];
            // asSubclass throws ClassCastException if an entry's class is not a Fragment, so a
            // wrong table entry fails at once.
            Class<? extends Fragment> type = ((Class<?>) item[1]).asSubclass(Fragment.class);
            // Every entry but the language one is reached by first opening the menu with the
            // current screen's menu button. The language entry is tapped with the menu left as the
            // region screen left it.
            if (type != SelectLanguageFragment.class) {
                screen().getView().findViewById(R.id.btn_menu).performClick();
                assertTrue(activity.getMenu().isExpanded());
            }
            activity.findViewById(id).performClick();
            // A tap on any entry must collapse the menu, checked before its screen appears.
            assertFalse(activity.getMenu().isExpanded());
            waitForNext(type, screen());
            // the map loads its data, then shows a modal dialog until the map is ready; the next tap comes after both
            if (type == GoogleMapFragment.class) waitFor("the map ready", () -> screen().getView().findViewById(R.id.btn_menu_inner)
                    .getVisibility() == View.VISIBLE && !ShadowDialog.getLatestDialog().isShowing());
            // The region and language entries are not expected to stay activated. Every other
            // entry must mark itself as the active one.
            if (type != GuidesFragment.class && type != SelectLanguageFragment.class) assertTrue(type.getSimpleName(), activity.findViewById(id).isActivated());
            // On the objects screen, the first back press only closes the open menu and keeps the
            // screen. The second returns to an edition screen, which the next step (the map)
            // starts from.
            if (type == ObjectsFragment.class) {
                screen().getView().findViewById(R.id.btn_menu).performClick();
                activity.onBackPressed();
                assertFalse(activity.getMenu().isExpanded());
                assertSame(ObjectsFragment.class, screen().getClass());
                activity.onBackPressed();
                waitForNext(GuideEditionFragment.class, screen());
            }
        }
    }

    @Test
    public void withOneGuideInOneLanguageTheMenuHasNeitherGuidesNorLanguage() throws Exception {
        // The dispatch file lists the languages and guides the app offers. Its saved text is
        // written back in finally.
        File dispatch = new File(data, "dispatch.json");
        String json = new String(Files.readAllBytes(dispatch.toPath()), StandardCharsets.UTF_8);
        try {
            JsonObject one = JsonParser.parseString(json).getAsJsonObject();
            // Dropping the first language and the second guide leaves exactly one of each, the
            // case in which both menu entries must be hidden.
            one.getAsJsonArray("languages").remove(0);
            one.getAsJsonArray("guides").remove(1);
            Files.write(dispatch.toPath(), one.toString().getBytes(StandardCharsets.UTF_8));
            // The app is started only after the rewrite, so the launch sees the reduced lists.
            start();
            GuidesFragment guides = waitForScreen(GuidesFragment.class);
            // The Moscow card can only be looked up once the pager has an adapter.
            waitFor("the guide card", () -> ((ViewPager) guides.getView().findViewById(R.id.pager)).getAdapter() != null);
            card("Moscow").findViewById(R.id.go_online).performClick();
            waitForScreen(GuideEditionFragment.class);
            assertEquals(View.GONE, controller.get().findViewById(R.id.menu_region).getVisibility());
            assertEquals(View.GONE, controller.get().findViewById(R.id.menu_select_language).getVisibility());
        } finally {
            Files.write(dispatch.toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aboutShowsTheGuideTextsAndFeedbackOpensAnEmailChooser() {
        openGuideOnline("Moscow");
        controller.get().findViewById(R.id.menu_about).performClick();
        View about = waitForScreen(AboutFragment.class).getView();
        assertTrue(texts(about).containsAll(List.of("About the app", "A guide to Russia", "A guide to the museums and parks of Moscow.")));
        about.findViewById(R.id.send_feedback).performClick();
        // The shadow records started activities, so the test reads the intent instead of launching
        // a chooser.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto data must also carry a subject query after the address.
        assertTrue(mail.getDataString().startsWith("mailto:feedback@developer.example?subject="));
    }
}
