// Stand-in for Google Maps' MarkerOptions (play-services-maps is not served). The names are the
// ones the app's code calls.
package n5;

import com.google.android.gms.maps.model.LatLng;

public class d_2 {
    /** position. */
    public d_2 K(LatLng position) {
        return this;
    }
}
