/*
 * Works out the geometry behind sticky headers: where a header belongs for a given child, whether
 * a child's header is pinned to the list's leading edge, and how far a pinned header is pushed
 * back when the next group's header reaches it. Header groups come from adapter ids, views from
 * the ViewFinder and inset sizes from the DecorationHelper, while OrientationHelper gives vertical
 * or horizontal and reversed layouts. computeHeaderOffsets chains calculateHeaderRect,
 * hasHeaderOverlap and pushHeaderOffset. Two scratch Rects are shared by all methods, so one
 * instance must not be used from two threads at once.
 */
package app.stickyheader;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import finder.ViewFinder;
import decoration.DecorationHelper;
import orientation.OrientationHelper;

public class HeaderPinHelper {
    /**
     * Scratch insets; every method refills them from DecorationHelper before reading, since nested
     * calls such as findNextHeaderView overwrite them.
     */
    private final Rect headerBounds = new Rect();
    private final Rect pinnedBounds = new Rect();
    private final HeaderAdapter adapter;
    private final ViewFinder viewFinder;
    private final OrientationHelper orientation;
    private final DecorationHelper decorationHelper;

    public HeaderPinHelper(HeaderAdapter adapter, ViewFinder viewFinder,
                           OrientationHelper orientation, DecorationHelper decorationHelper) {
        this.adapter = adapter;
        this.viewFinder = viewFinder;
        this.orientation = orientation;
        this.decorationHelper = decorationHelper;
    }

    /**
     * Scans children from the leading end, starting at the last child when reversed, and returns
     * the first whose header is not sticky or that lies past the pinned header; null when every
     * child is still under it.
     */
    private View findNextHeaderView(RecyclerView parent, View sticky) {
        boolean reversed = orientation.isReversed(parent);
        int step = reversed ? -1 : 1;
        int index = reversed ? parent.getChildCount()-1 : 0;
        while (index >= 0 && index <= parent.getChildCount()-1) {
            View view = parent.getChildAt(index);
            if (!isChildUnderHeader(parent, view, sticky, orientation.getOrientation(parent))) {
                return view;
            }
            index += step;
        }
        return null;
    }

    /**
     * Left padding counts only when the layout manager clips to its padding. Otherwise it is 0.
     * getTopPadding follows the same rule.
     */
    private int getLeftPadding(RecyclerView parent) {
        if (parent.getLayoutManager().getClipToPadding()) {
            return parent.getPaddingLeft();
        }
        return 0;
    }

    private int getTopPadding(RecyclerView parent) {
        if (parent.getLayoutManager().getClipToPadding()) {
            return parent.getPaddingTop();
        }
        return 0;
    }

    /**
     * Valid positions run from 0 to getItemCount()-1 inclusive.
     */
    private boolean isInvalidPosition(int position) {
        return position < 0 || position >= adapter.getItemCount();
    }

