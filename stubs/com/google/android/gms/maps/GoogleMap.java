// Stand-in for Google Maps' GoogleMap (play-services-maps is not served), the map of a
// com.google.android.gms.maps.MapView: it keeps the camera's target and passes taps on the view
// and the content description to it. Map type, toolbar, marker and zoom draw nothing here. The
// names are the ones the app's code calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final MapView view;
    private LatLng target;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return new UiSettings();
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        view.setOnClickListener(v -> listener.onMapClick(target));
    }

    public void setContentDescription(String description) {
        view.setContentDescription(description);
    }
}
