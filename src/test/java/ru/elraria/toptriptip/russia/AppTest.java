package ru.elraria.toptriptip.russia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import io.reactivex.Completable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.fragments.GuideEditionFragment;
import ru.elraria.toptriptip.russia.ui.fragments.GuidesFragment;
import ru.elraria.toptriptip.russia.ui.fragments.SelectLanguageFragment;
import ru.elraria.toptriptip.russia.utils.Picass;
import ru.elraria.toptriptip.russia.utils.Sync;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the manifest starts it (App, then MainActivity) against the stub server, which
 * serves a copy of stubs/data that a test may change.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StubServer server;
    protected static File data;

    protected ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            data = Files.createTempDirectory("stubdata").toFile();
            copy(new File("stubs/data").toPath(), data.toPath());
            server = StubServer.start(0, data);
            System.setProperty("api.base", server.getBaseUrl());
        }
    }

    /** The machine is on a network: Wi-Fi connected, as the app asks before it downloads. */
    @Before
    public void connectWifi() {
        ConnectivityManager manager = (ConnectivityManager) App.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The app's threads and singletons outlive Robolectric's per-test application: let the
     * threads' work end and drop the singletons, so the next test's App starts as on a fresh launch.
     */
    @After
    public void resetSingletons() throws Exception {
        waitForBackgroundWork();
        setStatic(Picasso.class, "singleton", null);
        setStatic(Sync.class, "Instance", null);
        // a photo still on its way for this test's info window must not open it in the next test
        setStatic(Picass.class, "marker", null);
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts the app and picks the language at position on the first start's language list. */
    protected GuidesFragment openGuides(int language) {
        start();
        ListView list = waitForScreen(SelectLanguageFragment.class).getView().findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(language, null, list), language, language);
        GuidesFragment guides = waitForScreen(GuidesFragment.class);
        waitFor("the guide cards", () -> ((ViewPager) guides.getView().findViewById(R.id.pager)).getAdapter() != null);
        return guides;
    }

    /** Opens the guide of that name online from the guide list in English; returns its home. */
    protected GuideEditionFragment openGuideOnline(String name) {
        openGuides(1);
        card(name).findViewById(R.id.go_online).performClick();
        return waitForScreen(GuideEditionFragment.class);
    }

    /** The guide card of the pager on the guide list, by the guide's name. */
    protected View card(String name) {
        ViewGroup pager = screen().getView().findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains(name)) return pager.getChildAt(i);
        }
        throw new AssertionError("no card " + name + " in " + texts(pager));
    }

    /** Lets the main looper and the app's threads run until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the app's db, guide and bg threads have run all the work handed to them so far. */
    protected static void waitForBackgroundWork() {
        CountDownLatch busy = new CountDownLatch(4);
        Completable each = Completable.fromAction(() -> {
            busy.countDown();
            busy.await();
        }).subscribeOn(AppSchedulers.INSTANCE.bg());
        if (!Completable.mergeArray(each, each, each, each, Completable.complete().subscribeOn(AppSchedulers.INSTANCE.db()),
                Completable.complete().subscribeOn(AppSchedulers.INSTANCE.guide())).blockingAwait(20, TimeUnit.SECONDS)) {
            fail("timed out waiting for the app's background work");
        }
    }

    protected Fragment screen() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected <T extends Fragment> T waitForScreen(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(screen()) && screen().getView() != null);
        return type.cast(screen());
    }

    /** The texts of the shown TextViews under view. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The list (R.id.list) of the screen once it has rows below its header views. */
    protected static ListView list(Fragment screen) {
        ListView list = screen.getView().findViewById(R.id.list);
        waitFor("the rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        return list;
    }

    /** The first text of each row of the list below its header views. */
    protected static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            out.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return out;
    }

    /** Taps the row of the list whose first text is row. */
    protected static void clickRow(ListView list, String row) {
        int position = rows(list).indexOf(row) + list.getHeaderViewsCount();
        if (position < list.getHeaderViewsCount()) throw new AssertionError("no row " + row + " in " + rows(list));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** Waits for a screen of that type other than before. */
    protected <T extends Fragment> T waitForNext(Class<T> type, Fragment before) {
        waitFor("the next " + type.getSimpleName(), () -> screen() != before && type.isInstance(screen()) && screen().getView() != null);
        return type.cast(screen());
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
