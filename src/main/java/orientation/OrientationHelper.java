package orientation;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Which way a list runs: LinearLayoutManager.VERTICAL (1) or HORIZONTAL (0), and whether it starts
 * from its end.
 */
public interface OrientationHelper {
    int getOrientation(RecyclerView parent);

    boolean isReversed(RecyclerView parent);
}
