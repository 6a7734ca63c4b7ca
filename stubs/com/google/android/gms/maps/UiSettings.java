// Stand-in for Google Maps' UiSettings (play-services-maps is not served): the map draws no
// toolbar here. The names are the ones the app's code calls.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
