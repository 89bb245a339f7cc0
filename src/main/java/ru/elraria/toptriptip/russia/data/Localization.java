/*
 * Serializable bundle of UI strings with a timestamp; Settings.getString treats the outer key as a
 * locale and the inner key as a string key.
 */
package ru.elraria.toptriptip.russia.data;

import java.io.Serializable;
import java.util.HashMap;

import ru.elraria.toptriptip.russia.utils.SerializableUtils;

public class Localization implements Serializable {
    private static final long serialVersionUID = SerializableUtils.generateSerialVersionUID(Localization.class);

    private long timestamp;
    /**
     * The empty default is replaced by the constructor argument, so passing null leaves this null.
     */
    private HashMap<String, HashMap<String, String>> strings = new HashMap<>();

    public Localization(long timestamp, HashMap<String, HashMap<String, String>> strings) {
        this.timestamp = timestamp;
        this.strings = strings;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public HashMap<String, HashMap<String, String>> getStrings() {
        return strings;
    }
}
