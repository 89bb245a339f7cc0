/*
 * Keeps a lazily created shared cache of typefaces loaded from the app's assets, keyed by asset
 * path, so each font file is read once; release() drops the shared instance together with its
 * cache.
 */
package ru.elraria.toptriptip.russia.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontsManager {
    private HashMap<String, Typeface> fonts = new HashMap<>();
    private static FontsManager sInstance;

    public static FontsManager instance() {
        if (sInstance == null) {
            sInstance = new FontsManager();
        }
        return sInstance;
    }

    public static void release() {
        sInstance = null;
        System.gc();
    }

    public FontsManager() {
        fonts = new HashMap<>();
    }

    public Typeface getFont(Context context, String fontUrl) {
        // Null or empty paths and failed loads return null; failures are not cached, so a later
        // call tries again.
        if (fontUrl == null || fontUrl.equals("")) return null;

        try {
            if (fonts.containsKey(fontUrl)) {
                return fonts.get(fontUrl);
            } else {
                Typeface font = Typeface.createFromAsset(context.getAssets(), fontUrl);
                fonts.put(fontUrl, font);
                return font;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
