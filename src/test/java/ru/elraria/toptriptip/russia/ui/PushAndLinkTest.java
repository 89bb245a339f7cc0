/*
 * Checks what MainActivity does when started by a push notification or by a view intent on a link
 * path: which screen opens, what stays on the back stack, and when a dialog asks first. The link
 * helper finishes any running activity and starts MainActivity afresh with the link and optional
 * push extras; its typed form also waits for a given screen showing a given text. The tests cover
 * a cold start with settings reopened, each path form including ids that are not found, and a link
 * into a second guide whose data must first be downloaded, with and without Wi-Fi.
 */
package ru.elraria.toptriptip.russia.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppTest;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.gudedata.Tag;
import ru.elraria.toptriptip.russia.database.DBGuidesData;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.fragments.CalendarFragment;
import ru.elraria.toptriptip.russia.ui.fragments.GuideEditionFragment;
import ru.elraria.toptriptip.russia.ui.fragments.GuidesFragment;
import ru.elraria.toptriptip.russia.ui.fragments.ObjectDetailFragment;
import ru.elraria.toptriptip.russia.ui.fragments.ObjectsFragment;
import ru.elraria.toptriptip.russia.ui.fragments.SelectLanguageFragment;
import ru.elraria.toptriptip.russia.ui.fragments.SplashScreen;
import ru.elraria.toptriptip.russia.utils.GcmService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19 push messages and J20 deep links into MainActivity. */
public class PushAndLinkTest extends AppTest {

    @Test
    public void aPushMessagePostsANotificationThatOpensTheApp() {
        start();
        waitForScreen(SelectLanguageFragment.class);
        Intent push = new Intent(App.getApp(), GcmService.class).putExtra("title", "Moscow").putExtra("message", "New events");
        // The service is built and sent one start command with the push extras as the system would
        // deliver them.
        Robolectric.buildService(GcmService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) App.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted, carrying the push's title and message.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Moscow", shadowOf(notification).getContentTitle().toString());
        assertEquals("New events", shadowOf(notification).getContentText().toString());

        controller.pause().stop().destroy();
        // The notification's saved intent starts a new MainActivity, which begins at the splash
        // screen.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        assertTrue(screen() instanceof SplashScreen);
    }

    @Test
    public void aLinkOnAColdStartOpensTheDetailAboveTheListAndTheGuideHomeWithItsMenu() {
        openGuideOnline("Moscow");
        controller.pause().stop().destroy();
        // With no controller, link() skips the teardown, and settings are read again from storage
        // as on a cold start.
        controller = null;
        App.getApp().setSettings(Settings.open(App.getApp()));

        Fragment detail = link("/1/si/101", ObjectDetailFragment.class, "State Tretyakov Gallery");
        Set<Integer> filters = new HashSet<>();
        // After the link opened the detail, every filter tag of the guide is active.
        for (Tag tag : App.getApp().getGuideData().getFilterTags()) filters.add(tag.getId());
        assertEquals(filters, App.getApp().getSettings().getActiveFilters());

        // Back from the detail leads to the objects list and then to the guide home, so the link
        // built that stack.
        controller.get().onBackPressed();
        waitForScreen(ObjectsFragment.class);
        controller.get().onBackPressed();
        GuideEditionFragment home = waitForScreen(GuideEditionFragment.class);
        home.getView().findViewById(R.id.btn_menu).performClick();
        // The guide home's menu button opens the side menu titled with the guide.
        assertTrue(controller.get().getMenu().isExpanded());
        assertEquals("Moscow", ((TextView) controller.get().findViewById(R.id.menu_title)).getText().toString());
        controller.get().findViewById(R.id.menu_events_calendar).performClick();
        waitForScreen(CalendarFragment.class);
    }

