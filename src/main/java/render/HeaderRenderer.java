package render;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import orientation.OrientationHelper;

/**
 * Draws a header at its place over the list, inside the list's padding when the list clips to it
 * (whichever way the list runs).
 */
public class HeaderRenderer {
    public HeaderRenderer(OrientationHelper orientation) {
    }

    public void drawHeader(RecyclerView parent, Canvas canvas, View header, Rect offset) {
        int saved = canvas.save();
        if (parent.getLayoutManager().getClipToPadding()) {
            canvas.clipRect(parent.getPaddingLeft(), parent.getPaddingTop(),
                    parent.getWidth() - parent.getPaddingRight(), parent.getHeight() - parent.getPaddingBottom());
        }
        canvas.translate(offset.left, offset.top);
        header.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
