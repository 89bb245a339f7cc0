package ru.elraria.toptriptip.russia.ui.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Image view with a file cache. An image url is downloaded into the cache folder of its Options,
 * in a file named by the hex hash of the url, e.g. ".../objs/o12/5f3a9c01". The static cache calls
 * block, so they run off the UI thread.
 */
public class LazyImage extends ImageView {
    private static final String PREFS = "LazyImage";
    private static final String KEY_CLEARABLE = "clearable";

    private static volatile boolean stopCaching;

    public LazyImage(Context context) {
        super(context);
    }

    public LazyImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * What to load and where to keep it. setClear(true) marks a file cached through these options
     * as clearable: getCachedFiles lists it and clear removes it. Files cached without the flag
     * (a downloaded guide) are kept.
     */
    public static class Options {
        private String url;
        private File cacheDir;
        private boolean clear;

        public static Options create(String url) {
            Options options = new Options();
            options.url = url;
            return options;
        }

        public Options setCacheDir(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public Options setClear(boolean clear) {
            this.clear = clear;
            return this;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * cacheImages calls onLoadingStart before and onLoadingComplete after each entry, whether or
     * not its download succeeded. No view is involved and the file is not decoded, so the view and
     * the bitmap are null.
     */
    public interface OnImageLoadListener {
        void onLoadingStart(LazyImage i, String uri);

        void onLoadingComplete(LazyImage i, String uri, Bitmap b);
    }

    public boolean isCache(Options options) {
        return options.url != null && getFile(options).isFile();
    }

    public String getPathImage(Options options) {
        return getFile(options).getAbsolutePath();
    }

    private static File getFile(Options options) {
        return new File(options.cacheDir, Integer.toHexString(String.valueOf(options.url).hashCode()));
    }

    /**
     * Downloads the image unless it is cached already. Returns false if it could not be cached.
     */
    public static boolean cacheImage(Context context, Options options) {
        if (options.url == null) {
            return false;
        }
        File file = getFile(options);
        boolean downloaded = false;
        if (!file.isFile()) {
            if (!download(options.url, file)) {
                return false;
            }
            downloaded = true;
        }
        // A file kept by a plain download stays kept even if a clearable request finds it.
        if (downloaded || !options.clear) {
            setClearable(context, file, options.clear);
        }
        return true;
    }

    /**
     * Caches the entries in order until all are done or stopCachingImages is called.
     */
    public static void cacheImages(Context context, List<Options> options, OnImageLoadListener listener) {
        stopCaching = false;
        for (Options o : options) {
            if (stopCaching) {
                return;
            }
            if (listener != null) {
                listener.onLoadingStart(null, o.url);
            }
            cacheImage(context, o);
            if (listener != null) {
                listener.onLoadingComplete(null, o.url, null);
            }
        }
    }

    /**
     * Makes a running cacheImages return before its next entry.
     */
    public static void stopCachingImages() {
        stopCaching = true;
    }

    /**
     * Caches the image and decodes it. Returns null if it could not be cached or decoded.
     */
    public static Bitmap cacheImageForBitmap(Context context, Options options) {
        if (!cacheImage(context, options)) {
            return null;
        }
        return BitmapFactory.decodeFile(getFile(options).getAbsolutePath());
    }

    /**
     * The clearable cached files that still exist, grouped by folder.
     */
    public static synchronized List<Pair<File, List<File>>> getCachedFiles(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> paths = new HashSet<>(prefs.getStringSet(KEY_CLEARABLE, new HashSet<String>()));
        Map<File, List<File>> byDir = new LinkedHashMap<>();
        Set<String> existing = new HashSet<>();
        for (String path : paths) {
            File file = new File(path);
            if (file.isFile()) {
                existing.add(path);
                File dir = file.getParentFile();
                if (!byDir.containsKey(dir)) {
                    byDir.put(dir, new ArrayList<File>());
                }
                byDir.get(dir).add(file);
            }
        }
        // Files deleted in the meantime leave the list.
        if (existing.size() != paths.size()) {
            prefs.edit().putStringSet(KEY_CLEARABLE, existing).apply();
        }
        List<Pair<File, List<File>>> result = new ArrayList<>();
        for (Map.Entry<File, List<File>> e : byDir.entrySet()) {
            result.add(new Pair<>(e.getKey(), e.getValue()));
        }
        return result;
    }

    /**
     * Deletes the given files; the folders stay.
     */
    public static void clear(List<Pair<File, List<File>>> cachedFiles) {
        for (Pair<File, List<File>> p : cachedFiles) {
            for (File f : p.second) {
                f.delete();
            }
        }
    }

    private static synchronized void setClearable(Context context, File file, boolean clearable) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> paths = new HashSet<>(prefs.getStringSet(KEY_CLEARABLE, new HashSet<String>()));
        boolean changed = clearable ? paths.add(file.getAbsolutePath()) : paths.remove(file.getAbsolutePath());
        if (changed) {
            prefs.edit().putStringSet(KEY_CLEARABLE, paths).apply();
        }
    }

    /**
     * Writes to a temporary file first, so a broken download never counts as cached.
     */
    private static boolean download(String url, File file) {
        File tmp = new File(file.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return tmp.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            tmp.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
