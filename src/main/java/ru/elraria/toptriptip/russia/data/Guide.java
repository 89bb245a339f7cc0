/*
 * Carries one guide's metadata (ids, order, localized names and descriptions, asset sizes, cover,
 * resource path) together with local state (downloaded flag, pending update size, local data
 * version) and moves it between Android components as a Parcel. Nested Sizes and Cover are
 * Parcelables written inside the Guide parcel, while Counts and the locale maps travel as
 * Serializable blobs. Each writeToParcel and its matching Parcel constructor must handle the same
 * fields in the same order, so a new field has to go into both at the same position. hasUpdate
 * compares version with dataVersion.
 */
package ru.elraria.toptriptip.russia.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

import ru.elraria.toptriptip.russia.utils.SerializableUtils;

public class Guide implements Parcelable {

    private int id;
    private int order;
    private String defaultName;
    private String md5;
    private boolean published;
    private long version;
    private HashMap<String, String> names; // name for locales;
    private HashMap<String, String> descriptions; // description for locales
    private Sizes sizes;
    private Cover cover;
    private String pathToResources;
    private boolean isDownloaded;
    /**
     * A guide built with the short constructor starts this at 0, so hasUpdate reports true unless
     * version is also 0.
     */
    private long dataVersion;

    /**
     * Starts at 0 and changes only through setUpdateSize; nothing here computes it.
     */
    private int updateSize;

    /**
     * Delegates with isDownloaded false, updateSize 0 and dataVersion 0.
     */
    public Guide(int id,
                 int order,
                 String defaultName,
                 String md5,
                 boolean published,
                 long version,
                 HashMap<String, String> names,
                 HashMap<String, String> descriptions,
                 Sizes sizes,
                 Cover cover,
                 String pathToResources) {
        this(id, order, defaultName, md5, published, version, names, descriptions, sizes, cover, pathToResources, false, 0, 0);
    }

    public Guide(int id,
                 int order,
                 String defaultName,
                 String md5,
                 boolean published,
                 long version,
                 HashMap<String, String> names,
                 HashMap<String, String> descriptions,
                 Sizes sizes,
                 Cover cover,
                 String pathToResources,
                 boolean isDownloaded,
                 int updateSize,
                 long dataVersion) {
        this.id = id;
        this.order = order;
        this.defaultName = defaultName;
        this.md5 = md5;
        this.published = published;
        this.version = version;
        // Maps and nested objects are stored by reference, so later changes to the caller's maps
        // show through this guide's getters.
        this.names = names;
        this.descriptions = descriptions;
        this.sizes = sizes;
        this.cover = cover;
        this.pathToResources = pathToResources;
        this.isDownloaded = isDownloaded;
        this.updateSize = updateSize;
        this.dataVersion = dataVersion;
    }

    public int getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public String getMd5() {
        return md5;
    }

    public boolean isPublished() {
        return published;
    }

    public long getVersion() {
        return version;
    }

    public HashMap<String, String> getNames() {
        return names;
    }

    public HashMap<String, String> getDescriptions() {
        return descriptions;
    }

    public Sizes getSizes() {
        return sizes;
    }

    public Cover getCover() {
        return cover;
    }

