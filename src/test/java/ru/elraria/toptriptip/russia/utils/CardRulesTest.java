package ru.elraria.toptriptip.russia.utils;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.AppTest;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rule under the cards: a scheme row shows only what the card has (Validators). */
public class CardRulesTest extends AppTest {

    @Test
    public void aSchemeRowIsKeptOnlyWhenTheCardHasWhatItShows() throws Exception {
        openGuideOnline("Moscow");
        GuideData data = App.getApp().getGuideData();
        JSONArray place = data.getScheme("o");
        assertEquals(List.of("name", "status_info", "description", "object_section_contacts", "object_section_location",
                "object_section_summery_associated", "promo"), validRows(place, data.getObject(101)));
        // No links, no parent and no banner term.
        assertEquals(List.of("name", "description", "object_section_contacts", "object_section_location"),
                validRows(place, data.getObject(102)));
        // A parent with points.
        assertTrue(validRows(place, data.getObject(103)).contains("object_location_parent"));
        // Read by the place scheme, the route has points but no contacts: the heading whose rows
        // all lack their terms goes.
        assertEquals(List.of("name", "status_info", "description", "object_section_location", "object_section_summery_associated"),
                validRows(place, data.getRoute(171)));
        // An ended event shows its status; one to come with nothing linked does not.
        assertTrue(validRows(data.getScheme("e"), data.getEvent(151)).contains("status_info"));
        assertFalse(validRows(data.getScheme("e"), data.getEvent(153)).contains("status_info"));
    }

    /** The term or element name of each root row of the scheme that Validators keeps for obj. */
    private static List<String> validRows(JSONArray scheme, GuideObject obj) throws Exception {
        TreeShema tree = new TreeShema();
        for (int i = 0; i < scheme.length(); i++) tree.addObject(scheme.getJSONObject(i));
        Validators validators = new Validators(tree);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tree.getTree().size(); i++) {
            if (validators.isValidParent(i, obj, App.getApp().getGuideData(), App.getApp().getSettings())) {
                HashMap<String, String> row = tree.getParent(i);
                out.add(!row.get("term_name").equals("null") ? row.get("term_name")
                        : !row.get("element_name").equals("null") ? row.get("element_name") : row.get("view_type").substring(6));
            }
        }
        return out;
    }
}
