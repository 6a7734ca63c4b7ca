// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps is not served). The names are
// the ones the app's code calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
