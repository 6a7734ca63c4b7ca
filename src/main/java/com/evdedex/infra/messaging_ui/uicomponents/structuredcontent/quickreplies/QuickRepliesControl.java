/*
 * Shows a quick-replies element as one horizontal row of buttons inside a sideways scroll view.
 * setQuickReplies clears the row and pads it. It then lets each reply visit its own
 * QuickRepliesViewBuilder and adds only the buttons that the builders produce. The control passes
 * itself to every builder as the container callback, and getPadding is the only callback method
 * that returns anything; the three setters do nothing.
 */
package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.quickreplies;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

import containers.QuickRepliesElement;
import listeners.QuickRepliesListener;
import messaging.list.MetadataListener;
import model.BaseElement;
import structuredcontent.QuickRepliesViewBuilder;
import structuredcontent.StructuredContentViewBuilder;

/**
 * The agent's quick replies as one row of chips, scrolled sideways when they do not fit.
 */
public class QuickRepliesControl extends HorizontalScrollView implements StructuredContentViewBuilder.ContainerCallback {
    /**
     * A HorizontalScrollView takes a single direct child, so every button goes into this row
     * rather than into the scroll view.
     */
    private final LinearLayout row;

    public QuickRepliesControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
    }

    /**
     * One chip per reply. A tap sends the reply's metadata, runs its actions and tells the
     * listener.
     */
    public void setQuickReplies(QuickRepliesElement element, int padding, String containerId,
                                MetadataListener actionHandler, QuickRepliesListener listener) {
        // Clearing first lets the same control be reused for another element without stacking the
        // old buttons beside the new ones.
        row.removeAllViews();
        row.setPadding(padding, 0, padding, 0);
        List<BaseElement> replies = element.getReplies();
        for (int i = 0; i < replies.size(); i++) {
            // Each builder gets the reply's 1-based position and the total, so the second of three
            // replies is built with 2 and 3.
            QuickRepliesViewBuilder builder = new QuickRepliesViewBuilder(getContext(), row, containerId,
                    actionHandler, listener, i + 1, replies.size(), this);
            replies.get(i).accept(builder);
            // A reply that yields no button is skipped, so the row may end up holding fewer
            // buttons than there are replies.
            if (builder.getButton() != null) {
                row.addView(builder.getButton());
            }
        }
    }

    @Override
    public void setScrollable(boolean scrollable) {
    }

    @Override
    public void setPageLimit(int limit) {
    }

    @Override
    public void setNestedScrolling(boolean nested) {
    }

    @Override
    public int getPadding() {
        // Returns the left padding set in setQuickReplies, which is the same as the right padding,
        // or 0 before the first call.
        return row.getPaddingLeft();
    }
}
