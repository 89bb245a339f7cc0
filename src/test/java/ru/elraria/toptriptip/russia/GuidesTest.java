/*
 * Drives the guide list screen through the real app against the stub server. One test checks that
 * the language picked on the first start sets the locale and the list title, and that the language
 * button lets the user switch to Russian. The other checks each guide card's counts and that the
 * search box filters guides by name.
 */
package ru.elraria.toptriptip.russia;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import ru.elraria.toptriptip.russia.ui.fragments.GuidesFragment;
import ru.elraria.toptriptip.russia.ui.fragments.SelectLanguageFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GuidesTest extends AppTest {

    @Test
    public void pickingALanguageOpensTheGuidesInIt() {
        // Position 1 of the language list is English, which the locale check below confirms.
        GuidesFragment guides = openGuides(1);
        assertEquals("en_US", App.getApp().getSettings().getLocale());
        assertTrue(texts(guides.getView()).contains("Guides"));

        guides.getView().findViewById(R.id.lang).performClick();
        ListView list = waitForScreen(SelectLanguageFragment.class).getView().findViewById(R.id.list);
        // The stub data offers two languages, so the list has exactly two rows. Position 0 is
        // Russian.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor("the guides in Russian", () -> screen() instanceof GuidesFragment && screen().getView() != null
                && texts(screen().getView()).contains("Путеводители"));
        assertEquals("ru_RU", App.getApp().getSettings().getLocale());
    }

    @Test
    public void theListShowsEachGuideWithItsCountsAndSearchFindsByName() {
        GuidesFragment guides = openGuides(1);
        assertTrue(texts(card("Moscow")).containsAll(java.util.Arrays.asList("Objects - 4", "Routes - 1", "Events - 3")));
        // card throws AssertionError when no card has this name, so this call alone checks that
        // the second guide is shown.
        card("Saint Petersburg");

        View root = guides.getView();
        root.findViewById(R.id.search).performClick();
        EditText text = root.findViewById(R.id.search_text);
        ListView found = root.findViewById(R.id.search_list);
        // The counts are checked right after setText with no wait, so the filter must update the
        // adapter at once. The query "peters" in lower case matches "Saint Petersburg".
        text.setText("peters");
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Saint Petersburg", texts(found.getAdapter().getView(0, null, found)).get(0));
        text.setText("Kazan");
        assertEquals(0, found.getAdapter().getCount());
    }
}