    public String getPathToResources() {
        return pathToResources;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public long getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(long dataVersion) {
        this.dataVersion = dataVersion;
    }

    public int getUpdateSize() {
        return updateSize;
    }

    public void setUpdateSize(int updateSize) {
        this.updateSize = updateSize;
    }

    /**
     * Size figures for the guide's assets, written as a nested Parcelable inside Guide.
     */
    public static class Sizes implements Parcelable {

        /**
         * Serializable rather than Parcelable because Sizes writes it with writeSerializable.
         */
        public static class Counts implements Serializable {
            /**
             * The value comes from SerializableUtils at class load; if it changes, data serialized
             * earlier no longer matches the class.
             */
            private static final long serialVersionUID = SerializableUtils.generateSerialVersionUID(Counts.class);

            private int objects;
            private int events;
            private int routes;
            private HashMap<String, Integer> audios; // locale indexed

            public Counts(int objects,
                          int events,
                          int routes,
                          HashMap<String, Integer> audios) {
                this.objects = objects;
                this.events = events;
                this.routes = routes;
                this.audios = audios;
            }

            public int getObjects() {
                return objects;
            }

            public int getEvents() {
                return events;
            }

            public int getRoutes() {
                return routes;
            }

            public HashMap<String, Integer> getAudios() {
                return audios;
            }
        }

        private long banner;
        private long image;
        private long icon;
        private HashMap<String, Long> element; // locale indexed
        private Counts counts;
        private long dependsOnModelTotal;

        public Sizes(long banner,
                     long image,
                     long icon,
                     HashMap<String, Long> element,
                     Counts counts,
                     long dependsOnModelTotal) {
            this.banner = banner;
            this.image = image;
            this.icon = icon;
            this.element = element;
            this.counts = counts;
            this.dependsOnModelTotal = dependsOnModelTotal;
        }

        public long getBanner() {
            return banner;
        }

        public long getImage() {
            return image;
        }

        public long getIcon() {
            return icon;
        }

        public HashMap<String, Long> getElement() {
            return element;
        }

        public Counts getCounts() {
            return counts;
        }

        public long getDependsOnModelTotal() {
            return dependsOnModelTotal;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order is banner, image, icon, element, counts, dependsOnModelTotal, and
            // Sizes(Parcel) must read them back in this order.
            dest.writeLong(this.banner);
            dest.writeLong(this.image);
            dest.writeLong(this.icon);
            // The whole map is Java-serialized into the parcel; String keys and Long values are
            // both Serializable.
            dest.writeSerializable(this.element);
            dest.writeSerializable(this.counts);
            dest.writeLong(this.dependsOnModelTotal);
        }

        protected Sizes(Parcel in) {
            this.banner = in.readLong();
            this.image = in.readLong();
            this.icon = in.readLong();
            // The cast is unchecked and yields whatever map was written at the same position by
            // writeToParcel.
            this.element = (HashMap<String, Long>) in.readSerializable();
            this.counts = (Counts) in.readSerializable();
            this.dependsOnModelTotal = in.readLong();
        }

        /**
         * Android rebuilds a Parcelable through this public static field, which must be named
         * CREATOR.
         */
        public static final Creator<Sizes> CREATOR = new Creator<Sizes>() {
            @Override
            public Sizes createFromParcel(Parcel source) {
                return new Sizes(source);
            }

            @Override
            public Sizes[] newArray(int size) {
                return new Sizes[size];
            }
        };
    }

    public static class Cover implements Parcelable {

        private int w;
        private int h;
        private long size;
        private long modified;
        private String coverPath;

        public Cover(int w,
                     int h,
                     long size,
                     long modified,
                     String coverPath) {
            this.w = w;
            this.h = h;
            this.size = size;
            this.modified = modified;
            this.coverPath = coverPath;
        }

        public int getW() {
            return w;
        }

        public int getH() {
            return h;
        }

        public long getSize() {
            return size;
        }

        public long getModified() {
            return modified;
        }

        public String getCoverPath() {
            return coverPath;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order is w, h, size, modified, coverPath, and Cover(Parcel) reads the fields back in
            // this order.
            dest.writeInt(this.w);
            dest.writeInt(this.h);
            dest.writeLong(this.size);
            dest.writeLong(this.modified);
            dest.writeString(this.coverPath);
        }

        protected Cover(Parcel in) {
            this.w = in.readInt();
            this.h = in.readInt();
            this.size = in.readLong();
            this.modified = in.readLong();
            this.coverPath = in.readString();
        }

        public static final Creator<Cover> CREATOR = new Creator<Cover>() {
            @Override
            public Cover createFromParcel(Parcel source) {
                return new Cover(source);
            }

            @Override
            public Cover[] newArray(int size) {
                return new Cover[size];
            }
        };
    }

    /**
     * Prefixes the id with "g-", so id 42 gives "g-42".
     */
    public String getIdentifer() {
        return "g-" + getId();
    }

    /**
     * Any difference counts, either way: version 5 with dataVersion 3 is true, version 3 with
     * dataVersion 5 is also true, and only equal values give false.
     */
    public boolean hasUpdate() {
        return dataVersion != version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.order);
        dest.writeString(this.defaultName);
        dest.writeString(this.md5);
        // Parcel has no boolean write here, so the flag goes out as byte 1 or 0 and is read back
        // as "not 0".
        dest.writeByte(this.published ? (byte) 1 : (byte) 0);
        dest.writeLong(this.version);
        dest.writeSerializable(this.names);
        dest.writeSerializable(this.descriptions);
        // writeParcelable records the nested object's class, and the matching readParcelable needs
        // a class loader to find that class again.
        dest.writeParcelable(this.sizes, flags);
        dest.writeParcelable(this.cover, flags);
        dest.writeString(this.pathToResources);
        dest.writeByte(this.isDownloaded ? (byte) 1 : (byte) 0);
        dest.writeInt(this.updateSize);
        dest.writeLong(this.dataVersion);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a mismatch would shift
     * every later value.
     */
    protected Guide(Parcel in) {
        this.id = in.readInt();
        this.order = in.readInt();
        this.defaultName = in.readString();
        this.md5 = in.readString();
        this.published = in.readByte() != 0;
        this.version = in.readLong();
        this.names = (HashMap<String, String>) in.readSerializable();
        this.descriptions = (HashMap<String, String>) in.readSerializable();
        this.sizes = in.readParcelable(Sizes.class.getClassLoader());
        this.cover = in.readParcelable(Cover.class.getClassLoader());
        this.pathToResources = in.readString();
        this.isDownloaded = in.readByte() != 0;
        this.updateSize = in.readInt();
        this.dataVersion = in.readLong();
    }

    public static final Creator<Guide> CREATOR = new Creator<Guide>() {
        @Override
        public Guide createFromParcel(Parcel source) {
            return new Guide(source);
        }

        @Override
        public Guide[] newArray(int size) {
            return new Guide[size];
        }
    };
}
