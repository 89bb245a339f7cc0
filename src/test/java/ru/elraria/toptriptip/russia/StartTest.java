/*
 * Covers the app's start. The first screen is the splash with the menu disabled and no
 * missing-resource errors logged. A first start registers the push token and stores strings,
 * languages and guides. A first start whose strings fail shows an error dialog and retries. A
 * second start with the server down opens from what was stored.
 */
package ru.elraria.toptriptip.russia;

import android.content.res.Resources;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;

import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.database.DBGuides;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.fragments.GuidesFragment;
import ru.elraria.toptriptip.russia.ui.fragments.SelectLanguageFragment;
import ru.elraria.toptriptip.russia.ui.fragments.SplashScreen;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheSplashWithTheMenuDisabled() {
        MainActivity activity = start();
        assertTrue(screen() instanceof SplashScreen);
        assertFalse(activity.getMenu().isEnabled());
        // Any Resources.NotFoundException logged during the start fails the test, whether it was
        // thrown or only named in the log message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.throwable instanceof Resources.NotFoundException || item.msg.contains("NotFoundException"));
        }
    }

    @Test
    public void firstStartRegistersThePushTokenAndStoresStringsAndGuides() {
        start();
        waitForScreen(SelectLanguageFragment.class);
        // The language screen can appear before the token is sent, so the test waits separately
        // until the stub server has recorded a token.
        waitFor("the push token", () -> !server.getTokens("*").isEmpty());
        Settings settings = App.getApp().getSettings();
        assertEquals("Путеводители", settings.getString("guides"));
        assertEquals(2, settings.getLanguages().size());
        assertEquals(2, DBGuides.getGuides(App.getApp().getDatabase()).size());
    }

    @Test
    public void aFirstStartWhoseStringsFailSaysSoAndTriesAgain() throws Exception {
        // Deleting i18n.json from the server's data copy makes the strings request fail. That copy
        // is shared by every test, so the finally block puts the file back.
        Path i18n = data.toPath().resolve("i18n.json");
        byte[] strings = Files.readAllBytes(i18n);
        Files.delete(i18n);
        try {
            start();
            waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(App.getApp().getString(R.string.dialog_title)));
            assertTrue(screen() instanceof SplashScreen);
        } finally {
            Files.write(i18n, strings);
        }
        // Once the file is back, reaching the language screen shows that the app tried the request
        // again by itself.
        waitForScreen(SelectLanguageFragment.class);
    }

    @Test
    public void aSecondStartWithTheServerStoppedOpensFromWhatWasStored() throws Exception {
        openGuides(1);
        // The first activity is torn down before the server stops, so only the data stored so far
        // is left for the second start.
        controller.pause().stop().destroy();
        int port = server.getPort();
        server.stop();
        try {
            // Settings are reopened from the file, as a new launch would read them. The stored
            // locale then takes the app straight to the guides.
            App.getApp().setSettings(Settings.open(App.getApp()));
            start();
            GuidesFragment guides = waitForScreen(GuidesFragment.class);
            waitFor("the guide cards", () -> texts(guides.getView()).contains("Moscow"));
            assertTrue(texts(guides.getView()).contains("Guides"));
        } finally {
            // The server restarts on the same port because api.base still holds the old base URL.
            // startServer sets it only while server is null, so it is not set again.
            server = StubServer.start(port, data);
        }
    }
}
