/*
 * Serializable holder for a named list of VisitObject entries with a token, app_id, an optional
 * serverId and list_o. The constructors differ in which fields they fill. Each constructor with
 * arguments sets list_o to 0, while the no-argument one leaves list_o, list_values and serverId
 * null. serverId is a nullable Integer, so callers must allow for it being unset.
 */
package ru.elraria.toptriptip.russia.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class WantVisitData implements Serializable {
    private String token;
    private int app_id;
    private ArrayList<VisitObject> list_values;
    private String name;
    private Integer list_o;
    private Integer serverId;

    private long timestamp;

    public WantVisitData() {
    }

    /**
     * list_values and serverId stay null here, so toString throws until setList_values is called.
     */
    public WantVisitData(String token, int app_id, String name) {
        this.token = token;
        this.app_id = app_id;
        this.name = name;
        this.list_o = 0;

    }

    /**
     * app_id is left at 0 by this constructor.
     */
    public WantVisitData(String token, ArrayList<VisitObject> list_values, int serverId, String name) {
        this.token = token;
        this.list_values = list_values;
        this.serverId = serverId;
        this.name = name;
        this.list_o = 0;
    }

    public WantVisitData(String token, ArrayList<VisitObject> list_values, int serverId, String name, int app_id) {
        this.token = token;
        this.list_values = list_values;
        this.serverId = serverId;
        this.name = name;
        this.list_o = 0;
        this.app_id = app_id;

    }

    @Override
    public String toString() {
        // Needs list_values non-null; it prints the count of entries, not their contents.
        return getName() + " " + getToken() + " " + getApp_id() + " " + getList_values().size();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getApp_id() {
        return app_id;
    }

    public void setApp_id(int app_id) {
        this.app_id = app_id;
    }

    public ArrayList<VisitObject> getList_values() {
        return list_values;
    }

    public void setList_values(ArrayList<VisitObject> list_values) {
        this.list_values = list_values;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getServerId() {
        return serverId;
    }

    public void setServerId(Integer serverId) {
        // Writes the value to the error log under tag "LO" before and after the assignment.
        Log.e("LO", serverId + "");

        this.serverId = serverId;
        Log.e("LO", this.serverId + "");

    }
}
