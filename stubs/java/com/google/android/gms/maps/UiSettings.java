// Stand-in for the Google Maps Android API (a renderer, not served by any registry): map controls. Nothing is drawn,
// so the switches are accepted and ignored.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