    @Test
    public void eachLinkFormOpensItsScreenAndAnUnknownIdFallsBack() {
        openGuideOnline("Moscow");
        link("/1", GuidesFragment.class, "Saint Petersburg");
        link("/1/ev", CalendarFragment.class, "Night of Museums 2027");
        link("/1/si", ObjectsFragment.class, "Gorky Park");
        link("/1/ro", ObjectsFragment.class, "Gorky Park");
        link("/1/se", GuideEditionFragment.class, "Parks and walks");
        link("/1/se/12", GuideEditionFragment.class, "Art museums");
        // An unknown section id leads to the same screen and text as the bare section path.
        link("/1/se/99", GuideEditionFragment.class, "Parks and walks");
        link("/1/ev/152", ObjectDetailFragment.class, "Night of Museums 2027");
        link("/1/ro/171", ObjectDetailFragment.class, "A walk through Zamoskvorechye");

        // An object id the guide does not have ends on the guides screen instead of a detail.
        link("/1/si/999");
        // the card that fetches the guide's data again gives way to the plain card once it is stored
        waitFor("the guide data fetched again", () -> screen() instanceof GuidesFragment && screen().getView() != null
                && !screen().getArguments().getBoolean("fromDeepLink"));
        GuidesFragment guides = (GuidesFragment) screen();
        // The guides pager is on its first page.
        assertEquals(0, ((ViewPager) guides.getView().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void aLinkFromAPushAsksFirst() {
        openGuideOnline("Moscow");
        // Push extras make the app ask first; refusing leaves the splash screen.
        link("/1/ev", "Moscow", "The festival starts");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The festival starts", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen() instanceof SplashScreen);

        link("/1/ev", "Moscow", "The festival starts");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(CalendarFragment.class);
    }

    @Test
    public void aLinkToAnotherGuideAsksThenOpensItsCardUntilItsDataIsStored() {
        openGuideOnline("Moscow");
        // A link into another guide asks first; refusing leaves the splash screen.
        link("/2/si/201");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen() instanceof SplashScreen);

        // with Wi-Fi off the link only warns; after the warning the card offers its buttons
        ConnectivityManager manager = (ConnectivityManager) App.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        link("/2/si/201");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the warning", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().anyMatch(t -> t.contains("Connect to a network")));
        // Past the warning, the guide's card offers the download button and nothing is stored for
        // guide 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.second).performClick();
        waitFor("the card's buttons", () -> screen() instanceof GuidesFragment && texts(card("Saint Petersburg")).contains("Download the guide"));
        assertFalse(DBGuidesData.cached(App.getApp().getDatabase(), 2));
        // Wi-Fi is back on, so accepting the next link downloads the guide.
        connectWifi();

        link("/2/si/201");
        // The card may give way to the object within one idle step: record the screens as they are left.
        List<String> left = new ArrayList<>();
        // Registered before the dialog is accepted so a screen left within one idle step is still
        // recorded; false limits it to this manager's own fragments.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStopped(FragmentManager manager, Fragment screen) {
                // Screens without a pager are recorded by class name alone.
                ViewPager pager = screen.getView().findViewById(R.id.pager);
                left.add(screen.getClass().getSimpleName() + (pager != null ? " at page " + pager.getCurrentItem() : ""));
            }
        }, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the object of the other guide", () -> screen() instanceof ObjectDetailFragment && screen().getView() != null
                && texts(screen().getView()).contains("State Hermitage Museum"));
        // Only the guides screen, on its second page, was left before the object opened.
        assertEquals(List.of("GuidesFragment at page 1"), left);
        // The other guide's data is now stored.
        assertTrue(DBGuidesData.cached(App.getApp().getDatabase(), 2));
    }

    /** Finishes the running activity and starts MainActivity again with the link; extras: push title, text. */
    private void link(String path, String... push) {
        if (controller != null) controller.pause().stop().destroy();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com" + path));
        // Push extras need both a title and a text, since push[1] is read whenever any is given.
        if (push.length > 0) intent.putExtra("push_title", push[0]).putExtra("push_text", push[1]);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private <T extends Fragment> T link(String path, Class<T> screen, String text) {
        link(path);
        // Waits until the current screen is of the class and shows the text, then returns it cast
        // to that class.
        waitFor(path + " -> " + screen.getSimpleName() + " with " + text, () -> screen.isInstance(screen()) && screen().getView() != null
                && texts(screen().getView()).contains(text));
        return screen.cast(screen());
    }
}
