// A small stand-in for Google Play services' location LocationListener, written for this project; it is not
// the real library.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
