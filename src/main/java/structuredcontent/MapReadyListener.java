package structuredcontent;

import actions.Action;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import element.LocationElement;

import java.util.List;

import app.R;

import l5.e_2;

import config.ConfigReader;

/**
 * Map callback for one LocationElement. Holds the builder so map taps can reuse its
 * performActions.
 */
class MapReadyListener implements e_2 {
    final StructuredContentViewBuilder viewBuilder;
    final LocationElement element;
    final MapView mapView;

    MapReadyListener(StructuredContentViewBuilder viewBuilder, LocationElement element, MapView mapView) {
        this.viewBuilder = viewBuilder;
        this.element = element;
        this.mapView = mapView;
    }

    @Override
    public void a(final l5.c_2 googleMap) {
        // Passes the application context rather than the builder's own context.
        l5.d_2.a(viewBuilder.context.getApplicationContext());

        googleMap.e(1);
        googleMap.b().a(false);
        LatLng location = new LatLng(element.getLatitude(), element.getLongitude());
        googleMap.a(new n5.d_2().K(location)).a(mapView.getResources().getString(R.string.lp_accessibility_sc_destination));
        googleMap.c(l5.b_2.a(location, ConfigReader.getInteger(R.integer.structured_content_map_zoom)));

        List<Action> actions = element.getActions();
        // Without actions, no click listener is set.
        if (actions != null) {
            googleMap.f(new MapClickListener(this, actions));
        }

        // A newline is appended, and a null accessibility text becomes "null\n".
        googleMap.d(element.getAccessibility() + "\n");
    }
}
