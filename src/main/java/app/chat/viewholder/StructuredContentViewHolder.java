/*
 * Builds an agent's structured content or quick replies into views. A StructuredContentViewBuilder
 * walks the element tree, and the view it yields replaces whatever the matching container held.
 * The holder is both the builder's container callback and its quick-replies listener, so a tapped
 * quick reply clears its container. The accessibility text is taken from the first view shown.
 */
package app.chat.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.R;
import listeners.QuickRepliesListener;
import messaging.list.MetadataListener;
import model.BaseElement;
import quickreplies.RetryListener;
import structuredcontent.StructuredContentViewBuilder;

/**
 * The agent's structured content (a card, a carousel ...) or quick replies, built from the
 * element tree; taps send their metadata through the list's listener. Quick replies go away once
 * one of them is tapped.
 */
public class StructuredContentViewHolder extends AgentBubble implements StructuredContentViewBuilder.ContainerCallback, QuickRepliesListener {
    private final FrameLayout contentContainer;
    private final ViewGroup quickRepliesContainer;
    private final String targetId;

    public StructuredContentViewHolder(View itemView, String targetId) {
        super(itemView);
        this.targetId = targetId;
        contentContainer = itemView.findViewById(R.id.lpui_structured_content_container);
        quickRepliesContainer = itemView.findViewById(R.id.lpui_quick_replies_container);
        // The plain text view stays hidden because the built views take its place.
        messageTextView.setVisibility(View.GONE);
    }

    public void setContentVisible(boolean visible) {
        itemView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setStructuredContent(BaseElement content, MetadataListener metadataListener) {
        show(contentContainer, content, metadataListener);
    }

    /**
     * Without replies to show, the controller is asked for them again.
     */
    public void setQuickReplies(BaseElement quickReplies, MetadataListener metadataListener, RetryListener retryListener) {
        if (quickReplies == null) {
            // Old replies are cleared before the retry listener is called, so none stay on screen
            // while it runs.
            quickRepliesContainer.removeAllViews();
            retryListener.onRetry();
            return;
        }
        show(quickRepliesContainer, quickReplies, metadataListener);
    }

    private void show(ViewGroup into, BaseElement element, MetadataListener metadataListener) {
        // Clearing first keeps a rebound holder from stacking a second tree on the first one. A
        // null element leaves the container empty.
        into.removeAllViews();
        if (element == null) {
            return;
        }
        // The holder is passed in as the container callback and then set as the listener, so
        // scroll, padding and button-click calls from the built views all come back here.
        StructuredContentViewBuilder builder = new StructuredContentViewBuilder(itemView.getContext(), targetId, metadataListener, this);
        builder.setListener(this);
        element.accept(builder);
        // The builder may yield no container. In that case nothing is added and the accessibility
        // text is left as it was.
        if (builder.getContainer() != null) {
            into.addView(builder.getContainer());
            updateAccessibilityText();
        }
    }

    @Override
    public void updateAccessibilityText() {
        // Content is used when it has children, else the quick replies. With no child or no
        // description, the accessibility text stays unchanged.
        ViewGroup shown = contentContainer.getChildCount() > 0 ? contentContainer : quickRepliesContainer;
        if (shown.getChildCount() > 0 && shown.getChildAt(0).getContentDescription() != null) {
            setAccessibilityText(shown.getChildAt(0).getContentDescription().toString());
        }
    }

    @Override
    public void onButtonClicked() {
        quickRepliesContainer.removeAllViews();
    }

    @Override
    public void setScrollable(boolean scrollable) {
    }

    @Override
    public void setPageLimit(int limit) {
    }

    @Override
    public void setNestedScrolling(boolean nested) {
        itemView.setNestedScrollingEnabled(nested);
    }

    @Override
    public int getPadding() {
        // The builder is given the item's left padding as the bubble's padding.
        return itemView.getPaddingLeft();
    }
}
