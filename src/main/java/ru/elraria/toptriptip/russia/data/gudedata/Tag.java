/*
 * Describes a tag with its own id, a parent tag id, a name, modified and avd values, a position
 * within its parent, lists of type memberships and icons, and a string-to-string localizations
 * map. The shorter constructor sets guideId to 0, and setGuideId is the only mutator. The nested
 * Icon and Type classes are plain value holders read through getters.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Separate from GuideObject.Tag, which only links an object to a tag id; code inside GuideObject
 * that says Tag means the nested class, not this one.
 */
public class Tag {
    private int id;
    private int guideId;
    private int parentId;
    private String name;
    private long modified;
    private long avd;
    private int inParentOrder;
    private ArrayList<Type> types;
    private ArrayList<Icon> icons;
    private HashMap<String, String> localizations;

    public Tag(int id, int parentId, String name, long modified, long avd, int inParentOrder,
               ArrayList<Type> types, ArrayList<Icon> icons, HashMap<String, String> localizations) {
        // guideId is passed as 0 and can be set later with setGuideId.
        this(id, 0, parentId, name, modified, avd, inParentOrder, types, icons, localizations);
    }

    public Tag(int id, int guideId, int parentId, String name, long modified, long avd,
               int inParentOrder, ArrayList<Type> types, ArrayList<Icon> icons,
               HashMap<String, String> localizations) {
        this.id = id;
        this.guideId = guideId;
        this.parentId = parentId;
        this.name = name;
        this.modified = modified;
        this.avd = avd;
        this.inParentOrder = inParentOrder;
        this.types = types;
        this.icons = icons;
        this.localizations = localizations;
    }

    public int getId() {
        return id;
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    /**
     * parentId is stored as int and widened to long here, unlike getId, which returns int.
     */
    public long getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public long getModified() {
        return modified;
    }

    public long getAvd() {
        return avd;
    }

    public int getInParentOrder() {
        return inParentOrder;
    }

    public ArrayList<Type> getTypes() {
        return types;
    }

    public ArrayList<Icon> getIcons() {
        return icons;
    }

    public HashMap<String, String> getLocalizations() {
        return localizations;
    }

    /**
     * An icon entry: an icon type id, an icon id and a path string to the icon.
     */
    public static class Icon {
        private long iconTypeId;
        private long iconId;
        private String pathToIcon;

        public Icon(long iconTypeId, long iconId, String pathToIcon) {
            this.iconTypeId = iconTypeId;
            this.iconId = iconId;
            this.pathToIcon = pathToIcon;
        }

        public long getIconTypeId() {
            return iconTypeId;
        }

        public long getIconId() {
            return iconId;
        }

        public String getPathToIcon() {
            return pathToIcon;
        }
    }

    /**
     * Pairs a type id with an order value within that type.
     */
    public static class Type {
        private int typeId;
        private int inTypeOrder;

        public Type(int typeId, int inTypeOrder) {
            this.typeId = typeId;
            this.inTypeOrder = inTypeOrder;
        }

        public int getTypeId() {
            return typeId;
        }

        public int getInTypeOrder() {
            return inTypeOrder;
        }
    }
}
