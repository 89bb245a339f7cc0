/*
 * Public-field holder pairing a Tag, a GuideObject and an isObj flag, stored exactly as passed
 * with no checks.
 */
package ru.elraria.toptriptip.russia.data;

import ru.elraria.toptriptip.russia.data.gudedata.GuideObject;
import ru.elraria.toptriptip.russia.data.gudedata.Tag;

public class WrappedListElement {
    public GuideObject obj;
    public Tag tag;
    public boolean isObj;

    public WrappedListElement(Tag tag, GuideObject obj, boolean isObj) {
        this.obj = obj;
        this.tag = tag;
        this.isObj = isObj;
    }
}
