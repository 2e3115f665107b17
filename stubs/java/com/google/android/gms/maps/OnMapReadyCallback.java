// Stand-in for the Google Maps Android API (a renderer, not served by any registry): told when the map is handed over.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
