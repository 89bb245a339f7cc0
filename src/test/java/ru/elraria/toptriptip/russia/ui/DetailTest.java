/*
 * Each test opens the Moscow guide online and follows the Museums rows to the Tretyakov Gallery
 * card, object 101. From there it goes to its related event and route cards. The tests check the
 * shown texts, the intents the contact blocks start, the calendar inserts, the like counter on the
 * stub server, the plans lists and the photo gallery. block finds a content child by its first
 * text. waitForCard tells cards apart by object id. map waits for the asynchronous GoogleMap.
 */
package ru.elraria.toptriptip.russia.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppTest;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.database.DBImages;
import ru.elraria.toptriptip.russia.database.DBSchemes;
import ru.elraria.toptriptip.russia.ui.fragments.AllPhotoFragment;
import ru.elraria.toptriptip.russia.ui.fragments.GoogleMapFragment;
import ru.elraria.toptriptip.russia.ui.fragments.GuideEditionFragment;
import ru.elraria.toptriptip.russia.ui.fragments.ObjectDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9 the detail of an object, an event and a route; J10 its photo gallery. */
public class DetailTest extends AppTest {

    @Test
    public void anObjectCardShowsItsSchemeBlocksItsContactsOpenTheirAppsAndItsMapTheFullMap() {
        ObjectDetailFragment card = openTretyakov();
        List<String> texts = texts(card.getView());
        // containsAll ignores order and extra texts, so the texts must appear but their layout is
        // not checked.
        assertTrue(texts.toString(), texts.containsAll(List.of("Place", "State Tretyakov Gallery", "Routes - 1", "Related - 1", "Events - 1",
                "The largest collection of Russian art.", "Contacts", "+7495957-07-27", "info@tretyakov.example", "www.tretyakov.example",
                "Tue-Sun 10:00-18:00", "10 Lavrushinsky Lane", "Related", "Pushkin Museum", "Night of Museums 2027",
                "A walk through Zamoskvorechye", "Likes 12", "Want to visit")));
        // "Located in" does show on the event card below, but this place card must not have it.
        assertFalse(texts.contains("Located in"));

        // getNextStartedActivity pops started intents in order, so each assertion reads the intent
        // from the click just before it.
        ShadowActivity activity = shadowOf(controller.get());
        block(card, "+7495957-07-27").performClick();
        assertEquals("tel:+7495957-07-27", activity.getNextStartedActivity().getDataString());
        block(card, "info@tretyakov.example").performClick();
        Intent mail = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@tretyakov.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        block(card, "www.tretyakov.example").performClick();
        assertEquals("http://www.tretyakov.example", activity.getNextStartedActivity().getDataString());

        GoogleMap map = map(card);
        // The marker is added only once the map is ready, so the test waits until the map holds
        // exactly one.
        waitFor("the object's marker", () -> map.getMarkers().size() == 1);
        // The click is passed straight to the card's map listener, which must then open the full
        // map screen.
        map.getOnMapClickListener().onMapClick(new LatLng(55.7414, 37.6208));
        waitForScreen(GoogleMapFragment.class);
    }

