// A small stand-in for Google Play services' maps UiSettings, written for this project; it is not the real
// library. The stand-in map draws no controls, so the setting has no effect.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
