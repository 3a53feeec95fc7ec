package com.samsung.location;

import android.location.Location;

/* Stand-in for the Samsung location service's SCurrentLocListener, which no registry serves: the
 * callback for a current-location request. */
public interface SCurrentLocListener {
    void onCurrentLocation(Location location);
}
