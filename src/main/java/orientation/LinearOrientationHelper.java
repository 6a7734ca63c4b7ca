/*
 * Reads a list's direction and reverse flag from its LinearLayoutManager; the parent must use one,
 * or a subclass of it, or else the cast throws ClassCastException.
 */
package orientation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The orientation of a list laid out by a LinearLayoutManager.
 */
public class LinearOrientationHelper implements OrientationHelper {
    @Override
    public int getOrientation(RecyclerView parent) {
        return ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
    }

    @Override
    public boolean isReversed(RecyclerView parent) {
        return ((LinearLayoutManager) parent.getLayoutManager()).getReverseLayout();
    }
}
