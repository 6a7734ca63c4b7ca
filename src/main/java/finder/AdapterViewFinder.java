/*
 * Finds the header view for a list position. The first time a header id is seen, it creates the
 * header, binds it, measures and lays it out, then caches it in a LongSparseArray. Later positions
 * with the same id get the cached view without binding it again, so the view shows the position
 * that first created it. Measurement follows the list's orientation: a vertical list fixes the
 * width, a horizontal one fixes the height.
 */
package finder;

import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stickyheader.HeaderAdapter;
import orientation.OrientationHelper;

/**
 * Makes each header once per header id with the adapter, binds it for the first item of its
 * group, measures and lays it out across the list, and keeps it.
 */
public class AdapterViewFinder implements ViewFinder {
    private final HeaderAdapter adapter;
    private final OrientationHelper orientation;
    /**
     * Keyed by header id; entries are never removed here.
     */
    private final LongSparseArray<View> headers = new LongSparseArray<>();

    public AdapterViewFinder(HeaderAdapter adapter, OrientationHelper orientation) {
        this.adapter = adapter;
        this.orientation = orientation;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View findViewByPosition(RecyclerView parent, int position) {
        // Every position that shares this id shares one header view.
        long headerId = adapter.getItemId(position);
        View header = headers.get(headerId);
        if (header == null) {
            RecyclerView.ViewHolder holder = adapter.createHeaderHolder(parent);
            adapter.bindHeaderHolder(holder, position);
            header = holder.itemView;
            if (header.getLayoutParams() == null) {
                // Without layout params, getLayoutParams() in the measure call below would be
                // null; wrap_content lets the header size itself.
                header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            boolean vertical = orientation.getOrientation(parent) == LinearLayoutManager.VERTICAL;
            // For example, a vertical list 1080 px wide gives an EXACTLY 1080 width spec and an
            // UNSPECIFIED height spec; a horizontal list swaps the two.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), vertical ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), vertical ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
            // getChildMeasureSpec subtracts the list's padding, so 1080 with 16 + 16 padding and a
            // MATCH_PARENT width becomes exactly 1048.
            header.measure(
                    ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width),
                    ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height));
            // Laid out at the origin at its measured size; no position in the list is set here.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            headers.put(headerId, header);
        }
        return header;
    }
}
