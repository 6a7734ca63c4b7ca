/*
 * Rounds dp times system density: 10 dp at 2.75 gives 28 px.
 */
package browser;

import android.content.res.Resources;

public final class DimensionUtils {
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
