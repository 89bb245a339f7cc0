/*
 * Loads images with Picasso, using a locally cached file when LazyImage reports one for the
 * options and the remote URL otherwise. The marker variant works in two passes for map info
 * windows. The first call downloads into a static target, which stores the bitmap and reopens the
 * marker's info window. A following call finds the stored bitmap, puts it in the view and clears
 * it for the next load.
 */
package ru.elraria.toptriptip.russia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.ui.widgets.LazyImage;

public class Picass {
    /**
     * Shared across all calls and built from the application context, so it holds no activity.
     */
    private static LazyImage lazyImage = new LazyImage(App.getApp().getApplicationContext());
    private static Bitmap bitmapMapWindow = null;
    private static Marker marker;

    /**
     * Kept in a static field because Picasso holds targets only weakly, so a local target could be
     * collected before the load finishes.
     */
    private static Target target = new Target() {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // Only the most recent bitmap is kept; reopening the stored marker's info window
            // redraws it so the next load call can show the bitmap.
            bitmapMapWindow = bitmap;
            if (marker != null) {
                marker.showInfoWindow();
            }
        }

        // On failure nothing is stored, so the next call for a marker starts a new download.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

    };

    public static void load(Context context, LazyImage.Options opt, ImageView imageView) {
        try {
            if (!lazyImage.isCache(opt)) {
                Picasso.with(context).load(opt.getUrl()).into(imageView);
            } else {
                Picasso.with(context).load("file://" + lazyImage.getPathImage(opt)).into(imageView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void load(Context context, LazyImage.Options opt, ImageView imageView, Marker marker) {
        // Stored before loading so the target knows which marker to refresh; a later call for
        // another marker replaces it.
        Picass.marker = marker;
        if (context != null) {
            // A stored bitmap is used without checking opt and is cleared after one use; a null
            // context skips both branches.
            if (bitmapMapWindow == null) {
                try {
                    if (!lazyImage.isCache(opt)) {
                        Picasso.with(context).load(opt.getUrl()).into(target);
                    } else {
                        Picasso.with(context).load("file://" + lazyImage.getPathImage(opt)).into(target);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmapMapWindow);
                bitmapMapWindow = null;
            }
        }
    }

    /**
     * Chooses the source the same way as the first variant, with Picasso's callback reporting
     * success or failure of the load.
     */
    public static void load(Context context, LazyImage.Options opt, ImageView imageView, com.squareup.picasso.Callback callback) {
        try {
            if (!lazyImage.isCache(opt)) {
                Picasso.with(context).load(opt.getUrl()).into(imageView, callback);
            } else {
                Picasso.with(context).load("file://" + lazyImage.getPathImage(opt)).into(imageView, callback);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
