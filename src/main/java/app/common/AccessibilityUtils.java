/*
 * Reports whether touch exploration is on by asking the system accessibility service, so callers
 * can adapt when it is active.
 */
package app.common;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

public class AccessibilityUtils {

    public static boolean isTouchExplorationEnabled(Context context) {
        AccessibilityManager accessibilityManager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return accessibilityManager.isTouchExplorationEnabled();
    }
}
