package finder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Finds the header view of an item of the list.
 */
public interface ViewFinder {
    View findViewByPosition(RecyclerView parent, int position);
}
