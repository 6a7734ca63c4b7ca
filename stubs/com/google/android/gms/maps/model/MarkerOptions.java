// Stand-in for Google Maps' MarkerOptions (play-services-maps is not served). The names are the
// ones the app's code calls.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    public MarkerOptions position(LatLng position) {
        return this;
    }
}
