// A small stand-in for Google Play services' ConnectionResult, written for this project; it is not the real
// library. The stand-in services never fail, so no result carries a resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    /**
     * Always false, unlike the library's, which is true when the result carries a resolution
     * intent.
     */
    public boolean hasResolution() {
        return false;
    }

    /** There is never a resolution to start, so this does nothing. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
