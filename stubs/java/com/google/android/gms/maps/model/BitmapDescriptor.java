// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services maps.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Not in the real API: the bitmap it was made from. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
