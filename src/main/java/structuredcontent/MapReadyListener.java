/*
 * Configures the map once the GoogleMap for a location element is ready: normal map type, no map
 * toolbar, one marker at the element's coordinates, and a camera zoom read from configuration.
 * When the element has actions it installs a MapClickListener, and it sets the map's accessibility
 * text.
 */
package structuredcontent;

import actions.Action;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import element.LocationElement;

import java.util.List;

import app.R;

import config.ConfigReader;

class MapReadyListener implements OnMapReadyCallback {
    final StructuredContentViewBuilder viewBuilder;
    final LocationElement element;
    final MapView mapView;

    MapReadyListener(StructuredContentViewBuilder viewBuilder, LocationElement element, MapView mapView) {
        this.viewBuilder = viewBuilder;
        this.element = element;
        this.mapView = mapView;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        MapsInitializer.initialize(viewBuilder.context.getApplicationContext());

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        LatLng location = new LatLng(element.getLatitude(), element.getLongitude());
        // The marker title comes from a string resource, not from the element.
        googleMap.addMarker(new MarkerOptions().position(location)).setTitle(mapView.getResources().getString(R.string.lp_accessibility_sc_destination));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, ConfigReader.getInteger(R.integer.structured_content_map_zoom)));

        List<Action> actions = element.getActions();
        // Without actions no click listener is set, so taps on the map run no element actions.
        if (actions != null) {
            googleMap.setOnMapClickListener(new MapClickListener(this, actions));
        }

        googleMap.setContentDescription(element.getAccessibility() + "\n");
    }
}
