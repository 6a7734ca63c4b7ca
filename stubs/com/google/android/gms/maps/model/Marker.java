// Stand-in for Google Maps' Marker (play-services-maps is not served): the map draws no marker
// here. The names are the ones the app's code calls.
package com.google.android.gms.maps.model;

public final class Marker {
    public void setTitle(String title) {
    }
}
