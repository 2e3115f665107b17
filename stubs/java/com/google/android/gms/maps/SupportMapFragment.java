// Stand-in for the Google Maps Android API (a renderer, not served by any registry): the map's fragment. Its view is
// a plain TextView showing the GoogleMap's markers and camera as text.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    /** Hands over this fragment's map: at once when its view exists, else posted on the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (getView() != null) callback.onMapReady(map);
        else new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** For the console and tests: the map, without waiting. */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TextView text = new TextView(inflater.getContext());
        map.attach(text);
        return text;
    }

    @Override
    public void onDestroyView() {
        map.attach(null);
        super.onDestroyView();
    }
}
