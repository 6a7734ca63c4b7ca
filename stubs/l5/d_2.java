// Stand-in for Google Maps' MapsInitializer (play-services-maps is not served): there is nothing
// to initialize. The names are the ones the app's code calls.
package l5;

import android.content.Context;

public class d_2 {
    /** initialize. */
    public static int a(Context context) {
        return 0;
    }
}
