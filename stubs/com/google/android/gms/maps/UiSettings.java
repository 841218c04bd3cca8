// A small stand-in for Google Play services' maps UiSettings, written for this project; it is not the real
// library. The stand-in map draws no controls; the setting is only kept.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
