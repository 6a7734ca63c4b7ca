/*
 * Renders a brand message bubble with a fixed logo and brand colors. Styling happens once in the
 * constructor, not on each bind. bindText sets the text and link clicking. updateAccessibilityText
 * builds the spoken label from the agent label, the text and the timestamp.
 */
package app.chat.viewholder;

import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import app.R;
import app.resources2.ApiClientHolder;
import app.ui.style.ViewColors;
import viewholder.MessageViewHolder;

/**
 * Superclass for Brand speech bubbles
 */
public class BrandBubble extends MessageViewHolder {

    private ImageView logoView;

    public BrandBubble(View itemView) {
        super(itemView);

        // The logo view must be found before applyStyle runs, because applyStyle sets its image.
        logoView = itemView.findViewById(R.id.lpui_brand_bubbleAvatar);
        setLogoSize();

        // Called only here, so the brand colors and logo are set once for the holder's lifetime.
        applyStyle();
    }

    /**
     * Converts 28 dp to pixels with the application's display metrics; for example, density 2.0
     * gives 56.
     */
    private void setLogoSize() {
        int sizeInDP = 28;
        int sizeInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                sizeInDP, ApiClientHolder.instance.getApplicationContext().getResources().getDisplayMetrics());
    }

    @Override
    public void updateAccessibilityText() {
        // Has no name part, unlike AgentBubble: "<agent label>: <text>, <received label>
        // <timestamp>".
        final String accessibilityText = ApiClientHolder.instance.getApplicationContext().getResources().getString(R.string.lp_accessibility_agent) + ": "
                + messageTextView.getText().toString() + ", "
                + ApiClientHolder.instance.getApplicationContext().getResources().getString(R.string.lp_accessibility_received) + " " + timestampText;
        setAccessibilityText(accessibilityText);
    }

    public void applyStyle() {
        ViewColors.setGradientStroke(messageTextView, R.color.brand_bubble_stroke_color, R.dimen.brand_bubble_stroke_width);
        ViewColors.setGradientFill(messageTextView, R.color.brand_bubble_background_color);
        ViewColors.setTextColor(messageTextView, R.color.brand_bubble_message_text_color);
        ViewColors.setTextColor(timestampView, R.color.brand_bubble_timestamp_text_color);
        ViewColors.setLinkTextColor(messageTextView, R.color.brand_bubble_message_link_text_color);
        logoView.setImageResource(R.drawable.lp_messaging_ui_brand_logo);
    }

    public void bindText(String message, boolean linksClickable) {
        // The auto-link mask is not changed here, unlike in AgentBubble.bindText.
        messageTextView.setLinksClickable(linksClickable);
        if(linksClickable) {
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            setMessageText(message);
            boolean hasLink = containsLinks(messageTextView);
        }else {
            setMessageText(message);
        }
    }
}
