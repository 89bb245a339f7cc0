package ru.elraria.toptriptip.russia.ui;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.AppTest;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.ui.fragments.GoogleMapFragment;
import ru.elraria.toptriptip.russia.ui.fragments.GuideEditionFragment;
import ru.elraria.toptriptip.russia.ui.fragments.ObjectDetailFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map (J13), from the side menu and from a detail's map preview. */
public class MapTest extends AppTest {

    @Test
    public void theMapShowsTheFilteredObjectsFindsOneAndOpensIt() {
        openGuideOnline("Moscow");
        controller.get().findViewById(R.id.menu_all_on_map).performClick();
        GoogleMapFragment screen = waitForScreen(GoogleMapFragment.class);
        View view = screen.getView();
        GoogleMap map = map(screen, R.id.screen_google_map_google_map);
        waitFor("the markers", () -> map.getMarkers().size() == 7);
        assertEquals(ids("o101", "o102", "o103", "o104", "r171", "e152", "e153"), shown(map));
        assertPin("21-1", marker(map, "o101"));
        assertPin("22-1", marker(map, "o102"));
        assertPin("21-1", marker(map, "o104"));
        assertPin("21-2", marker(map, "r171"));
        assertEquals(1, map.getPolylines().size());
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        view.findViewById(R.id.map_route_close).performClick();
        assertTrue(map.getPolylines().isEmpty());
        view.findViewById(R.id.map_route_open).performClick();
        assertEquals(1, map.getPolylines().size());

        view.findViewById(R.id.btn_menu_inner).performClick();
        filter(view, "For children").performClick();
        waitFor("the markers of free objects", () -> shown(map).equals(ids("o101", "o103", "o104", "r171", "e152")));

        ((EditText) view.findViewById(R.id.searchText)).setText("tretyakov");
        ListView found = view.findViewById(R.id.list);
        View row = PlansTest.row(found, "New Tretyakov");
        found.performItemClick(row, found.getPositionForView(row), 0);
        assertEquals(55.7349, map.getCameraPosition().target.latitude, 1e-6);
        assertTrue(marker(map, "o103").isInfoWindowShown());

        // The user lets the app use the location; one tap centres on it (no fix here), then leaving pauses the map.
        shadowOf(App.getApp()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        view.findViewById(R.id.map_follow).performClick();
        assertTrue(map.isMyLocationEnabled());
        Marker newTretyakov = marker(map, "o103");
        map.getOnInfoWindowClickListener().onInfoWindowClick(newTretyakov);
        assertEquals(103, waitForScreen(ObjectDetailFragment.class).getArguments().<GuideObject>getParcelable("obj").getId());
        // the info window's photo arrives after the map has closed
        newTretyakov.showInfoWindow();

        controller.get().onBackPressed();
        GoogleMapFragment again = waitForScreen(GoogleMapFragment.class);
        GoogleMap reopened = map(again, R.id.screen_google_map_google_map);
        waitFor("the markers again", () -> shown(reopened).equals(ids("o101", "o103", "o104", "r171", "e152")));
        again.getView().findViewById(R.id.map_route_close).performClick();
        again.getView().findViewById(R.id.map_route_open).performClick();
        assertEquals(1, reopened.getPolylines().size());
    }

    @Test
    public void aDetailsMapOpensOnItsObjectAndPinsByTheActiveFilters() {
        GoogleMap preview = openTretyakovsPreview();
        // the map is left while its data still loads on the busy background threads
        CountDownLatch busy = new CountDownLatch(1);
        occupyBackgroundThreads(busy);
        try {
            preview.getOnMapClickListener().onMapClick(new LatLng(55.7414, 37.6208));
            waitForScreen(GoogleMapFragment.class);
            controller.get().onBackPressed();
            waitForScreen(ObjectDetailFragment.class);
        } finally {
            busy.countDown();
        }
        waitForBackgroundWork();

        preview.getOnMapClickListener().onMapClick(new LatLng(55.7414, 37.6208));

        GoogleMapFragment screen = waitForScreen(GoogleMapFragment.class);
        View view = screen.getView();
        GoogleMap map = map(screen, R.id.screen_google_map_google_map);
        waitFor("the markers", () -> map.getMarkers().size() == 7);
        assertEquals(55.7414, map.getCameraPosition().target.latitude, 1e-6);
        assertTrue(marker(map, "o101").isInfoWindowShown());
        filter(view, "Free").performClick();
        // a marker's pin comes from an active filter: the focus, free only, loses its marker too
        waitFor("the children's", () -> shown(map).equals(ids("o102", "o104", "e153")));
        view.findViewById(R.id.map_route_close).performClick();
        view.findViewById(R.id.map_route_open).performClick();
        assertTrue(map.getPolylines().isEmpty());
        assertPin("22-1", marker(map, "o104"));
        filter(view, "For children").performClick();
        waitFor("no markers", () -> map.getMarkers().isEmpty());
        view.findViewById(R.id.enable_all).performClick();
        waitFor("all markers", () -> map.getMarkers().size() == 7);
        // two quick taps: only the last redraw's markers stay
        filter(view, "Free").performClick();
        filter(view, "Free").performClick();
        waitForBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, map.getMarkers().size());
    }

