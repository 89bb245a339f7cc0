// Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Play services maps (the
// real renderer needs the Google Play services app): a blank view and one GoogleMap that keeps
// what it is given. A map whose view is destroyed shows nothing, so its markers are dropped then
// and a late showInfoWindow() on one of them does nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        map.clear();
        super.onDestroyView();
    }

    /**
     * Hands the map to the callback on the main thread, as the real one does once the map is ready;
     * like the real one, it does not call back for a map whose view was destroyed meanwhile.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
