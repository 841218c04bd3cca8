// A small stand-in for Google Play services' OnMapReadyCallback, written for this project; it is not the real
// library.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