    @Test
    public void anEventCardShowsItsDatesAndParentAndAddsToTheCalendarAndARouteCardItsRowsAndLine() {
        ObjectDetailFragment place = openTretyakov();
        block(place, "Night of Museums 2027").performClick();
        // Object 152 is the event in the stub data, reached from the place's related block.
        ObjectDetailFragment event = waitForCard(152);
        List<String> texts = texts(event.getView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Event", "Night of Museums 2027", "Dates", "Museums stay open until midnight.",
                "Located in", "Tretyakov Gallery", "Related - 2", "Pushkin Museum", "New Tretyakov", "Add to calendar", "Likes 3")));
        // Month names depend on the locale, so the pattern only requires word characters. It
        // expects two dates of the form two-digit day, word and year, joined by two spaces and a
        // dash, each ending in a space.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d\\d \\w+ 2027  - \\d\\d \\w+ 2027 ")));
        assertFalse(texts.contains("The event is over"));

        // Add to calendar asks for the permission, then inserts the event and its reminder.
        block(event, "Add to calendar").performClick();
        // The first click only asks for the permission. Nothing is inserted until the result below
        // arrives.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_CALENDAR), List.of(request.requestedPermissions));

        shadowOf(App.getApp()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // Robolectric does not answer the request itself, so the test grants the permission and
        // then delivers the result to the activity.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(App.getApp().getContentResolver()).getInsertStatements();
        // The inserts must come in this order: the event first, then its reminder.
        assertEquals(2, inserts.size());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals(CalendarContract.Events.CONTENT_URI, inserts.get(0).getUri());
        assertEquals("Night of Museums 2027", values.getAsString(CalendarContract.Events.TITLE));
        assertEquals(1810393200000L, (long) values.getAsLong(CalendarContract.Events.DTSTART));
        values = inserts.get(1).getContentValues();
        assertEquals(CalendarContract.Reminders.CONTENT_URI, inserts.get(1).getUri());
        // The reminder's minutes are counted before the event start: 1440 minutes is 24 hours.
        assertEquals(1440, (int) values.getAsInteger(CalendarContract.Reminders.MINUTES));

        // Back returns to the place card 101, whose related block leads to the route.
        controller.get().onBackPressed();
        waitForCard(101);
        block((ObjectDetailFragment) screen(), "A walk through Zamoskvorechye").performClick();
        ObjectDetailFragment route = waitForCard(171);
        texts = texts(route.getView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Route", "A walk through Zamoskvorechye", "From the Tretyakov Gallery to Gorky Park.",
                "Related - 3", "Tretyakov Gallery", "New Tretyakov", "Gorky Park", "Likes 7")));
        // The route card's map draws the route as its first polyline, which holds four points for
        // the stub route.
        assertEquals(4, map(route).getPolylines().get(0).getPoints().size());
    }

    @Test
    public void theLikeToggleChangesTheServerCounterAndTheRowFollows() {
        ObjectDetailFragment card = openTretyakov();
        TextView likes = card.getView().findViewById(R.id.bot_menu).findViewById(R.id.likes);
        likes.performClick();
        // The label changes at once, while the server call runs on its own, so only the server
        // counter needs waitFor.
        assertEquals("Likes 13", likes.getText().toString());
        waitFor("the like on the server", () -> server.getLikeCounter(1, "object_id", 101) == 13);
        controller.get().onBackPressed();
        // On the Museums list the second text of a row is its like count, so 13 shows that the
        // list follows the card.
        ListView museums = list(waitForScreen(GuideEditionFragment.class));
        int row = rows(museums).indexOf("Tretyakov Gallery") + museums.getHeaderViewsCount();
        assertEquals(List.of("Tretyakov Gallery", "13"), texts(museums.getAdapter().getView(row, null, museums)).subList(0, 2));

        clickRow(museums, "Tretyakov Gallery");
        TextView again = waitForCard(101).getView().findViewById(R.id.bot_menu).findViewById(R.id.likes);
        // The second click takes the like back. The stub data is shared by every test, and
        // returning it to 12 keeps the "Likes 12" other tests expect.
        again.performClick();
        assertEquals("Likes 12", again.getText().toString());
        waitFor("the unlike on the server", () -> server.getLikeCounter(1, "object_id", 101) == 12);
    }

    @Test
    public void inPlansAddsToANewListThenToAnExistingOne() {
        ObjectDetailFragment card = openTretyakov();
        Dialog dialog = openPlansDialog(card);
        EditText name = dialog.findViewById(R.id.new_list);
        name.requestFocus();
        name.setText("Weekend");
        dialog.findViewById(R.id.add).performClick();
        waitFor("the dialog closed", () -> !dialog.isShowing());
        // After a list is added, the card's plans label reads "In a list".
        assertEquals("In a list", ((TextView) card.getView().findViewById(R.id.in_planes)).getText().toString());
        assertEquals(List.of("Weekend"), App.getApp().getGuideData().getPlanesList());

        block(card, "Pushkin Museum").performClick();
        ObjectDetailFragment pushkin = waitForCard(102);
        Dialog second = openPlansDialog(pushkin);
        LinearLayout lists = second.findViewById(R.id.list);
        // On another object's dialog the list made before is the first checkbox and is shown
        // checked.
        CheckBox weekend = lists.getChildAt(0).findViewById(R.id.button);
        assertEquals("Weekend", weekend.getText().toString());
        assertTrue(weekend.isChecked());
        // Confirming with Weekend checked puts object 102 into the existing list. The list names
        // stay a single entry, so no second list is created.
        second.findViewById(R.id.add).performClick();
        waitFor("the dialog closed", () -> !second.isShowing());
        assertTrue(App.getApp().getGuideData().isInPlanes("Weekend", pushkin.obj));
        assertEquals(List.of("Weekend"), App.getApp().getGuideData().getPlanesList());
    }

    @Test
    public void theGalleryShowsThePhotosWithDotsThatFollowThePage() {
        ObjectDetailFragment card = openTretyakov();
        card.getView().findViewById(R.id.holder).performClick();
        View gallery = waitForScreen(AllPhotoFragment.class).getView();
        ViewPager pager = gallery.findViewById(R.id.pager);
        ViewGroup dots = gallery.findViewById(R.id.page_indicators);
        assertEquals(2, pager.getAdapter().getCount());
        // The dot of the current page uses pages_check and every other dot uses pages_point.
        // Moving to page 1 swaps them.
        assertEquals(List.of(R.drawable.pages_check, R.drawable.pages_point), dots(dots));
        pager.setCurrentItem(1);
        assertEquals(List.of(R.drawable.pages_point, R.drawable.pages_check), dots(dots));

        // none of its photos left in the guide's data: the gallery opens empty, without dots
        controller.get().onBackPressed();
        ObjectDetailFragment again = waitForScreen(ObjectDetailFragment.class);
        // Images 1001 and 1002 are the two photos counted above. After they are deleted from the
        // database, reopening the gallery must give no pages and no dots.
        for (int image : new int[]{1001, 1002}) DBImages.delete(App.getApp().getDatabase(), App.getApp().getGuideData(), image);
        again.getView().findViewById(R.id.holder).performClick();
        View empty = waitForScreen(AllPhotoFragment.class).getView();
        assertEquals(0, ((ViewPager) empty.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(0, ((ViewGroup) empty.findViewById(R.id.page_indicators)).getChildCount());
    }

    @Test
    public void aCardWithoutASchemeShowsTheFixedLayoutWithItsMap() {
        openGuideOnline("Moscow");
        // This needs the guide's data, so it runs after the guide is open and before the card is
        // built from its scheme.
        DBSchemes.delete(App.getApp().getDatabase(), App.getApp().getGuideData());
        ObjectDetailFragment card = openTretyakovFromHome();
        assertTrue(texts(card.getView()).containsAll(List.of("State Tretyakov Gallery", "Location", "Contacts", "Tue-Sun 10:00-18:00")));
        // Without a scheme the card falls back to a fixed layout. The test then checks that the
        // layout's map fragment is visible.
        assertEquals(View.VISIBLE, card.getChildFragmentManager().findFragmentById(R.id.fragment_object_detail_google_map).getView().getVisibility());
    }

    private ObjectDetailFragment openTretyakov() {
        openGuideOnline("Moscow");
        return openTretyakovFromHome();
    }

    private ObjectDetailFragment openTretyakovFromHome() {
        clickRow(list(screen()), "Museums");
        // Museums opens another GuideEditionFragment, so waitForScreen would return the current
        // screen at once. waitForNext waits for a screen other than the one passed in.
        clickRow(list(waitForNext(GuideEditionFragment.class, screen())), "Tretyakov Gallery");
        return waitForCard(101);
    }

    private ObjectDetailFragment waitForCard(int id) {
        // The event, the route and the place cards are all ObjectDetailFragment, so only the
        // object id tells them apart, including after back.
        waitFor("card " + id, () -> screen() instanceof ObjectDetailFragment && screen().getView() != null
                && ((ObjectDetailFragment) screen()).obj.getId() == id);
        return (ObjectDetailFragment) screen();
    }

    private Dialog openPlansDialog(ObjectDetailFragment card) {
        card.getView().findViewById(R.id.in_planes).performClick();
        // The dialog is checked right after the click, so it must be shown at once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static GoogleMap map(ObjectDetailFragment card) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) card.getChildFragmentManager().findFragmentById(R.id.fragment_object_detail_google_map)).getMapAsync(m -> map[0] = m);
        // The test also waits for the card's click listener, because tests call it directly on the
        // map they get back.
        waitFor("the map", () -> map[0] != null && map[0].getOnMapClickListener() != null);
        return map[0];
    }

    /** The block of the card's content (a row, a contact, a button) whose first text is text. */
    private static View block(ObjectDetailFragment card, String text) {
        ViewGroup content = card.getView().findViewById(R.id.detail_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            List<String> texts = texts(content.getChildAt(i));
            // Blocks with no visible text are skipped, and the first block whose first text
            // matches wins.
            if (!texts.isEmpty() && texts.get(0).equals(text)) return content.getChildAt(i);
        }
        throw new AssertionError("no " + text + " in " + texts(content));
    }

    private static List<Integer> dots(ViewGroup dots) {
        List<Integer> out = new java.util.ArrayList<>();
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Robolectric records the resource each drawable came from, which tells a checked dot
            // from a plain one.
            out.add(shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        return out;
    }
}
