// A small stand-in for Google Play services' CameraUpdate, written for this project; it is not the real
// library. It carries a new camera target or a new zoom (null when unchanged).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
