package structuredcontent;

import actions.Action;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Any tap runs the element's actions through the builder, payload first.
 */
class MapClickListener implements l5.c_2.a_2 {
    final MapReadyListener mapReadyListener;
    final List<Action> actions;

    MapClickListener(MapReadyListener mapReadyListener, List<Action> actions) {
        this.mapReadyListener = mapReadyListener;
        this.actions = actions;
    }

    @Override
    public void u0(LatLng latLng) {
        mapReadyListener.viewBuilder.performActions(actions, mapReadyListener.element);
    }
}
