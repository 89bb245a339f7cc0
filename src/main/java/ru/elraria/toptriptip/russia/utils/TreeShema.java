/*
 * Groups flat server records, read in order, into a list of groups: a record whose p_id string
 * contains "null" opens a new group as its root, and every other record joins the most recently
 * opened group. Index 0 of a group is its root and later indexes are its children, which
 * getParent, getChilds and isChilds rely on. Each record is copied into a string map of six
 * fields. Children therefore must arrive after their root; a child before any root makes addChild
 * call tree.get(-1), which throws.
 */
package ru.elraria.toptriptip.russia.utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Выстраивает дерево из полученных данных сервера.
 */
public class TreeShema {

    public final static String TERM_NAME = "term_name";
    public final static String ORDER = "order";
    public final static String ELEMENT_NAME = "element_name";
    public final static String ID = "id";
    public final static String P_ID = "p_id";
    public final static String VIEW_TYPE = "view_type";
    public final static String VALID = "valid";

    private ArrayList<ArrayList<HashMap<String, String>>> tree = new ArrayList<>();

    public void addObject(JSONObject json) throws JSONException {
        // getString throws JSONException if p_id is absent, so every record needs that key.
        if (json.getString(P_ID).contains("null")) {
            addRoot(json);
        } else {
            addChild(json);

        }
    }

    private void addChild(JSONObject json) throws JSONException {
        // The parent id is never compared; the child joins the last root whatever its p_id says.
        int subRootId = tree.size() - 1; // потомок добавляется к последнему корню
        if (tree.get(subRootId) != null)
            add(subRootId, json);
    }

    private void addRoot(JSONObject json) throws JSONException {
        tree.add(new ArrayList<HashMap<String, String>>());
        int rootId = tree.size() - 1;
        add(rootId, json);
    }

    /**
     * Returns the live list, so changes made by the caller alter this tree.
     */
    public ArrayList<ArrayList<HashMap<String, String>>> getTree() {
        return tree;
    }

    public HashMap<String, String> getParent(int position) {
        return tree.get(position).get(0);
    }

    /**
     * Copies the group before removing index 0, so the stored group keeps its root.
     */
    public ArrayList<HashMap<String, String>> getChilds(int position) {
        ArrayList<HashMap<String, String>> child = new ArrayList<>();
        child.addAll(tree.get(position));
        child.remove(0);
        return child;
    }

    /**
     * True only when the group holds a root plus at least one child.
     */
    public boolean isChilds(int position) {
        return tree.get(position).size() > 1;
    }

    /**
     * Prints each root unindented and its children indented beneath it, in insertion order.
     */
    public void printTree() {
        for (int i = 0; i < tree.size(); i++) {
            HashMap<String, String> map = tree.get(i).get(0);
            print("", map);
            if (tree.get(i).size() > 1) {
                for (int j = 1; j < tree.get(i).size(); j++) {
                    map = tree.get(i).get(j);
                    print("         ", map);
                }
            }
        }
    }

    private void print(String indent, HashMap<String, String> map) {
        System.out.println(indent + " " + map.get(P_ID) + " " + map.get(ID) + " " + map.get
                (VIEW_TYPE) + " " + map.get(TERM_NAME) + " " + map.get(ELEMENT_NAME) + " " + map.get(ORDER));
    }

    /**
     * Appends a new map to group rootId and fills it; any missing field makes getString throw
     * after the empty map has already been added.
     */
    public void add(int rootId, JSONObject json) throws JSONException {
        tree.get(rootId).add(new HashMap<String, String>());
        int subRootId = tree.get(rootId).size() - 1;
        tree.get(rootId).get(subRootId).put(ID, json.getString(ID));

        tree.get(rootId).get(subRootId).put(P_ID, json.getString(P_ID));

        tree.get(rootId).get(subRootId).put(VIEW_TYPE, json.getString(VIEW_TYPE));

        tree.get(rootId).get(subRootId).put(TERM_NAME, json.getString(TERM_NAME));

        tree.get(rootId).get(subRootId).put(ELEMENT_NAME, json.getString(ELEMENT_NAME));

        tree.get(rootId).get(subRootId).put(ORDER, json.getString(ORDER));
    }
}
