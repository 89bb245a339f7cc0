/*
 * Holds one audio entry's metadata (file path, default name, size, length, tier and language ids,
 * locale, modification time) plus a content map from string keys to lists of ContentItem. Every
 * field except guideId is fixed at construction. GuideData.setAudios sets guideId right before
 * DBAudios.update stores the entry, and GuideData.getAudio reads entries back by audio id and
 * guide id.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

import java.util.ArrayList;
import java.util.HashMap;

public class Audio {
    private int id;
    private int guideId;
    private String filePath;
    private String defaultName;
    private long size;
    private long length;
    private long tierId;
    private long langId;
    private String locale;
    private long modified;
    private HashMap<String, ArrayList<ContentItem>> content;

    /**
     * Passes 0 as guideId, so an entry built this way is tied to no guide until setGuideId is
     * called.
     */
    public Audio(int id, String filePath, String defaultName, long size, long length, long tierId, long langId, String locale, long modified, HashMap<String, ArrayList<ContentItem>> content) {
        this(id, 0, filePath, defaultName, size, length, tierId, langId, locale, modified, content);
    }

    public Audio(int id, int guideId, String filePath, String defaultName, long size, long length, long tierId, long langId, String locale, long modified, HashMap<String, ArrayList<ContentItem>> content) {
        this.id = id;
        this.guideId = guideId;
        this.filePath = filePath;
        this.defaultName = defaultName;
        this.size = size;
        this.length = length;
        this.tierId = tierId;
        this.langId = langId;
        this.locale = locale;
        this.modified = modified;
        this.content = content;
    }

    /**
     * The stored int id is widened to long here, unlike getGuideId, which returns an int.
     */
    public long getId() {
        return id;
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public long getSize() {
        return size;
    }

    public long getLength() {
        return length;
    }

    public long getTierId() {
        return tierId;
    }

    public long getLangId() {
        return langId;
    }

    public String getLocale() {
        return locale;
    }

    public long getModified() {
        return modified;
    }

    public HashMap<String, ArrayList<ContentItem>> getContent() {
        return content;
    }
}
