/*
 * Robolectric tests of taking a guide offline from the guide list and from the offline screen:
 * download with progress, abort, failed fetch, delete, updates and the free-space warning. Each
 * test checks results in several places: the card or screen texts, the guide's downloaded or
 * update flag in the database, the files under the guide's data directory, posted notifications
 * and the push tokens the server holds. Tests that alter the server's data copy go through
 * change(String), which keeps each file's first bytes in saved, and they call restore() in
 * finally. Background work is stalled on purpose, with a held lock or a latch, to reach states
 * between steps.
 */
package ru.elraria.toptriptip.russia.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.google.android.gms.iid.InstanceID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppSchedulers;
import ru.elraria.toptriptip.russia.AppTest;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.gudedata.Frame;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.database.DBGuides;
import ru.elraria.toptriptip.russia.database.DBGuidesData;
import ru.elraria.toptriptip.russia.ui.fragments.GuideEditionFragment;
import ru.elraria.toptriptip.russia.ui.fragments.GuidesFragment;
import ru.elraria.toptriptip.russia.ui.fragments.OfflineFragment;
import ru.elraria.toptriptip.russia.ui.widgets.LazyImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 (download, abort, delete, update from the guide list) and J17 (the offline screen). */
public class GuideOfflineTest extends AppTest {

    /**
     * JUnit makes a new instance for each test, so this map starts empty each time. putIfAbsent in
     * change keeps the first copy, so a file changed twice is restored to its state from before
     * the test.
     */
    private final Map<Path, byte[]> saved = new LinkedHashMap<>();

