/*
 * Describes one image record: its file name and path, its owner link (owner id, entity type, owner
 * string and position among the owner's images), its dimensions and size, a variant with its own
 * width, height, size and path, and a content map keyed by string. Instances come from the full
 * constructors, one of which fixes guideId at 0, or from forId, which sets only the id. guideId is
 * the only field with a setter.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

import java.util.ArrayList;
import java.util.HashMap;

public class Image {
    private int id;
    private int guideId;
    private String filename;
    private long ownerId;
    private long entityType;
    private int w;
    private int h;
    private long size;
    private long modified;
    private long inOwnerOrder;
    private String owner;
    private int variantWidth;
    private int variantHeight;
    private long variantSize;
    private String variantPath;
    private String filePath;
    private HashMap<String, ArrayList<ContentItem>> content;

    public Image(int id, String filename, long ownerId, long entityType, int w, int h, long size,
                 long modified, long inOwnerOrder, String owner, int variantWidth, int variantHeight,
                 long variantSize, String variantPath, String filePath,
                 HashMap<String, ArrayList<ContentItem>> content) {
        // Passes 0 for guideId; setGuideId can assign it later.
        this(id, 0, filename, ownerId, entityType, w, h, size, modified, inOwnerOrder, owner,
                variantWidth, variantHeight, variantSize, variantPath, filePath, content);
    }

    public Image(int id, int guideId, String filename, long ownerId, long entityType, int w, int h,
                 long size, long modified, long inOwnerOrder, String owner, int variantWidth,
                 int variantHeight, long variantSize, String variantPath, String filePath,
                 HashMap<String, ArrayList<ContentItem>> content) {
        // The content map is kept by reference, and getContent returns that same map.
        this.id = id;
        this.guideId = guideId;
        this.filename = filename;
        this.ownerId = ownerId;
        this.entityType = entityType;
        this.w = w;
        this.h = h;
        this.size = size;
        this.modified = modified;
        this.inOwnerOrder = inOwnerOrder;
        this.owner = owner;
        this.variantWidth = variantWidth;
        this.variantHeight = variantHeight;
        this.variantSize = variantSize;
        this.variantPath = variantPath;
        this.filePath = filePath;
        this.content = content;
    }

    /**
     * Leaves every other field at its default: strings and content null, numbers 0.
     */
    private Image(int id) {
        this.id = id;
    }

    /**
     * Builds an id-only Image: forId(7) gives getId() 7, getFilename() null and getW() 0, so
     * callers must not expect file data from it.
     */
    public static Image forId(int id) {
        return new Image(id);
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

    public String getFilename() {
        return filename;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public long getEntityType() {
        return entityType;
    }

    /**
     * Plain width field w; the variant's dimensions are held separately in variantWidth and
     * variantHeight.
     */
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

    public long getInOwnerOrder() {
        return inOwnerOrder;
    }

    public String getOwner() {
        return owner;
    }

    public int getVariantWidth() {
        return variantWidth;
    }

    public int getVariantHeight() {
        return variantHeight;
    }

    public long getVariantSize() {
        return variantSize;
    }

    public String getVariantPath() {
        return variantPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public HashMap<String, ArrayList<ContentItem>> getContent() {
        return content;
    }
}
