/*
 * Turns an existing GuideObject into an event by copying every field through the superclass
 * constructor and adding start and stop timestamps.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

public class Event extends GuideObject {
    private long startTimestamp;
    private long stopTimestamp;

    /**
     * Super arguments are positional, so their order must match GuideObject's constructor, and a
     * field added there needs its getter passed here too.
     */
    public Event(GuideObject obj, long startTimestamp, long stopTimestamp) {
        super(obj.getId(), obj.getDefaultName(), obj.getParent(), obj.getParentObject(),
                obj.getParentEvent(), obj.getParentRoute(), obj.getAdv(), obj.getModified(),
                obj.getEnabled(), obj.getTags(), obj.getAssociatedObjects(),
                obj.getAssociatedEvents(), obj.getAssociatedRoutes(), obj.getPoints(),
                obj.getImages(), obj.getCommonImages(), obj.getBanners(), obj.getAudio(),
                obj.getContent(), obj.getLikes(), obj.getIsLiked(), obj.getIsVisited());
        this.startTimestamp = startTimestamp;
        this.stopTimestamp = stopTimestamp;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getStopTimestamp() {
        return stopTimestamp;
    }

    /**
     * The code "e" is the same type key GuideData passes for liked events and that getObjTags uses
     * to filter link rows.
     */
    @Override
    public String getType() {
        return "e";
    }

    /**
     * Returns the Russian word for "event" as the display title.
     */
    @Override
    public String getTypeTitle() {
        return "Событие";
    }
}
