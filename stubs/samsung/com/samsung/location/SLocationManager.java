package com.samsung.location;

/* Stand-in for the Samsung location service's SLocationManager, which no registry serves: the
 * "sec_location" service never exists off Samsung firmware, so every request fails. */
public class SLocationManager {

    // A negative id means the request failed.
    public int requestCurrentLocation(SCurrentLocListener listener) {
        return -1;
    }

    public void removeCurrentLocation(int requestId, SCurrentLocListener listener) {
    }

    public boolean checkPassiveLocation() {
        return false;
    }
}
