package ru.elraria.toptriptip.russia;

import android.content.res.Resources;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.fragments.SplashScreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheSplashWithTheMenuDisabled() {
        MainActivity activity = start();
        assertTrue(screen() instanceof SplashScreen);
        assertFalse(activity.getMenu().isEnabled());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.throwable instanceof Resources.NotFoundException || item.msg.contains("NotFoundException"));
        }
    }
}
