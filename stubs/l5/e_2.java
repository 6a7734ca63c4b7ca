// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps is not served). The names are
// the ones the app's code calls.
package l5;

public interface e_2 {
    /** onMapReady. */
    void a(c_2 googleMap);
}
