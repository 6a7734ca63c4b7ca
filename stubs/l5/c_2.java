// Stand-in for Google Maps' GoogleMap (play-services-maps is not served), the map of a
// com.google.android.gms.maps.MapView: it keeps the camera's target and passes taps on the view
// and the content description to it. Map type, toolbar, marker and zoom draw nothing here. The
// names are the ones the app's code calls.
package l5;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

public class c_2 {
    /** OnMapClickListener. */
    public interface a_2 {
        void u0(LatLng latLng);
    }

    /** UiSettings. */
    public static class UiSettings {
        /** setMapToolbarEnabled. */
        public void a(boolean enabled) {
        }
    }

    /** Marker. */
    public static class Marker {
        /** setTitle. */
        public void a(String title) {
        }
    }

    private final MapView view;
    private LatLng target;

    public c_2(MapView view) {
        this.view = view;
    }

    /** setMapType. */
    public void e(int type) {
    }

    /** getUiSettings. */
    public UiSettings b() {
        return new UiSettings();
    }

    /** addMarker. */
    public Marker a(n5.d_2 options) {
        return new Marker();
    }

    /** moveCamera. */
    public void c(b_2 update) {
        target = update.target;
    }

    /** setOnMapClickListener. */
    public void f(a_2 listener) {
        view.setOnClickListener(v -> listener.u0(target));
    }

    /** setContentDescription. */
    public void d(String description) {
        view.setContentDescription(description);
    }
}
