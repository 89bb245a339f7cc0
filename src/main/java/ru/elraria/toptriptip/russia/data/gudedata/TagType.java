/*
 * Value holder for one tag kind: id, type and desc are fixed by the constructor, while guideId is
 * filled in afterwards through setGuideId.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

/**
 * A kind of tag, such as "Sections" or "Filters", of one guide.
 */
public class TagType {
    private int id;
    private String type;
    private String desc;
    /**
     * Stays 0 until setGuideId is called, since the constructor does not set it.
     */
    private int guideId;

    public TagType(int id, String type, String desc) {
        this.id = id;
        this.type = type;
        this.desc = desc;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }
}
