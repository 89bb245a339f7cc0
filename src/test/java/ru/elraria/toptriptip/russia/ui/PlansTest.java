/*
 * Drives the plan lists reached from the side menu through Robolectric: creating, filling,
 * rearranging and removing lists, changing one list's items and its map, and the round trip of
 * plans through the test server between two fresh installs with the same account. Screens are
 * reached by tapping views and waiting for the expected fragment, and the private helpers below
 * share that pattern: createList chains newList and fill, openList and mode act on the current
 * screen, and row scrolls a ListView until a text is laid out. install wipes app data and restarts
 * the App, so anything kept in memory or on disk is lost between installs.
 */
package ru.elraria.toptriptip.russia.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.mobeta.android.dslv.DragSortListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppTest;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.api.Api;
import ru.elraria.toptriptip.russia.ui.fragments.GuideEditionFragment;
import ru.elraria.toptriptip.russia.ui.fragments.wantvisit.FillWantListFragment;
import ru.elraria.toptriptip.russia.ui.fragments.wantvisit.WantVisitDetailFragment;
import ru.elraria.toptriptip.russia.ui.fragments.wantvisit.WantVisitFragment;
import ru.elraria.toptriptip.russia.ui.fragments.wantvisit.WantVisitNewListFragment;
import ru.elraria.toptriptip.russia.utils.SyncService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plan lists (J14), one list (J15) and their sync with the server (J16), from the side menu. */
public class PlansTest extends AppTest {

    @Test
    public void listsAreCreatedFilledRearrangedAndRemoved() {
        openGuideOnline("Moscow");
        controller.get().findViewById(R.id.menu_want_visit).performClick();
        View lists = waitForScreen(WantVisitFragment.class).getView();
        assertTrue(texts(lists).contains("No lists yet"));
        // The first add is cancelled, then the test returns to the plan lists and opens the new
        // list screen again.
        lists.findViewById(R.id.add_new).performClick();
        // cancel leaves as back does: to the guide home, as the new list screen is not kept on the stack
        waitForScreen(WantVisitNewListFragment.class).getView().findViewById(R.id.cancel).performClick();
        waitForScreen(GuideEditionFragment.class);
        controller.get().findViewById(R.id.menu_want_visit).performClick();
        lists = waitForScreen(WantVisitFragment.class).getView();
        assertTrue(texts(lists).contains("No lists yet"));
        lists.findViewById(R.id.add_new).performClick();

        // An empty name is refused; the dialog's second text is the message.
        newList("");
        assertEquals("Enter a new list name", texts(dialog()).get(1));
        dialog().dismiss();
        newList("Weekend");
        assertEquals(Arrays.asList("List made", "The list \"Weekend\" is made. Add places to it."), texts(dialog()).subList(0, 2));
        // The dialog's second button goes on to the screen where places are ticked into the new
        // list.
        dialog().findViewById(R.id.second).performClick();
        fill("Tretyakov Gallery", "A walk through Zamoskvorechye");
        ((RadioButton) screen().getView().findViewById(R.id.events)).setChecked(true);
        fill("Night of Museums 2027");
        screen().getView().findViewById(R.id.confirm).performClick();

        lists = waitForScreen(WantVisitFragment.class).getView();
        lists.findViewById(R.id.add_new).performClick();
        // A name already in use gets the same message as an empty one.
        newList("Weekend");
        assertEquals("Enter a new list name", texts(dialog()).get(1));
        dialog().dismiss();
        newList("Museums");
        dialog().findViewById(R.id.second).performClick();
        fill("Pushkin Museum");
        screen().getView().findViewById(R.id.confirm).performClick();

        lists = waitForScreen(WantVisitFragment.class).getView();
        RecyclerView rv = lists.findViewById(R.id.rv);
        waitFor("two lists", () -> rv.getChildCount() == 2);
        // Texts are trimmed before comparing; each list shows its title and then a line of counts
        // per item type it holds.
        assertEquals(Arrays.asList("Weekend", "Objects - 1   Events - 1   Routes - 1", "Museums", "Objects - 1"), trimmed(rv));

        lists.findViewById(R.id.btn_mode_menu).performClick();
        dialog().findViewById(R.id.rearrange_mode).performClick();
        waitFor("the handles", () -> rv.getChildAt(0).findViewById(R.id.sort).getVisibility() == View.VISIBLE);
        // Moves the first list onto the second, so after confirming and reopening the two change
        // places.
        drag(rv, 0, 1);
        lists.findViewById(R.id.confirm).performClick();
        assertEquals(Arrays.asList("Museums", "Weekend"), titles(reopen()));

        // reopen left a new WantVisitFragment as the current screen; its view is used from here
        // on.
        lists = screen().getView();
        lists.findViewById(R.id.btn_mode_menu).performClick();
        dialog().findViewById(R.id.remove_mode).performClick();
        RecyclerView shown = lists.findViewById(R.id.rv);
        // Remove mode shows a check on each row; the second row, Weekend after the swap, is
        // ticked.
        waitFor("the checks", () -> shown.getChildAt(1).findViewById(R.id.check).getVisibility() == View.VISIBLE);
        shown.getChildAt(1).findViewById(R.id.check).performClick();
        lists.findViewById(R.id.confirm).performClick();
        // The shown rows are checked first and then a freshly opened screen, so the removal is
        // both shown and stored.
        waitFor("one list left", () -> titles(shown).equals(Arrays.asList("Museums")));
        assertEquals(Arrays.asList("Museums"), titles(reopen()));
    }

