/*
 * Forwards every tap on the map to the owning builder's performActions with the location element's
 * actions. The tapped coordinates are ignored, so any point on the map triggers the same actions.
 */
package structuredcontent;

import actions.Action;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

class MapClickListener implements GoogleMap.OnMapClickListener {
    final MapReadyListener mapReadyListener;
    final List<Action> actions;

    MapClickListener(MapReadyListener mapReadyListener, List<Action> actions) {
        this.mapReadyListener = mapReadyListener;
        this.actions = actions;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        mapReadyListener.viewBuilder.performActions(actions, mapReadyListener.element);
    }
}
