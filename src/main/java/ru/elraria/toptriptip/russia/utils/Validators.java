/*
 * Decides whether a section of a detail tree applies to a given guide object. Each tree row is a
 * list of attribute maps. Element 0 is the parent, judged by its view_type: either status info, or
 * a term or element text that must be non-empty. Later elements are children judged in order by
 * validChilds. Each child's result is written back into its map under "valid", so the maps taken
 * from the TreeShema change in place.
 */
package ru.elraria.toptriptip.russia.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import ru.elraria.toptriptip.russia.data.Settings;
import ru.elraria.toptriptip.russia.data.gudedata.Event;
import ru.elraria.toptriptip.russia.data.gudedata.GuideData;
import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;

public class Validators {
    /**
     * Rows are indexed by parentNum, and each row must hold at least one map. Every map needs a
     * "view_type" key, because a switch on a null string throws.
     */
    private ArrayList<ArrayList<HashMap<String, String>>> tree;

    public Validators(TreeShema treeShema) {
        this.tree = treeShema.getTree();
    }

    public boolean isValidParent(int parentNum, GuideObject obj, GuideData guideData, Settings settings) {
        // && short-circuits, so children are checked and their "valid" flags written only when the
        // parent row passes.
        return isValidParent(tree.get(parentNum).get(0), settings, guideData, obj) && validChilds(parentNum,obj,guideData,settings);
    }

    private boolean isValidParent(HashMap<String, String> elem, Settings settings, GuideData guideData, GuideObject obj) {
        switch (elem.get("view_type")) {
            case "dview.status_info":
                return isValidStatusInfo(obj, guideData, settings);
            default:
                return validTextElementOrTerm(elem, settings, guideData, obj);
        }
    }

    /**
     * When both term_name and element_name are set, the element string overrides the term text. A
     * key holding the literal "null" counts as absent. A text of "null" or "" fails.
     */
    private boolean validTextElementOrTerm(HashMap<String, String> elem, Settings settings, GuideData guideData, GuideObject obj) {
        String text = null;
        if (!elem.get("term_name").equals("null")) {
            text = Utils.getLocalized(settings.getLocale(), elem.get("term_name"), obj.getContent(), null);
        }
        if (!elem.get("element_name").equals("null")) {
            text = guideData.getString(settings.getLocale(), elem.get("element_name"));
        }
        return text != null && text.length() != 0 && !text.equals("null");
    }

    private boolean validChilds(int parentNum, GuideObject obj, GuideData guideData, Settings settings) {
        // A row that holds only the parent is valid on its own. Otherwise the result is whether
        // any child passed. Example: for children [map, audio.list] and an object with audio but
        // no points, map is false, audio is true, and the result is true.
        boolean currentParentChain = tree.get(parentNum).size() == 1;
        boolean valid;
        GuideObject parentObj = Utils.getParentObj(obj, guideData);
        // после первого валидного дочернего элемента все последующие тоже считаются валидными
        for (int i = 1; i < tree.get(parentNum).size(); i++) {
            HashMap<String, String> elem = tree.get(parentNum).get(i);
            switch (elem.get("view_type")) {
                case "dview.associated":{
                    if(currentParentChain) valid = true;
                    else
                        valid = (obj.getAssociatedEvents().size() + obj.getAssociatedObjects().size() +
                                obj.getAssociatedRoutes().size()) > 0;
                    currentParentChain = valid;
                }break;
                case "dview.event_date": {
                    if(currentParentChain) valid = true;
                    else valid = obj.getType().equals("e");
                    currentParentChain = valid;
                }break;
                case "dview.audio.list":{
                    if(currentParentChain) valid = true;
                    else valid = obj.getFilteredAudios(guideData, settings.getLocale()).size() > 0;
                    currentParentChain = valid;
                }break;
                case "dview.map": {
                    if(currentParentChain) valid = true;
                    else valid = obj.getPoints() != null && obj.getPoints().size() > 0;
                    currentParentChain = valid;
                }break;
                case "dview.parent": {
                    if(currentParentChain) valid = true;
                    else valid = (parentObj != null) && (parentObj.getPoints() != null) && parentObj.getPoints().size() > 0;
                    currentParentChain = valid;
                }break;
                default: {
                    if (currentParentChain) valid = true;
                    else {
                        valid = validTextElementOrTerm(elem, settings, guideData, obj);
                        currentParentChain = valid;
                    }
                }break;
            }
            // The flag is stored as the text "true" or "false".
            elem.put("valid", String.valueOf(valid));
        }
        return currentParentChain;
    }

    public boolean isValidStatusInfo(GuideObject obj, GuideData guideData, Settings settings) {
        // True for an event whose stop time plus the zone's raw offset is already in the past, or
        // for any object with localized audio or any associated route, object or event. The raw
        // offset ignores daylight saving time. The cast relies on type "e" objects being Event
        // instances.
        return (obj.getType().equals("e") &&
                (((Event) obj).getStopTimestamp() + TimeZone.getDefault().getRawOffset() < System
                        .currentTimeMillis()))
                || obj.getFilteredAudios(guideData, settings.getLocale()).size() > 0
                || obj.getAssociatedRoutes().size() > 0 || obj.getAssociatedObjects().size() > 0
                || obj.getAssociatedEvents().size() > 0;
    }
}