    @Test
    public void leavingTheMapWhileItsMarkersComeInLeavesNoneOnTheGoneMap() {
        GoogleMap preview = openTretyakovsPreview();
        // the map's data loads, then its icons wait on the busy background threads until its view is gone
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch busy = new CountDownLatch(1);
        occupyBackgroundThreads(opened);
        GoogleMap map;
        try {
            preview.getOnMapClickListener().onMapClick(new LatLng(55.7414, 37.6208));
            GoogleMapFragment screen = waitForScreen(GoogleMapFragment.class);
            occupyBackgroundThreads(busy);
            opened.countDown();
            waitFor("the map's data", () -> screen.getView().findViewById(R.id.btn_menu_inner).getVisibility() == View.VISIBLE);
            map = map(screen, R.id.screen_google_map_google_map);
            controller.get().onBackPressed();
        } finally {
            opened.countDown();
            busy.countDown();
        }
        // the icons come in right behind the back press
        waitForBackgroundWork();
        waitForScreen(ObjectDetailFragment.class);
        // a photo for a marker's info window arrives after the map has closed
        for (Marker marker : map.getMarkers()) marker.showInfoWindow();
        assertTrue(map.getMarkers().isEmpty());
    }

    /** Opens the Tretyakov Gallery's card from the Moscow guide online; returns its map preview, once it takes taps. */
    private GoogleMap openTretyakovsPreview() {
        GuideEditionFragment home = openGuideOnline("Moscow");
        open(home.getView().findViewById(R.id.list), "Museums");
        waitFor("the museums", () -> screen() != home && screen().getView() != null);
        open(screen().getView().findViewById(R.id.list), "Tretyakov Gallery");
        GoogleMap preview = map(waitForScreen(ObjectDetailFragment.class), R.id.fragment_object_detail_google_map);
        waitFor("the preview", () -> preview.getOnMapClickListener() != null);
        return preview;
    }

    /** Queues a task on each of the four background threads that holds it until the latch opens. */
    private static void occupyBackgroundThreads(CountDownLatch until) {
        for (int i = 0; i < 4; i++) AppSchedulers.INSTANCE.bg().scheduleDirect(() -> {
            try {
                until.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** The map of the SupportMapFragment with that id in the screen, once it is ready. */
    static GoogleMap map(Fragment screen, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    /** Type letter and id of the objects that have a marker. */
    static Set<String> shown(GoogleMap map) {
        Set<String> out = new HashSet<>();
        for (Marker marker : map.getMarkers()) out.add(((GuideObject) marker.getTag()).getType() + ((GuideObject) marker.getTag()).getId());
        return out;
    }

    private static Set<String> ids(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static Marker marker(GoogleMap map, String id) {
        for (Marker marker : map.getMarkers()) {
            if (id.equals(((GuideObject) marker.getTag()).getType() + ((GuideObject) marker.getTag()).getId())) return marker;
        }
        throw new AssertionError("no marker " + id);
    }

    /** The marker's icon was decoded from the guide's pin file of that name. */
    private static void assertPin(String pin, Marker marker) {
        String made = shadowOf(marker.getIcon().getBitmap()).getDescription();
        try {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/guides/1/pins/" + pin + ".png")),
                    Files.readAllBytes(Paths.get(made.replaceAll("^Bitmap for file:(.*) scaled to .*$", "$1"))));
        } catch (IOException e) {
            throw new AssertionError(made, e);
        }
    }

    /** The check box of the filter of that name in the map's filter menu. */
    private static View filter(View screen, String name) {
        ViewGroup categories = screen.findViewById(R.id.categories);
        for (int i = 0; i < categories.getChildCount(); i++) {
            if (texts(categories.getChildAt(i)).contains(name)) return categories.getChildAt(i).findViewById(R.id.checker);
        }
        throw new AssertionError("no filter " + name);
    }

    private static void open(ListView list, String text) {
        View row = PlansTest.row(list, text);
        list.performItemClick(row, list.getPositionForView(row), 0);
    }
}
