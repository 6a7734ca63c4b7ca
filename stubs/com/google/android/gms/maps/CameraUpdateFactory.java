// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps is not served): a move of the
// camera to a point. The names are the ones the app's code calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target);
    }
}