    @Test
    public void oneListKeepsItsOrderAndLosesAndGainsItems() {
        openGuideOnline("Moscow");
        // Rainy day also holds Pushkin Museum, so removing it from Weekend later can be checked
        // not to touch the other list.
        createList("Rainy day", "Pushkin Museum");
        createList("Weekend", "Tretyakov Gallery", "Pushkin Museum", "New Tretyakov", "A walk through Zamoskvorechye");

        View detail = openList("Weekend");
        DragSortListView items = detail.findViewById(R.id.list);
        assertEquals(Arrays.asList("Tretyakov Gallery", "Pushkin Museum", "New Tretyakov", "A walk through Zamoskvorechye"), names(items));
        mode(detail, R.id.rearrange_mode);
        // Moving position 0 to 2 turns Tretyakov, Pushkin, New Tretyakov, walk into Pushkin, New
        // Tretyakov, Tretyakov, walk.
        items.moveItem(0, 2);
        detail.findViewById(R.id.confirm).performClick();
        assertEquals(Arrays.asList("Pushkin Museum", "New Tretyakov", "Tretyakov Gallery", "A walk through Zamoskvorechye"), names(items));
        // Leaving and opening the list again shows the new order was kept, not just drawn.
        controller.get().onBackPressed();
        detail = openList("Weekend");
        items = detail.findViewById(R.id.list);
        assertEquals(Arrays.asList("Pushkin Museum", "New Tretyakov", "Tretyakov Gallery", "A walk through Zamoskvorechye"), names(items));

        mode(detail, R.id.remove_mode);
        row(items, "Pushkin Museum").findViewById(R.id.check).performClick();
        detail.findViewById(R.id.confirm).performClick();
        assertEquals(Arrays.asList("New Tretyakov", "Tretyakov Gallery", "A walk through Zamoskvorechye"), names(items));
        // The object removed from Weekend, id 102, must still be in Rainy day.
        assertTrue(App.getApp().getGuideData().isInPlanes("Rainy day", App.getApp().getGuideData().getObject(102)));

        mode(detail, R.id.add_mode);
        // Add mode leads to the fill screen; the added place goes to the end of the list.
        fill("Gorky Park");
        screen().getView().findViewById(R.id.confirm).performClick();
        detail = waitForScreen(WantVisitDetailFragment.class).getView();
        ListView shown = detail.findViewById(R.id.list);
        waitFor("the added item", () -> names(shown).size() == 4);
        assertEquals(Arrays.asList("New Tretyakov", "Tretyakov Gallery", "A walk through Zamoskvorechye", "Gorky Park"), names(shown));

        // the route toggle is wired once the list's search index has loaded, and that load turns back to the list tab
        View routes = detail.findViewById(R.id.map_route_close);
        waitFor("the list's map controls", routes::hasOnClickListeners);
        detail.findViewById(R.id.radio_map).performClick();
        // The map belongs to the detail screen and only exists once the map tab is chosen.
        GoogleMap map = MapTest.map(screen(), R.id.want_visit_detail_map_container);
        waitFor("the markers", () -> map.getMarkers().size() == 4);
        // Each marker key is the item's type followed by its id, the same form the pushed rows
        // take in the sync test.
        assertEquals(new HashSet<>(Arrays.asList("o103", "o101", "r171", "o104")), MapTest.shown(map));
        assertEquals(1, map.getPolylines().size());
        // One polyline joins the list's items, one point per item, so its four points match the
        // four markers.
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        detail.findViewById(R.id.map_route_close).performClick();
        // The route toggle takes the polyline off the map.
        assertTrue(map.getPolylines().isEmpty());
        // Location permission is granted before map_follow so following the user's position can
        // start.
        shadowOf(App.getApp()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        detail.findViewById(R.id.map_follow).performClick();
        // A marker is taken before the list closes so its info window can be opened afterwards.
        Marker marker = map.getMarkers().get(0);
        controller.get().onBackPressed();
        waitForScreen(WantVisitFragment.class);
        // a photo that arrives for the info window after the list has closed
        marker.showInfoWindow();
    }

    @Test
    public void plansGoToTheServerAndComeBackToAFreshInstallWithTheSameAccount() throws Exception {
        String email = "traveller@example.com";
        // A list name with Cyrillic letters, an ampersand, a plus and a percent sign, all of which
        // must survive URL encoding to the server and back.
        String name = "Выходные & co +1 100%";
        install(email);
        openGuideOnline("Moscow");
        try {
            // another device likes the Pushkin Museum; the sync the guide home started pulls the count
            Api.doPost(server.getBaseUrl() + "like", "guide_id=1", "likes[object_id][102]=1");
            runSyncService();
            waitFor("the new like count", () -> App.getApp().getGuideData().getObject(102).getLikes() == 6);
        } finally {
            // Runs even if the wait fails, so the server's like for object 102 is set back for
            // other tests.
            Api.doPost(server.getBaseUrl() + "like", "guide_id=1", "likes[object_id][102]=0");
        }

        createList(name, "Tretyakov Gallery", "A walk through Zamoskvorechye");
        // Waits until the value stored on the server for this account mentions the route 171 that
        // was ticked.
        waitFor("the pushed plans", () -> server.getKv(email, 1) != null && server.getKv(email, 1).contains("171"));
        // The stored value is URL-encoded, so it is decoded before being parsed as a JSON array.
        JSONArray rows = new JSONArray(Uri.decode(server.getKv(email, 1)));
        List<String> pushed = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Each row becomes "list typeId ordering", for example the list name, "o101" and "1".
            pushed.add(row.getString("list") + " " + row.getString("objectType") + row.getInt("objectId") + " " + row.getInt("ordering"));
            // A time in milliseconds would be far above the current time in seconds, so this
            // rejects it.
            assertTrue("time in seconds", row.getLong("time") <= System.currentTimeMillis() / 1000);
        }
        // Besides the two items the list has a row of type "empty" with id -1 at ordering 0, which
        // becomes "empty-1 0".
        assertEquals(new HashSet<>(Arrays.asList(name + " empty-1 0", name + " o101 1", name + " r171 2")), new HashSet<>(pushed));

        // The second install drops the local data, so the list is only present again once the sync
        // has pulled it.
        install(email);
        openGuideOnline("Moscow");
        assertFalse(App.getApp().getGuideData().hasPlanesList(name));
        runSyncService();
        waitFor("the pulled plans", () -> App.getApp().getGuideData().hasPlanesList(name));
        controller.get().findViewById(R.id.menu_want_visit).performClick();
        View detail = openList(name);
        assertEquals(Arrays.asList("Tretyakov Gallery", "A walk through Zamoskvorechye"), names(detail.findViewById(R.id.list)));
    }

