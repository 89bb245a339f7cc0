/*
 * Describes a clipped variant of an image, keyed by image id and an Aspect. GuideData.setFrames
 * stamps the guide id before DBFrames.update stores the frame, and GuideData.getFrame looks one up
 * by image id, guide id and Aspect.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

public class Frame {
    public enum Aspect {
        w(0),
        h(1);

        int value;

        Aspect(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps 0 to w and every other value, for example 1 or 5, to h, so this lookup never fails.
         */
        public static Aspect fromValue(int value) {
            return value == 0 ? Aspect.w : Aspect.h;
        }
    }

    private int guideId;
    private int imageId;
    private String clipPath;
    private String defaultClipPath;
    private Aspect thumbId;

    /**
     * guideId is not a parameter here and stays 0 until setGuideId is called.
     */
    public Frame(int imageId, String clipPath, String defaultClipPath, Aspect thumbId) {
        this.imageId = imageId;
        this.clipPath = clipPath;
        this.defaultClipPath = defaultClipPath;
        this.thumbId = thumbId;
    }

    public int getImageId() {
        return imageId;
    }

    public String getClipPath() {
        return clipPath;
    }

    public String getDefaultClipPath() {
        return defaultClipPath;
    }

    public Aspect getThumbId() {
        return thumbId;
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }
}
