/*
 * A Robolectric test that opens the Moscow guide online and checks three things: its home shows
 * both sections, its data is cached in the database, and the guide is still not marked as
 * downloaded.
 */
package ru.elraria.toptriptip.russia.ui;

import org.junit.Test;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppTest;
import ru.elraria.toptriptip.russia.database.DBGuides;
import ru.elraria.toptriptip.russia.database.DBGuidesData;
import ru.elraria.toptriptip.russia.ui.fragments.GuideEditionFragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GuideOnlineTest extends AppTest {

    @Test
    public void goOnlineStoresTheGuideAndOpensItsHome() {
        GuideEditionFragment home = openGuideOnline("Moscow");
        waitFor("the sections", () -> texts(home.getView()).contains("Museums"));
        assertTrue(texts(home.getView()).contains("Parks and walks"));
        assertTrue(DBGuidesData.cached(App.getApp().getDatabase(), 1));
        assertFalse(DBGuides.getGuide(App.getApp().getDatabase(), 1).isDownloaded());
    }
}
