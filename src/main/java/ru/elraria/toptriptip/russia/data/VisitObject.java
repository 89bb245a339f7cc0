/*
 * Serializable entry of a want-to-visit list holding an int type code and the values poi, o, like
 * and v. getType turns the code into a one-letter tag and toString joins the tag with poi and o.
 */
package ru.elraria.toptriptip.russia.data;

import java.io.Serializable;

public class VisitObject implements Serializable {
    private int type;
    private int poi;
    private int o;
    private int like;
    private int v;

    public static final int TYPE_OBJECT = 1;
    public static final int TYPE_EVENT = 2;
    public static final int TYPE_ROUTE = 7;

    /**
     * like is not set here and stays 0.
     */
    public VisitObject(int type, int poi, int o, int v) {
        this.type = type;
        this.poi = poi;
        this.o = o;
        this.v = v;
    }

    /**
     * Leaves every field 0, so getType returns "r" until setType is called.
     */
    public VisitObject() {

    }

    public int getPoi() {
        return poi;
    }

    public void setPoi(int poi) {
        this.poi = poi;
    }

    public String getType() {
        // 1 gives "o", 2 gives "e" and any other code, TYPE_ROUTE (7) or 0 alike, gives "r".
        return type == TYPE_OBJECT ? "o" : type == TYPE_EVENT ? "e" : "r";
    }
    public int getTypeInt() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getO() {
        return o;
    }

    public void setO(int o) {
        this.o = o;
    }

    @Override
    public String toString() {
        // Type 2, poi 10 and o 3 give "e 10 3".
        return getType() + " " + getPoi() + " " + getO();
    }

    public int getV() {
        return v;
    }

    public void setV(int v) {
        this.v = v;
    }
}
