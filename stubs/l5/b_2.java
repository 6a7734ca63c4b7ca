// Stand-in for Google Maps' CameraUpdateFactory and CameraUpdate (play-services-maps is not
// served): a move of the camera to a point. The names are the ones the app's code calls.
package l5;

import com.google.android.gms.maps.model.LatLng;

public class b_2 {
    final LatLng target;

    private b_2(LatLng target) {
        this.target = target;
    }

    /** newLatLngZoom. */
    public static b_2 a(LatLng target, float zoom) {
        return new b_2(target);
    }
}
