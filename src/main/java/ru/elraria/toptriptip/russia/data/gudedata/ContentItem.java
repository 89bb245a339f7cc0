/*
 * Holds one name/value pair with a termOrder number. Audio and Banner keep lists of these in their
 * content maps, and the class is Serializable so instances can pass through Java serialization.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

import java.io.Serializable;

import ru.elraria.toptriptip.russia.utils.SerializableUtils;

public class ContentItem implements Serializable {
    private static final long serialVersionUID = SerializableUtils.generateSerialVersionUID(ContentItem.class);

    private String name;
    private String value;
    private long termOrder;

    public ContentItem(String name, String value, long termOrder) {
        this.name = name;
        this.value = value;
        this.termOrder = termOrder;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public long getTermOrder() {
        return termOrder;
    }
}