    /**
     * Places the header just before child, clamped so it never starts before the leading padding.
     * Vertical example with no margins, insets or clip padding and a header 50 high: a child at
     * top 200 gives top 150, so the rect runs from 150 to 200; a child scrolled to top 30 gives
     * max(-20, 0) = 0, so the header sits at the top edge.
     */
    private void calculateHeaderRect(Rect rect, RecyclerView parent, View sticky, View child, int orientation) {
        decorationHelper.getDecorationInsets(headerBounds, sticky);
        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        int leftMargin = 0;
        int topMargin = 0;
        // Margins count only when the child's layout params carry them; otherwise they are 0.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
            leftMargin = marginParams.leftMargin;
            topMargin = marginParams.topMargin;
        }
        int left;
        int top;
        if (orientation == RecyclerView.VERTICAL) {
            left = child.getLeft() - leftMargin + headerBounds.left;
            int bottom = child.getTop() - topMargin - sticky.getHeight() - headerBounds.bottom;
            top = Math.max(bottom, getTopPadding(parent) + headerBounds.top);
        } else {
            top = child.getTop() - topMargin + headerBounds.top;
            int right = child.getLeft() - leftMargin - sticky.getWidth() - headerBounds.right;
            left = Math.max(right, getLeftPadding(parent) + headerBounds.left);
        }
        int right = left + sticky.getWidth();
        int bottom = top + sticky.getHeight();
        rect.set(left, top, right, bottom);
    }

    /**
     * True when the next header's leading edge, placed before the next group's first child with
     * its insets, would fall before the pinned header's trailing edge plus padding and insets.
     * Vertical example with no insets or padding: a next child at top 90 with a next header 50
     * high gives 40, which is under a sticky bottom of 50, so they overlap; a next child at top
     * 120 gives 70 and no overlap.
     */
    private boolean hasHeaderOverlap(RecyclerView parent, View sticky) {
        View next = findNextHeaderView(parent, sticky);
        int nextPosition = parent.getChildAdapterPosition(next);
        if (nextPosition == RecyclerView.NO_POSITION) {
            return false;
        }
        boolean reversed = orientation.isReversed(parent);
        // Position 0, or a next child that does not start a group, has no header of its own to
        // push against.
        if (nextPosition <= 0 || !isHeaderPosition(nextPosition, reversed)) {
            return false;
        }
        View nextHeaderView = viewFinder.findViewByPosition(parent, nextPosition);
        decorationHelper.getDecorationInsets(headerBounds, nextHeaderView);
        decorationHelper.getDecorationInsets(pinnedBounds, sticky);
        if (orientation.getOrientation(parent) == RecyclerView.VERTICAL) {
            int top = (next != null ? next.getTop() : 0) - headerBounds.bottom - nextHeaderView.getHeight() - headerBounds.top;
            int padding = parent.getPaddingTop() + sticky.getBottom();
            if (top < padding + pinnedBounds.top + pinnedBounds.bottom) {
                return true;
            }
        } else {
            int right = (next != null ? next.getLeft() : 0) - headerBounds.right - nextHeaderView.getWidth() - headerBounds.left;
            int padding = parent.getPaddingLeft() + sticky.getRight();
            if (right < padding + pinnedBounds.left + pinnedBounds.right) {
                return true;
            }
        }
        return false;
    }

    /**
     * A child counts as under the header only if its position maps to the same header view as
     * sticky. Its leading edge, less margin, must also lie at or before the sticky's trailing edge
     * where it is pinned: below the list's padding when the list clips to it, plus insets.
     * Position -1 is never under a header.
     */
    private boolean isChildUnderHeader(RecyclerView parent, View child, View sticky, int orientation) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
        decorationHelper.getDecorationInsets(headerBounds, sticky);
        int position = parent.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        View header = viewFinder.findViewByPosition(parent, position);
        if (header != sticky) {
            return false;
        }
        if (orientation == RecyclerView.VERTICAL) {
            int top = child.getTop() - layoutParams.topMargin;
            int bottom = getTopPadding(parent) + sticky.getBottom() + headerBounds.bottom + headerBounds.top;
            return top <= bottom;
        } else {
            int left = child.getLeft() - layoutParams.leftMargin;
            int right = getLeftPadding(parent) + sticky.getRight() + headerBounds.right + headerBounds.left;
            return left <= right;
        }
    }

    /**
     * Moves rect back by the shortfall when the next header would cut into it. Vertical example
     * with no padding or insets: next child top 90 and both headers 50 high give edge 90 - 50 - 50
     * = -10, so rect.top drops by 10 and the sticky slides out as the next header arrives.
     */
    private void pushHeaderOffset(RecyclerView parent, int orientation, Rect rect, View sticky, View next, View nextHeaderView) {
        decorationHelper.getDecorationInsets(headerBounds, nextHeaderView);
        decorationHelper.getDecorationInsets(pinnedBounds, sticky);
        if (orientation == RecyclerView.VERTICAL) {
            int padding = getTopPadding(parent) + pinnedBounds.top + pinnedBounds.bottom;
            int edge = next.getTop() - nextHeaderView.getHeight() - headerBounds.bottom - headerBounds.top -
                    sticky.getHeight() - padding;
            if (edge < padding) {
                rect.top += edge;
            }
        } else {
            int padding = getLeftPadding(parent) + pinnedBounds.left + pinnedBounds.right;
            int edge = next.getLeft() - nextHeaderView.getWidth() - headerBounds.right - headerBounds.left -
                    sticky.getWidth() - padding;
            if (edge < padding) {
                rect.left += edge;
            }
        }
    }

    // A position starts a header group at the list edge or where its id differs from the neighbour's.
    public boolean isHeaderPosition(int position, boolean reversed) {
        if (isInvalidPosition(position)) {
            return false;
        }
        long headerId = adapter.getItemId(position);
        if (headerId < 0) {
            return false;
        }
        // Example with ids [1, 1, 2], not reversed: position 0 is the edge, 1 matches its
        // neighbour 0 and is not a header, and 2 differs and is. Reversed compares with position +
        // 1 and treats the last index as the edge.
        int dir = reversed ? 1 : -1;
        long neighbourHeaderId = !isInvalidPosition(position + dir) ? adapter.getItemId(position + dir) : -1;
        return position == (reversed ? adapter.getItemCount()-1 : 0) || headerId != neighbourHeaderId;
    }

    /**
     * Pinned when the child's leading edge is at or before its own leading inset and its id is
     * non-negative. Example: with a top inset of 50, a child at top 40 is pinned and a child at
     * top 60 is not.
     */
    public boolean isViewPinned(View child, int orientation, int position) {
        decorationHelper.getDecorationInsets(headerBounds, child);
        int coord = 0;
        int bounds = 0;
        if (orientation == RecyclerView.VERTICAL) {
            coord = child.getTop();
            bounds = headerBounds.top;
        } else {
            coord = child.getLeft();
            bounds = headerBounds.left;
        }
        return !(coord > bounds || adapter.getItemId(position) < 0);
    }

    public void computeHeaderOffsets(Rect rect, RecyclerView parent, View header, View child, boolean pinned) {
        calculateHeaderRect(rect, parent, header, child, orientation.getOrientation(parent));
        // Only pinned headers are pushed; a header drawn in place before its group's first child
        // keeps the rect from calculateHeaderRect.
        if (pinned && hasHeaderOverlap(parent, header)) {
            View next = findNextHeaderView(parent, header);
            int nextPosition = parent.getChildAdapterPosition(next);
            View nextHeaderView = viewFinder.findViewByPosition(parent, nextPosition);
            pushHeaderOffset(parent, orientation.getOrientation(parent), rect, header, next, nextHeaderView);
        }
    }
}