    /** Opens the plan lists anew from the side menu; returns their RecyclerView once shown. */
    private RecyclerView reopen() {
        controller.get().findViewById(R.id.menu_want_visit).performClick();
        // The earlier list screen may still be current, so the wait also needs rows laid out on a
        // WantVisitFragment.
        waitFor("a new list screen", () -> screen() instanceof WantVisitFragment && screen().getView() != null
                && ((RecyclerView) screen().getView().findViewById(R.id.rv)).getChildCount() > 0);
        return screen().getView().findViewById(R.id.rv);
    }

    private static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Only attached children are read, so only rows laid out on screen are listed.
        for (int i = 0; i < rv.getChildCount(); i++) out.add(((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return out;
    }

    /** Drags the row at from by its handle onto the row at to, as a finger does. */
    private static void drag(RecyclerView rv, int from, int to) {
        View handle = rv.getChildAt(from).findViewById(R.id.sort);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        rv.getLocationInWindow(origin);
        // Touch events go to the RecyclerView in its own coordinates, so the handle's window
        // position is made relative to it; a 40-pixel handle at window (300, 150) in a view at (0,
        // 100) gives (320, 70).
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        // a little past the other row's edge, where the helper swaps them
        float dy = rv.getChildAt(to).getTop() - rv.getChildAt(from).getTop() + Math.signum(to - from) * 10;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of one tenth of dy, 20 ms apart, with the main looper idled after each so the
        // drag is handled step by step.
        for (int i = 1; i <= 10; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The finger lifts 20 ms after the last move, at the full offset.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    private static List<String> trimmed(View view) {
        List<String> out = new ArrayList<>();
        for (String text : texts(view)) out.add(text.trim());
        return out;
    }

    /**
     * A fresh install on a device with this Google account: the app's data goes, the account is
     * added and the App starts anew (App.onCreate reads the account for Sync).
     */
    private void install(String email) throws Exception {
        // On the first install there is no activity yet; later ones tear the running one down
        // first.
        if (controller != null) controller.pause().stop().destroy();
        App app = App.getApp();
        // The database is closed before its files are deleted under it.
        app.getDatabase().close();
        // Picasso's threads may still write to its cache, so files can come and go meanwhile
        for (File file : app.getDataDir().listFiles()) delete(file);
        // The account is added before onCreate so the restarted App finds it.
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        // Singletons are cleared so onCreate builds them anew over the wiped data.
        resetSingletons();
        app.onCreate();
    }

    private static void delete(File file) {
        // Children are deleted first so each directory is empty when it is deleted; listFiles
        // returns null for a plain file or a path already gone.
        File[] inside = file.listFiles();
        if (inside != null) for (File f : inside) delete(f);
        file.delete();
    }

    /** Runs the SyncService that the guide home asked to start, as the system does. */
    private static void runSyncService() {
        Intent intent;
        // Each call takes the next started service, so ones that are not SyncService are skipped
        // until none remain.
        do intent = shadowOf(App.getApp()).getNextStartedService();
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(SyncService.class.getName())));
        assertNotNull("no SyncService started", intent);
        // The service is built and given one start command on the test thread instead of being
        // started by the system.
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
    }

    /** Taps the list of that name on the plan lists; returns its screen. */
    private View openList(String name) {
        RecyclerView lists = waitForScreen(WantVisitFragment.class).getView().findViewById(R.id.rv);
        // Every row whose texts contain the name is clicked, so a name that appears in more than
        // one row opens more than once.
        waitFor(name, () -> lists.getChildCount() > 0);
        for (int i = 0; i < lists.getChildCount(); i++) {
            if (texts(lists.getChildAt(i)).contains(name)) lists.getChildAt(i).performClick();
        }
        return waitForScreen(WantVisitDetailFragment.class).getView();
    }

    /** Picks a mode from the mode menu of the screen. */
    private static void mode(View screen, int item) {
        screen.findViewById(R.id.btn_mode_menu).performClick();
        dialog().findViewById(item).performClick();
    }

    /** The titles of the list's items, in order. */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        // Each row is built afresh from the adapter, so rows off screen are listed too; the first
        // text of a row is taken as its title.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        return out;
    }

    /** Makes a new list from the side menu's plans and ticks these objects into it. */
    private void createList(String name, String... objects) {
        controller.get().findViewById(R.id.menu_want_visit).performClick();
        waitForScreen(WantVisitFragment.class).getView().findViewById(R.id.add_new).performClick();
        newList(name);
        dialog().findViewById(R.id.second).performClick();
        fill(objects);
        screen().getView().findViewById(R.id.confirm).performClick();
    }

    /** Types the name on the new list screen and taps done. */
    private void newList(String name) {
        View view = waitForScreen(WantVisitNewListFragment.class).getView();
        ((EditText) view.findViewById(R.id.searchText)).setText(name);
        view.findViewById(R.id.done).performClick();
    }

    private static Dialog dialog() {
        // The most recently created dialog, which the callers take to be the one just opened.
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> texts(Dialog d) {
        return texts(d.getWindow().getDecorView());
    }

    /** Ticks the rows of these objects on the list being filled. */
    private void fill(String... names) {
        ListView list = waitForScreen(FillWantListFragment.class).getView().findViewById(R.id.list);
        // Each row is scrolled into view first, so ticking works on rows below the visible part of
        // the list.
        for (String name : names) row(list, name).findViewById(R.id.checker).performClick();
    }

    /** The row of the list that shows text, scrolled into view. */
    static View row(ListView list, String text) {
        // Waits first for the adapter to hold the text, then scrolls to it and waits until that
        // row is laid out with the text.
        waitFor(text, () -> position(list, text) >= 0);
        int position = position(list, text);
        list.setSelection(position);
        waitFor(text + " shown", () -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition()
                && texts(list.getChildAt(position - list.getFirstVisiblePosition())).contains(text));
        // Children are indexed from the first visible position, not from the adapter's start.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int position(ListView list, String text) {
        // Gives -1 while the adapter is null or no row holds the text.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        }
        return -1;
    }
}
