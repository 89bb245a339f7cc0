// Stand-in for com.google.android.gms.maps.model.Marker of Google Play services maps: keeps its
// options and tag; remove() takes it off its map; showInfoWindow() asks the map's InfoWindowAdapter
// for the window, as the real one does, and marks it as the one shown.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.getMarkers().remove(this);
    }

    /** Not in the real API: the icon it was added with. */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        if (!map.getMarkers().contains(this)) {
            return;
        }
        for (Marker marker : map.getMarkers()) {
            marker.infoWindowShown = marker == this;
        }
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            View window = adapter.getInfoWindow(this);
            if (window == null) {
                adapter.getInfoContents(this);
            }
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown && map.getMarkers().contains(this);
    }
}
