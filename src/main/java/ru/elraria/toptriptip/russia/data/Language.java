/*
 * Serializable record of one selectable language: id, display name, an ISO locale code, a sort
 * order and a map of localized names.
 */
package ru.elraria.toptriptip.russia.data;

import java.io.Serializable;
import java.util.HashMap;

import ru.elraria.toptriptip.russia.utils.SerializableUtils;

public class Language implements Serializable {
    /**
     * Generated by SerializableUtils from the class; a different value would stop Java
     * serialization from reading objects stored earlier.
     */
    private static final long serialVersionUID = SerializableUtils.generateSerialVersionUID(Language.class);

    private int id;
    private String name;
    private String locale;
    private int order;
    private HashMap<String, String> localizations; // localize locale names

    /**
     *
     * @param id
     * @param name
     * @param locale - ISO standard
     * @param order
     * @param localizations
     */
    public Language(int id, String name, String locale, int order, HashMap<String, String> localizations) {
        this.id = id;
        this.name = name;
        this.locale = locale;
        this.order = order;
        // The map is kept by reference, not copied.
        this.localizations = localizations;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     *
     * @return locale - ISO standard
     */
    public String getLocale() {
        return locale;
    }

    public int getOrder() {
        return order;
    }

    public HashMap<String, String> getLocalizations() {
        return localizations;
    }
}
