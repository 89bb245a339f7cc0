/*
 * Holds one banner's metadata: default name, locale, size, interAppUrl, the w and h values, file
 * path, modification time and a content map of ContentItem lists keyed by string. Only guideId can
 * change after construction. GuideData.setBanners stamps it before DBBanners.update writes each
 * banner, and GuideData.getBanner and getBanners load banners back for the current guide.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

import java.util.ArrayList;
import java.util.HashMap;

public class Banner {
    private int id;
    private int guideId;
    private String defaultName;
    private String locale;
    private long size;
    private String interAppUrl;
    private int w;
    private int h;
    private String filePath;
    private long modified;
    private HashMap<String, ArrayList<ContentItem>> content;

    /**
     * Delegates with guideId 0, leaving the banner unattached until setGuideId runs; the other
     * arguments keep the full constructor's order with that one slot removed.
     */
    public Banner(int id,
                  String defaultName,
                  String locale,
                  long size,
                  String interAppUrl,
                  int w,
                  int h,
                  String filePath,
                  long modified,
                  HashMap<String, ArrayList<ContentItem>> content) {
        this(id, 0, defaultName, locale, size, interAppUrl, w, h,
                filePath, modified, content);
    }

    public Banner(int id,
                  int guideId,
                  String defaultName,
                  String locale,
                  long size,
                  String interAppUrl,
                  int w,
                  int h,
                  String filePath,
                  long modified,
                  HashMap<String, ArrayList<ContentItem>> content) {
        this.id = id;
        this.guideId = guideId;
        this.defaultName = defaultName;
        this.locale = locale;
        this.size = size;
        this.interAppUrl = interAppUrl;
        this.w = w;
        this.h = h;
        this.filePath = filePath;
        this.modified = modified;
        this.content = content;
    }

    /**
     * Returns the stored int id widened to long.
     */
    public long getId() {
        return id;
    }

    public int getGuideId() {
        return guideId;
    }

    /**
     * This is the only setter, so the guide link is the one field a caller can change after
     * building the banner.
     */
    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public String getLocale() {
        return locale;
    }

    public long getSize() {
        return size;
    }

    public String getInterAppUrl() {
        return interAppUrl;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getModified() {
        return modified;
    }

    public HashMap<String, ArrayList<ContentItem>> getContent() {
        return content;
    }
}