    @Test
    public void goOfflineDownloadsWithProgressAndDeleteUndoesIt() throws Exception {
        openGuides(1);
        card("Moscow").findViewById(R.id.go_offline).performClick();
        // Checked right after the tap without a wait, so the card must switch to its loading text
        // before any background work ends.
        assertTrue(texts(card("Moscow")).contains("Loading the guide"));
        waitFor("the downloaded state", () -> texts(card("Moscow")).contains("Delete the guide"));
        assertTrue(DBGuides.getGuide(App.getApp().getDatabase(), 1).isDownloaded());
        // files counts the regular files under the guide's data directory, so any stored file
        // proves the download wrote something.
        assertTrue(files(1) > 0);
        List<Notification> posted = notifications();
        // Exactly one notification must be posted for a finished download.
        assertEquals(1, posted.size());
        assertEquals("The guide \"Moscow\" is available offline", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The token registration finishes after the card shows the downloaded state, so it is
        // waited for rather than asserted.
        waitFor("the guide's push token", () -> server.getTokens("1").contains(token()));

        card("Moscow").findViewById(R.id.delete).performClick();
        // The delete asks for confirmation, and the dialog's second button goes ahead with it.
        answer(R.id.second);
        // No wait is needed because answer idles the main looper, so the card is already back at
        // its download text.
        assertTrue(texts(card("Moscow")).contains("Download the guide"));
        assertFalse(DBGuides.getGuide(App.getApp().getDatabase(), 1).isDownloaded());
        assertEquals(0, files(1));
        waitFor("the push token removed", () -> !server.getTokens("1").contains(token()));
    }

    @Test
    public void abortDuringADownloadStopsItAndLeavesTheGuideNotDownloaded() throws Exception {
        openGuides(1);
        // Holding LazyImage's lock stalls the download at its first cached image (a map pin).
        synchronized (LazyImage.class) {
            card("Moscow").findViewById(R.id.go_offline).performClick();
            // A "Downloading: " text proves the download started and now sits stalled on the lock.
            waitFor("the progress", () -> texts(card("Moscow")).stream().anyMatch(t -> t.startsWith("Downloading: ")));
            card("Moscow").findViewById(R.id.abort).performClick();
            answer(R.id.second);
            // The card resets while the download thread is still blocked inside the synchronized
            // block.
            assertTrue(texts(card("Moscow")).contains("Download the guide"));
        }
        // The files only go once the lock is released at the end of the block, so this wait comes
        // after it.
        waitFor("the downloaded files removed", () -> files(1) == 0);
        // the aborted run reports its end (-2) after removing the files
        waitForBackgroundWork();
        assertFalse(DBGuides.getGuide(App.getApp().getDatabase(), 1).isDownloaded());
        assertTrue(notifications().isEmpty());
        // An aborted download must leave no token on the server for this guide.
        assertFalse(server.getTokens("1").contains(token()));

        // a download still queued behind other work on the guide thread is taken off the queue
        CountDownLatch queued = new CountDownLatch(1);
        // A task on the guide scheduler blocks on the latch, so the download scheduled by the next
        // tap waits behind it and the abort reaches it before it starts.
        AppSchedulers.INSTANCE.guide().scheduleDirect(() -> {
            try {
                queued.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the thread's owner can still
                // see it.
                Thread.currentThread().interrupt();
            }
        });
        card("Moscow").findViewById(R.id.go_offline).performClick();
        card("Moscow").findViewById(R.id.abort).performClick();
        answer(R.id.second);
        // Releasing the latch lets the guide thread move on; the aborted download must then leave
        // no flag and no files.
        queued.countDown();
        waitForBackgroundWork();
        assertFalse(DBGuides.getGuide(App.getApp().getDatabase(), 1).isDownloaded());
        assertEquals(0, files(1));
    }

    @Test
    public void aFailedFetchLeavesTheGuideNotDownloaded() throws Exception {
        openGuides(1);
        try {
            // Deleting the guide file from the server copy makes the fetch fail. change() saved
            // its bytes first, so restore() creates the file again.
            Files.delete(change("guides/1/guide.json"));
            card("Moscow").findViewById(R.id.go_offline).performClick();
            // The download counts as ended only when the progress map is empty and the card is
            // back at its download text.
            waitFor("the download to end", () -> App.getApp().getDownloadProgress().isEmpty()
                    && texts(card("Moscow")).contains("Download the guide"));
            assertFalse(DBGuides.getGuide(App.getApp().getDatabase(), 1).isDownloaded());
            assertTrue(notifications().isEmpty());

            // Going online fails against the same missing file too: a toast appears, the list
            // screen stays, and no guide data is cached.
            card("Moscow").findViewById(R.id.go_online).performClick();
            waitFor("the failure message", () -> "No internet connection.".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(screen() instanceof GuidesFragment);
            assertFalse(DBGuidesData.cached(App.getApp().getDatabase(), 1));
        } finally {
            restore();
        }
    }

    @Test
    public void aNewerGuideOnTheServerShowsAsAnUpdateOnTheNextStartAndUpdatesBringItIn() throws Exception {
        openGuides(1);
        // Both guides are downloaded first, so each has a stored copy that the server's newer
        // version can replace.
        download("Moscow");
        download("Saint Petersburg");
        try {
            // Each guide gets a higher version, one renamed object and one padded image. 1200000
            // bytes is about 1.14 MiB and 3500000 (both paddings) about 3.34 MiB, in line with the
            // "1 mb" and "3 mb" texts below.
            change(1, 101, "Tretyakov, new wing", 1001, 1200000);
            change(2, 201, "Hermitage, new wing", 2001, 2300000);
            // The activity is torn down and the settings reopened from storage, so the next start
            // runs like a fresh launch.
            controller.pause().stop().destroy();
            App.getApp().setSettings(Settings.open(App.getApp()));
            start();
            GuidesFragment guides = waitForScreen(GuidesFragment.class);
            waitFor("the guide cards", () -> texts(guides.getView()).contains("Moscow"));
            // With updates pending, the list shows its mode selector.
            assertEquals(View.VISIBLE, guides.getView().findViewById(R.id.mode_selector).getVisibility());

            guides.getView().findViewById(R.id.radio_updates).performClick();
            assertTrue(texts(card("Moscow")).containsAll(List.of("Update this guide", "Update size: 1 mb",
                    "Update all the guides", "Update size: 3 mb")));
            // Updating one guide must bring in every changed part (object name, about title, card
            // scheme, frame clip path) while the other guide keeps its update flag.
            card("Moscow").findViewById(R.id.update_container).performClick();
            waitFor("Moscow updated", () -> texts(card("Moscow")).contains("Delete the guide"));
            assertEquals("Tretyakov, new wing", objectName(1, 101));
            GuideData moscow = DBGuidesData.getGuideData(App.getApp().getDatabase(), 1);
            assertEquals("Tretyakov, new wing", moscow.getString("en_US", "aboutapp_about_title"));
            assertEquals("Tretyakov, new wing", moscow.getScheme("o").getJSONObject(0).getString("element_name"));
            assertEquals("/frames/1001-w.png", moscow.getFrame(1001, Frame.Aspect.w).getClipPath());
            assertTrue(DBGuides.getGuide(App.getApp().getDatabase(), 2).hasUpdate());

            // Update all is tapped from the other card. The wait needs both an empty progress map
            // and Saint Petersburg's flag cleared, and Moscow must stay without one.
            card("Saint Petersburg").findViewById(R.id.update_all_container).performClick();
            waitFor("all updated", () -> App.getApp().getDownloadProgress().isEmpty()
                    && !DBGuides.getGuide(App.getApp().getDatabase(), 2).hasUpdate());
            assertEquals("Hermitage, new wing", objectName(2, 201));
            assertFalse(DBGuides.getGuide(App.getApp().getDatabase(), 1).hasUpdate());
        } finally {
            restore();
        }
    }

    @Test
    public void theOfflineScreenClearsTheCacheDownloadsAndDeletesTheCurrentGuide() throws Exception {
        openGuideOnline("Moscow");
        // A 1200000-byte file in the guide's object image directory makes the cache about 1.14
        // MiB, which the screen shows as 1 mb.
        File cached = new File(Settings.getGuideObjsDir(App.getApp(), App.getApp().getGuide()), "o101/image");
        // The o101 directory may not exist yet, and Files.write does not create parent
        // directories.
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[1200000]);
        View screen = openOfflineScreen();
        waitFor("the cache size", () -> texts(screen).contains("Clear the image cache(1 mb)"));
        assertTrue(texts(screen).containsAll(List.of("Moscow", "Guide", "Download the guide", "Size: 0 mb")));

        screen.findViewById(R.id.delete_cache).performClick();
        waitFor("the cache cleared", () -> texts(screen).contains("Clear the image cache(0 mb)"));
        assertFalse(cached.exists());

        screen.findViewById(R.id.download).performClick();
        // Checked without a wait, so the status must change on the tap itself.
        assertTrue(texts(screen).contains("Downloading..."));
        waitFor("the downloaded state", () -> texts(screen).contains("The guide is available offline"));
        assertTrue(texts(screen).contains("Delete"));
        assertTrue(DBGuides.getGuide(App.getApp().getDatabase(), 1).isDownloaded());
        assertTrue(files(1) > 0);
        // opening it online sent the token already; the download sends it again, and the removal must come after that
        waitForBackgroundWork();
        assertTrue(server.getTokens("1").contains(token()));

        screen.findViewById(R.id.delete).performClick();
        answer(R.id.second);
        waitFor("the guide deleted", () -> texts(screen).contains("Download the guide"));
        assertFalse(DBGuides.getGuide(App.getApp().getDatabase(), 1).isDownloaded());
        assertEquals(0, files(1));
        waitFor("the push token removed", () -> !server.getTokens("1").contains(token()));
    }

    @Test
    public void theOfflineScreenWarnsWhenFreeSpaceIsShorterThanTheGuide() throws Exception {
        try {
            // Appending 1200000 bytes to an image of the server copy raises the guide's size to
            // the "1 mb" checked below.
            Files.write(change("guides/1/images/1001.png"), new byte[1200000], StandardOpenOption.APPEND);
            openGuideOnline("Moscow");
            File maps = controller.get().getExternalFilesDir("installedMaps");
            // ShadowStatFs takes the block count, free blocks and available blocks, with 4096-byte
            // blocks. 1000 available blocks are about 4 MB, more than the guide needs.
            ShadowStatFs.registerStats(maps, 1000, 1000, 1000);
            View screen = openOfflineScreen();
            assertTrue(texts(screen).contains("Size: 1 mb"));
            assertFalse(ShadowToast.showedToast("Not enough free space on the device"));

            // 100 available blocks are 409600 bytes, less than the guide's size, so reopening the
            // screen must warn.
            ShadowStatFs.registerStats(maps, 1000, 100, 100);
            // The screen is left and reopened so it checks the space again with the new figures.
            controller.get().onBackPressed();
            waitForScreen(GuideEditionFragment.class);
            openOfflineScreen();
            assertTrue(ShadowToast.showedToast("Not enough free space on the device"));
        } finally {
            restore();
        }
    }

    private void download(String name) {
        card(name).findViewById(R.id.go_offline).performClick();
        // The card's delete text is the sign that the download has finished.
        waitFor(name + " downloaded", () -> texts(card(name)).contains("Delete the guide"));
    }

    private View openOfflineScreen() {
        // Opens the side menu with the current screen's menu button, then taps the offline entry.
        screen().getView().findViewById(R.id.btn_menu).performClick();
        controller.get().findViewById(R.id.menu_offline).performClick();
        return waitForScreen(OfflineFragment.class).getView();
    }

    /**
     * Taps a button of the latest dialog, then runs the main looper's pending tasks so the UI
     * reflects the answer before the caller asserts.
     */
    private static void answer(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** This install's push token, as the app sends it. */
    private static String token() {
        try {
            return InstanceID.getInstance(App.getApp()).getToken(App.getApp().getString(R.string.gcm_defaultSenderId), "GCM", null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<Notification> notifications() {
        // Every notification posted through the manager so far, read from its shadow.
        return shadowOf((NotificationManager) App.getApp().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The files kept for the guide's offline use (g<id>/data). */
    private static long files(int guideId) {
        Path dir = Settings.getGuideDataFilesDir(App.getApp(), DBGuides.getGuide(App.getApp().getDatabase(), guideId)).toPath();
        // A guide that was never downloaded may have no directory, which counts as zero files.
        if (!Files.exists(dir)) return 0;
        try (Stream<Path> paths = Files.walk(dir)) {
            // The walk goes into subdirectories, but only regular files are counted.
            return paths.filter(Files::isRegularFile).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String objectName(int guideId, int objectId) {
        // Reads the object's name from the guide data stored in the database, not from the server
        // copy.
        return DBGuidesData.getGuideData(App.getApp().getDatabase(), guideId).getObject(objectId).getDefaultName();
    }

    /** A file of the server's data copy that the test changes; restore() puts it back. */
    private Path change(String file) throws IOException {
        Path path = data.toPath().resolve(file);
        saved.putIfAbsent(path, Files.readAllBytes(path));
        return path;
    }

    /**
     * A newer version of the guide on the server: the object renamed, the image grown by pad
     * bytes, both modified at the new version; the about title and the object card's first
     * heading take the new name, and the image's frames their own clip paths.
     */
    private void change(int guideId, int objectId, String name, int imageId, int pad) throws Exception {
        Path json = change("guides/" + guideId + "/guide.json");
        JSONObject guide = new JSONObject(new String(Files.readAllBytes(json), StandardCharsets.UTF_8));
        // The version rises by 1000, and the changed records take that value as their modified
        // stamp.
        long version = guide.getLong("version") + 1000;
        guide.put("version", version);
        // Objects and images share one loop, so a record in either array whose id equals objectId
        // is renamed and its modified stamp raised.
        for (String kind : new String[]{"objects", "images"}) {
            JSONArray records = guide.getJSONArray(kind);
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                if (record.getInt("id") == objectId) record.put("modified", version).put("default_name", name);
                if (record.getInt("id") == imageId) record.put("modified", version);
            }
        }
        guide.getJSONObject("elements").getJSONObject("en_US").put("aboutapp_about_title", name);
        guide.getJSONObject("dynamicViews").getJSONObject("schemes").getJSONObject("entity.card")
                .getJSONArray("Object").getJSONObject(0).put("element_name", name);
        JSONArray frames = guide.getJSONArray("frames");
        for (int i = 0; i < frames.length(); i++) {
            JSONObject frame = frames.getJSONObject(i);
            // A frame of the changed image takes its defaultClipPath as its clip path; the update
            // test checks the stored frame for that path.
            if (frame.getInt("image_id") == imageId) frame.put("clipPath", frame.getString("defaultClipPath"));
        }
        Files.write(json, guide.toString().getBytes(StandardCharsets.UTF_8));
        // The image file is padded so the update has a size that the size texts can show.
        Files.write(change("guides/" + guideId + "/images/" + imageId + ".png"), new byte[pad], StandardOpenOption.APPEND);
    }

    private void restore() throws IOException {
        // Writes every saved original back, which also recreates a file a test deleted.
        for (Map.Entry<Path, byte[]> file : saved.entrySet()) Files.write(file.getKey(), file.getValue());
    }
}
