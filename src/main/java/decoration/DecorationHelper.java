/*
 * Fills a Rect with a view's margins, which serve as the space around a header.
 */
package decoration;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * The space around a header: its margins.
 */
public class DecorationHelper {
    public void getDecorationInsets(Rect insets, View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view whose layout params have no margins gets zero insets, and so does a view with no
        // params, since instanceof is false for null.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            // Rect.set takes left, top, right and bottom, which match the margins one to one.
            insets.set(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
        } else {
            insets.set(0, 0, 0, 0);
        }
    }
}
