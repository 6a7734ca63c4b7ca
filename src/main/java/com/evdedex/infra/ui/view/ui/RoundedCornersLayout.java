/*
 * Clips its children to a rounded rectangle and, when the border width is above zero, strokes the
 * same outline over them. Radii and per-corner on/off flags are kept in two four-slot arrays. A
 * corner's radius counts only when its flag is set. Every setter invalidates the view, and
 * dispatchDraw rebuilds the path from the current size on each draw, so a resized layout is
 * clipped correctly.
 */
package com.evdedex.infra.ui.view.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that clips what it holds to its rounded corners and draws a border along them.
 */
public class RoundedCornersLayout extends FrameLayout {
    /**
     * Slots run bottom-left, top-left, top-right, bottom-right, and rounded uses the same order.
     */
    private final float[] radii = new float[4];
    /**
     * All flags start false, so the corners stay square until setRoundedCorners turns them on,
     * whatever radii are set.
     */
    private final boolean[] rounded = new boolean[4];
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF bounds = new RectF();

    public RoundedCornersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        border.setStyle(Paint.Style.STROKE);
        // A width of 0 means that dispatchDraw draws no border.
        border.setStrokeWidth(0);
    }

    public void setCornerRadii(float bottomLeft, float topLeft, float topRight, float bottomRight) {
        radii[0] = bottomLeft;
        radii[1] = topLeft;
        radii[2] = topRight;
        radii[3] = bottomRight;
        invalidate();
    }

    public void setRoundedCorners(boolean bottomLeft, boolean topLeft, boolean topRight, boolean bottomRight) {
        rounded[0] = bottomLeft;
        rounded[1] = topLeft;
        rounded[2] = topRight;
        rounded[3] = bottomRight;
        invalidate();
    }

    public void setBorderColor(int color) {
        border.setColor(color);
        invalidate();
    }

    public void setBorderWidth(float width) {
        border.setStrokeWidth(width);
        invalidate();
    }

    private float radius(int corner) {
        // For example, radii[1] = 12 with rounded[1] false gives 0, which leaves the top-left
        // corner square.
        return rounded[corner] ? radii[corner] : 0;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        float bottomLeft = radius(0), topLeft = radius(1), topRight = radius(2), bottomRight = radius(3);
        bounds.set(0, 0, getWidth(), getHeight());
        path.reset();
        // Path.addRoundRect takes x/y radius pairs clockwise from the top-left, so the stored
        // corners are reordered to top-left, top-right, bottom-right, bottom-left.
        path.addRoundRect(bounds, new float[]{topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft}, Path.Direction.CW);
        // Saving and restoring limits the clip to the children, so the border drawn afterwards is
        // not clipped by it.
        int saved = canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saved);
        // The border is drawn after the children so that it sits on top of them.
        if (border.getStrokeWidth() > 0) {
            canvas.drawPath(path, border);
        }
    }
}
