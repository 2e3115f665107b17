// Stand-in for the Google Maps Android API (a renderer, not served by any registry): keeps markers and camera and
// shows them as text in the TextView of its SupportMapFragment. Main-thread only, like the real map.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Runnable refresh = this::refresh;
    private CameraUpdate camera;
    private boolean myLocationEnabled;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapLoadedCallback loadedCallback;
    private TextView view;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options, refresh);
        markers.add(marker);
        refresh();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        refresh();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        refresh();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** The callback is called once, posted on the main looper, when the map's view exists. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        postLoaded();
    }

    /**
     * For the console and tests: taps the info window of the first marker titled {@code title}.
     * Returns false when there is no such marker or no listener.
     */
    public boolean clickInfoWindow(String title) {
        for (final Marker marker : markers) {
            if (marker.getTitle() != null && marker.getTitle().equals(title)) {
                if (infoWindowClickListener == null) {
                    return false;
                }
                infoWindowClickListener.onInfoWindowClick(marker);
                return true;
            }
        }
        return false;
    }

    /** The map's state as shown on screen. */
    public String describe() {
        final StringBuilder sb = new StringBuilder("Map");
        if (camera == null) {
            sb.append("\ncamera: not set");
        } else if (camera.bounds != null) {
            sb.append("\ncamera: bounds ").append(point(camera.bounds.southwest)).append(" .. ")
                    .append(point(camera.bounds.northeast)).append(", padding ").append(camera.padding).append(" px");
        } else {
            sb.append("\ncamera: ").append(point(camera.target)).append(", zoom ").append(camera.zoom);
        }
        if (myLocationEnabled) {
            sb.append("\nmy location: shown");
        }
        for (final Marker marker : markers) {
            sb.append("\nmarker: ").append(marker.getTitle()).append(" at ").append(point(marker.getPosition()));
            if (marker.isInfoWindowShown()) {
                sb.append(" [info window]");
            }
        }
        return sb.toString();
    }

    /** Called by SupportMapFragment with its view, or null when the view goes. */
    void attach(TextView view) {
        this.view = view;
        refresh();
        postLoaded();
    }

    private void postLoaded() {
        if (view == null || loadedCallback == null) {
            return;
        }
        final OnMapLoadedCallback callback = loadedCallback;
        loadedCallback = null;
        new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }

    private void refresh() {
        if (view != null) {
            view.setText(describe());
        }
    }

    private static String point(LatLng p) {
        return p == null ? "?" : String.format(Locale.US, "%.6f, %.6f", p.latitude, p.longitude);
    }
}
