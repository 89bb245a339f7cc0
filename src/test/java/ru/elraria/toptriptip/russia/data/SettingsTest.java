/*
 * Checks that Settings keep their state in settings.dat across opens. The first-launch flag and
 * the locale come back after a commit. A file that does not hold a serialized object yields fresh
 * defaults.
 */
package ru.elraria.toptriptip.russia.data;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTest {

    @Test
    public void firstLaunchFlagAndLocaleSurviveARestart() {
        App app = App.getApp();
        // App's first start cleared the flag and committed it.
        assertFalse(Settings.open(app).isFirstLaunch());
        app.getSettings().setLocale("en_US");
        app.getSettings().commit(app);

        Settings restored = Settings.open(app);
        assertEquals("en_US", restored.getLocale());
        assertFalse(restored.isFirstLaunch());
    }

    @Test
    public void anUnreadableFileGivesFreshSettings() throws Exception {
        App app = App.getApp();
        // These bytes are not a Java serialization stream, so reading fails and a new instance
        // from the no-argument constructor is returned: first launch again, no locale.
        try (FileOutputStream out = new FileOutputStream(new File(Settings.getFilesDir(app, ""), "settings.dat"))) {
            out.write("not a settings file".getBytes());
        }
        Settings restored = Settings.open(app);
        assertTrue(restored.isFirstLaunch());
        assertNull(restored.getLocale());
    }
}
