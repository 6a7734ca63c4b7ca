// Stand-in for Google Maps' MapsInitializer (play-services-maps is not served): there is nothing
// to initialize. The names are the ones the app's code calls.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
