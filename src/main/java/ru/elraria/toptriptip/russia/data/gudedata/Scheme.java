/*
 * Plain holder of a guide id, a type string and a raw JSON array.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

import org.json.JSONArray;

public class Scheme {
    public int guideId;
    public String type;
    public JSONArray data;
}
