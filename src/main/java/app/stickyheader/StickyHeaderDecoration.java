/*
 * Draws sticky section headers over a RecyclerView. getItemOffsets reserves room before every item
 * that starts a header group. onDrawOver then draws a header for each visible child that starts a
 * group or is pinned, using HeaderPinHelper for the position and HeaderRenderer for the drawing.
 * The public constructor wires linear orientation, decoration insets, an AdapterViewFinder and a
 * HeaderPinHelper that share the same adapter, orientation and inset helper.
 */
package app.stickyheader;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import finder.AdapterViewFinder;
import finder.ViewFinder;
import decoration.DecorationHelper;
import render.HeaderRenderer;
import orientation.LinearOrientationHelper;
import orientation.OrientationHelper;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final HeaderAdapter adapter;
    private final ViewFinder viewFinder;
    private final OrientationHelper orientation;
    private final DecorationHelper decorationHelper;
    private final HeaderRenderer headerRenderer;
    private final HeaderPinHelper headerHelper;

    /**
     * One Rect per adapter position, created on first draw and overwritten on later draws so
     * drawing allocates only for new positions; entries are not removed.
     */
    private final SparseArray<Rect> headerRects = new SparseArray<>();
    private final Rect tempRect = new Rect();

    public StickyHeaderDecoration(HeaderAdapter adapter) {
        this(adapter, new LinearOrientationHelper(), new DecorationHelper());
    }

    private StickyHeaderDecoration(HeaderAdapter adapter, OrientationHelper orientation, DecorationHelper decorationHelper) {
        this(adapter, orientation, decorationHelper, new HeaderRenderer(orientation), new AdapterViewFinder(adapter, orientation));
    }

    private StickyHeaderDecoration(HeaderAdapter adapter, OrientationHelper orientation, DecorationHelper decorationHelper,
                                   HeaderRenderer headerRenderer, ViewFinder viewFinder) {
        this(adapter, headerRenderer, orientation, decorationHelper, viewFinder,
                new HeaderPinHelper(adapter, viewFinder, orientation, decorationHelper));
    }

    private StickyHeaderDecoration(HeaderAdapter adapter, HeaderRenderer headerRenderer, OrientationHelper orientation,
                                   DecorationHelper decorationHelper, ViewFinder viewFinder, HeaderPinHelper headerHelper) {
        this.adapter = adapter;
        this.viewFinder = viewFinder;
        this.orientation = orientation;
        this.headerRenderer = headerRenderer;
        this.decorationHelper = decorationHelper;
        this.headerHelper = headerHelper;
    }

    /**
     * Sets only the leading side: for a vertical list, a header 40 high with insets 4 and 4 gives
     * rect.top = 48, and the other sides keep their values.
     */
    private void applyHeaderSpace(Rect rect, View header, int orientation) {
        decorationHelper.getDecorationInsets(tempRect, header);
        if (orientation == RecyclerView.VERTICAL) {
            rect.top = header.getHeight() + tempRect.top + tempRect.bottom;
        } else {
            rect.left = header.getWidth() + tempRect.left + tempRect.right;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base implementation zeroes outRect, so items that are not group starts get no extra
        // space.
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        // Children without an adapter position, such as views being removed, get no header space.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (!headerHelper.isHeaderPosition(position, orientation.isReversed(parent))) {
            return;
        }
        View header = getChildByPosition(parent, position);
        applyHeaderSpace(outRect, header, orientation.getOrientation(parent));
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        int childCount = parent.getChildCount();
        if (childCount <= 0 || adapter.getItemCount() <= 0) {
            return;
        }

        View header;
        for (int index = 0; index < childCount; index++) {
            View view = parent.getChildAt(index);
            int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            // A pinned child draws its header even in the middle of a group, which keeps the
            // header at the leading edge while its group scrolls under it.
            boolean isPinned = headerHelper.isViewPinned(view, orientation.getOrientation(parent), position);
            if (!isPinned && !headerHelper.isHeaderPosition(position, orientation.isReversed(parent))) {
                continue;
            }
            header = viewFinder.findViewByPosition(parent, position);
            Rect headerOffset = headerRects.get(position);
            if (headerOffset == null) {
                headerOffset = new Rect();
                headerRects.put(position, headerOffset);
            }
            // The cached rect is refilled on every draw, so a value from an earlier scroll
            // position is never drawn.
            headerHelper.computeHeaderOffsets(headerOffset, parent, header, view, isPinned);
            headerRenderer.drawHeader(parent, canvas, header, headerOffset);
        }
    }

    /**
     * Looks up the header view for position through the ViewFinder; getItemOffsets measures space
     * with it.
     */
    public View getChildByPosition(RecyclerView parent, int position) {
        return viewFinder.findViewByPosition(parent, position);
    }
}
