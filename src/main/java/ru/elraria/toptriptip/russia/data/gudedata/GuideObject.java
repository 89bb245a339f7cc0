/*
 * Holds one guide entry (parent links, lists of associated object, event and route ids, map
 * points, media id lists, a string-keyed map of content item lists, and like and visit values) and
 * lets it pass between Android components as a Parcelable. Instances come either from the
 * field-by-field constructors or from CREATOR, which rebuilds one by reading a Parcel in exactly
 * the order writeToParcel wrote it. The nested Tag and Point types parcel themselves the same way
 * and are read back inside readList. Two transient values, a display order and a per-locale audio
 * cache, live only in memory and are never parceled.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class GuideObject implements Parcelable {
    private int id;
    private int guideId;
    private String defaultName;
    private int parent;
    private int parentObject;
    private int parentEvent;
    private int parentRoute;
    private long adv;
    private long modified;
    private int enabled;
    /**
     * Inside this file Tag means the nested GuideObject.Tag (tag id plus order), which shadows the
     * package-level Tag class of the same name.
     */
    private ArrayList<Tag> tags;
    private ArrayList<Integer> associatedObjects;
    private ArrayList<Integer> associatedEvents;
    private ArrayList<Integer> associatedRoutes;
    private ArrayList<Point> points;
    private ArrayList<Integer> images;
    private ArrayList<Integer> commonImages;
    private ArrayList<Integer> banners;
    private ArrayList<Integer> audio;
    /**
     * writeToParcel serializes this map as a whole, so the map, its lists and every ContentItem in
     * them must be Serializable at run time.
     */
    private HashMap<String, ArrayList<ContentItem>> content;
    private int likes;
    private int isLiked;
    private int isVisited;
    /**
     * Neither this field nor filterredAudios is written to the Parcel, so a copy rebuilt by
     * CREATOR starts with order 0 and a null cache that getFilteredAudios fills again.
     */
    private transient int order;
    private transient ArrayList<Integer> filterredAudios;

    public GuideObject(int id, String defaultName, int parent, int parentObject, int parentEvent,
                       int parentRoute, long adv, long modified, int enabled, ArrayList<Tag> tags,
                       ArrayList<Integer> associatedObjects, ArrayList<Integer> associatedEvents,
                       ArrayList<Integer> associatedRoutes, ArrayList<Point> points,
                       ArrayList<Integer> images, ArrayList<Integer> commonImages,
                       ArrayList<Integer> banners, ArrayList<Integer> audio,
                       HashMap<String, ArrayList<ContentItem>> content, int likes, int isLiked,
                       int isVisited) {
        // guideId is passed as 0 here and can be assigned later with setGuideId.
        this(id, 0, defaultName, parent, parentObject, parentEvent, parentRoute, adv, modified,
                enabled, tags, associatedObjects, associatedEvents, associatedRoutes, points, images,
                commonImages, banners, audio, content, likes, isLiked, isVisited);
    }

    public GuideObject(int id, int guideId, String defaultName, int parent, int parentObject,
                       int parentEvent, int parentRoute, long adv, long modified, int enabled,
                       ArrayList<Tag> tags, ArrayList<Integer> associatedObjects,
                       ArrayList<Integer> associatedEvents, ArrayList<Integer> associatedRoutes,
                       ArrayList<Point> points, ArrayList<Integer> images,
                       ArrayList<Integer> commonImages, ArrayList<Integer> banners,
                       ArrayList<Integer> audio, HashMap<String, ArrayList<ContentItem>> content,
                       int likes, int isLiked, int isVisited) {
        // Every list and the content map are stored by reference, and the getters hand back those
        // same references, so a change made through a getter changes this object.
        this.id = id;
        this.guideId = guideId;
        this.defaultName = defaultName;
        this.parent = parent;
        this.parentObject = parentObject;
        this.parentEvent = parentEvent;
        this.parentRoute = parentRoute;
        this.adv = adv;
        this.modified = modified;
        this.enabled = enabled;
        this.tags = tags;
        this.associatedObjects = associatedObjects;
        this.associatedEvents = associatedEvents;
        this.associatedRoutes = associatedRoutes;
        this.points = points;
        this.images = images;
        this.commonImages = commonImages;
        this.banners = banners;
        this.audio = audio;
        this.content = content;
        this.likes = likes;
        this.isLiked = isLiked;
        this.isVisited = isVisited;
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

    public String getDefaultName() {
        return defaultName;
    }

    public int getParent() {
        return parent;
    }

    public int getParentObject() {
        return parentObject;
    }

    public int getParentEvent() {
        return parentEvent;
    }

    public int getParentRoute() {
        return parentRoute;
    }

    public long getAdv() {
        return adv;
    }

    public long getModified() {
        return modified;
    }

    public int getEnabled() {
        return enabled;
    }

    public HashMap<String, ArrayList<ContentItem>> getContent() {
        return content;
    }

    public ArrayList<Integer> getAssociatedObjects() {
        return associatedObjects;
    }

    public ArrayList<Integer> getAssociatedEvents() {
        return associatedEvents;
    }

    public ArrayList<Integer> getAssociatedRoutes() {
        return associatedRoutes;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public ArrayList<Point> getPoints() {
        return points;
    }

    public ArrayList<Integer> getImages() {
        return images;
    }

    public ArrayList<Integer> getCommonImages() {
        return commonImages;
    }

    public ArrayList<Integer> getBanners() {
        return banners;
    }

    public ArrayList<Integer> getAudio() {
        return audio;
    }

    /**
     * Builds, on the first call only, the subset of audio ids whose record from guideData.getAudio
     * has a locale equal to the given string, keeping their original order. The result is cached
     * in filterredAudios, so later calls return that same list without consulting guideData or
     * locale again: a first call with "en" and then a call with "ru" both return the "en" subset.
     */
    public ArrayList<Integer> getFilteredAudios(GuideData guideData, String locale) {
        if (filterredAudios == null) {
            filterredAudios = new ArrayList<>();
            // The expression after the colon is the audio field; the loop variable with the same
            // name shadows it only inside the loop body.
            for (Integer audio : audio) {
                // A match needs exact, case-sensitive String.equals, so "en" and "EN" count as
                // different locales.
                if (guideData.getAudio(audio).getLocale().equals(locale))
                    filterredAudios.add(audio);
            }
        }
        return filterredAudios;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(int isLiked) {
        this.isLiked = isLiked;
    }

    public int getIsVisited() {
        return isVisited;
    }

    public void setIsVisited(int isVisited) {
        this.isVisited = isVisited;
    }

    /**
     * Set by callers and never read inside this class; it is transient and not parceled.
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    /**
     * Links this object to a tag by id together with an order value; its two ints are parceled in
     * the order tagId, objOrder.
     */
    public static class Tag implements Parcelable {
        private int tagId;
        private int objOrder;

        public Tag(int tagId, int objOrder) {
            this.tagId = tagId;
            this.objOrder = objOrder;
        }

        public int getTagId() {
            return tagId;
        }

        /**
         * Stored as int and widened to long on return.
         */
        public long getObjOrder() {
            return objOrder;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(tagId);
            dest.writeInt(objOrder);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Reads in the same order writeToParcel writes; swapping the two reads would silently
         * exchange tagId and objOrder, since both are ints.
         */
        protected Tag(Parcel in) {
            tagId = in.readInt();
            objOrder = in.readInt();
        }

        public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
            @Override
            public Tag createFromParcel(Parcel in) {
                return new Tag(in);
            }

            @Override
            public Tag[] newArray(int size) {
                return new Tag[size];
            }
        };
    }

    /**
     * A map coordinate with its own id and order plus an optional Bitmap icon, parceled with the
     * icon last.
     */
    public static class Point implements Parcelable {
        private double lat;
        private double lon;
        private long id;
        private long order;
        private Bitmap icon;

        public Point(double lat, double lon, long id, long order) {
            this.lat = lat;
            this.lon = lon;
            this.id = id;
            this.order = order;
        }

        public Point(double lat, double lon, long id, long order, Bitmap icon) {
            this.lat = lat;
            this.lon = lon;
            this.id = id;
            this.order = order;
            this.icon = icon;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public long getId() {
            return id;
        }

        public long getOrder() {
            return order;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Point) {
                Point other = (Point) obj;
                if (Math.abs(other.lat - lat) < 0.0000001 && Math.abs(other.lon - lon) < 0.0000001)
                    return true;
            }
            return false;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public void setIcon(Bitmap icon) {
            this.icon = icon;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(lat);
            dest.writeDouble(lon);
            dest.writeLong(id);
            dest.writeLong(order);
            // writeParcelable writes a null marker when icon is null, so points without an icon
            // come back with a null icon.
            dest.writeParcelable(icon, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        protected Point(Parcel in) {
            lat = in.readDouble();
            lon = in.readDouble();
            id = in.readLong();
            order = in.readLong();
            // Bitmap's class loader lets readParcelable find Bitmap's CREATOR; this read sequence
            // mirrors writeToParcel field for field.
            icon = in.readParcelable(Bitmap.class.getClassLoader());
        }

        public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>() {
            @Override
            public Point createFromParcel(Parcel in) {
                return new Point(in);
            }

            @Override
            public Point[] newArray(int size) {
                return new Point[size];
            }
        };
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(guideId);
        dest.writeString(defaultName);
        dest.writeInt(parent);
        dest.writeInt(parentObject);
        dest.writeInt(parentEvent);
        dest.writeInt(parentRoute);
        dest.writeLong(adv);
        dest.writeLong(modified);
        dest.writeInt(enabled);
        // writeList writes each element together with its type, so tags and points go through
        // their own writeToParcel and the Integer lists are written as boxed values.
        dest.writeList(tags);
        dest.writeList(associatedObjects);
        dest.writeList(associatedEvents);
        dest.writeList(associatedRoutes);
        dest.writeList(points);
        dest.writeList(images);
        dest.writeList(commonImages);
        dest.writeList(banners);
        dest.writeList(audio);
        dest.writeSerializable(content);
        dest.writeInt(likes);
        dest.writeInt(isLiked);
        dest.writeInt(isVisited);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * One-letter type code for a plain object; Route returns "r" instead.
     */
    public String getType() {
        return "o";
    }

    /**
     * Returns a fixed Russian title for this type; Route overrides it.
     */
    public String getTypeTitle() {
        return "Объект";
    }

    /**
     * Each list is created empty before readList because readList appends into the list it is
     * given rather than returning a new one.
     */
    protected GuideObject(Parcel in) {
        id = in.readInt();
        guideId = in.readInt();
        defaultName = in.readString();
        parent = in.readInt();
        parentObject = in.readInt();
        parentEvent = in.readInt();
        parentRoute = in.readInt();
        adv = in.readLong();
        modified = in.readLong();
        enabled = in.readInt();
        tags = new ArrayList<>();
        in.readList(tags, Tag.class.getClassLoader());
        associatedObjects = new ArrayList<>();
        in.readList(associatedObjects, Integer.class.getClassLoader());
        associatedEvents = new ArrayList<>();
        in.readList(associatedEvents, Integer.class.getClassLoader());
        associatedRoutes = new ArrayList<>();
        in.readList(associatedRoutes, Integer.class.getClassLoader());
        points = new ArrayList<>();
        in.readList(points, Point.class.getClassLoader());
        images = new ArrayList<>();
        in.readList(images, Integer.class.getClassLoader());
        commonImages = new ArrayList<>();
        in.readList(commonImages, Integer.class.getClassLoader());
        banners = new ArrayList<>();
        in.readList(banners, Integer.class.getClassLoader());
        audio = new ArrayList<>();
        in.readList(audio, Integer.class.getClassLoader());
        // The cast is unchecked; the map's generic types are not verified when it is read back.
        content = (HashMap<String, ArrayList<ContentItem>>) in.readSerializable();
        likes = in.readInt();
        isLiked = in.readInt();
        isVisited = in.readInt();
    }

    /**
     * Android calls createFromParcel to rebuild an instance, and newArray to allocate arrays of
     * them, when a GuideObject is read from a Parcel.
     */
    public static final Parcelable.Creator<GuideObject> CREATOR = new Parcelable.Creator<GuideObject>() {
        @Override
        public GuideObject createFromParcel(Parcel in) {
            return new GuideObject(in);
        }

        @Override
        public GuideObject[] newArray(int size) {
            return new GuideObject[size];
        }
    };


}
