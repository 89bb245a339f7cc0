// Stand-in for com.google.android.gms.maps.model.MapStyleOptions of Google Play services maps.
package com.google.android.gms.maps.model;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }
}
