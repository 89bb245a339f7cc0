/*
 * A GuideObject with an added length; it is built by copying every constructor field from an
 * existing GuideObject and reports type "r" with its own title.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

public class Route extends GuideObject {
    private long length;

    public Route(GuideObject parent, long length) {
        // Uses the constructor without guideId, so guideId becomes 0 rather than the source's
        // value, and order is not copied. The lists and content map are the source's own
        // instances, so a change made through either object shows in both.
        super(parent.getId(), parent.getDefaultName(), parent.getParent(), parent.getParentObject(),
                parent.getParentEvent(), parent.getParentRoute(), parent.getAdv(), parent.getModified(),
                parent.getEnabled(), parent.getTags(), parent.getAssociatedObjects(),
                parent.getAssociatedEvents(), parent.getAssociatedRoutes(), parent.getPoints(),
                parent.getImages(), parent.getCommonImages(), parent.getBanners(), parent.getAudio(),
                parent.getContent(), parent.getLikes(), parent.getIsLiked(), parent.getIsVisited());
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    @Override
    public String getType() {
        return "r";
    }

    @Override
    public String getTypeTitle() {
        return "Маршрут";
    }
}
