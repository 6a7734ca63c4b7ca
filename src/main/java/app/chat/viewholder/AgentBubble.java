/*
 * Renders an incoming agent message as a bubble with a circular avatar, styled message and
 * timestamp text, and a spoken accessibility label. The constructor shows a default avatar icon.
 * applyMetadata reads an avatar URL from the metadata bundle and passes it through setAvatar to
 * loadAvatar. bind applies colors after the superclass binds. bindText sets the text, decides link
 * clicking and accessibility focus, and can enlarge emoji text. The name stored by setAgentName is
 * used only when the accessibility label is built.
 */
package app.chat.viewholder;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import app.R;
import config.ConfigReader;
import chat.BaseMessage;
import app.resources2.ApiClientHolder;
import app.ui.style.ViewColors;
import viewholder.MessageViewHolder;
import app.utils.EmojiUtils;

import com.squareup.picasso.Picasso;

import transform.CircleTransformation;

/**
 * Superclass for Agent speech bubbles
 */
public class AgentBubble extends MessageViewHolder {

    /**
     * Put after the agent label in the accessibility text; a null or empty name adds nothing
     * there.
     */
    protected String agentName;

    protected ImageView avatarView;

    /**
     * Constructs a {@link AgentBubble}
     *  @param itemView {@link View}
     */
    public AgentBubble(View itemView) {
        super(itemView);
        // The layout must contain this id. The default icon lets the bubble show an avatar before
        // any metadata arrives.
        avatarView = itemView.findViewById(R.id.lpui_agent_bubbleAvatar);
        avatarView.setImageResource(R.drawable.lp_messaging_ui_ic_agent_avatar);
    }

    /**
     * An empty or null URL shows the default icon tinted with the configured color (MULTIPLY). A
     * real URL clears the tint, shows the default icon while Picasso downloads (noPlaceholder
     * keeps the current drawable until then), and crops the result to a circle.
     */
    private void loadAvatar(String avatarUrl) {
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarView.setImageResource(R.drawable.lp_messaging_ui_ic_agent_avatar);
            avatarView.setColorFilter(ConfigReader.getColor(R.color.agent_avatar_icon_color), PorterDuff.Mode.MULTIPLY);
        } else {
            // A recycled holder may still carry the tint from an earlier bind with an empty URL,
            // and a photo would be darkened by it.
            avatarView.setColorFilter(null);
            avatarView.setImageResource(R.drawable.lp_messaging_ui_ic_agent_avatar);
            Picasso.get().load(avatarUrl)
                    .noPlaceholder()
                    .transform(new CircleTransformation())
                    .into(avatarView);
        }
    }

    @Override
    public void applyMetadata(Bundle metaData, BaseMessage msg) {
        super.applyMetadata(metaData, msg);
        // A missing key gives null and leaves the current avatar as it is. An empty string is not
        // null, so it reaches loadAvatar and shows the tinted default.
        String avatar = metaData.getString("EXTRA_AGENT_AVATAR", null);
        if (avatar != null) {
            setAvatar(avatar);
        }
    }

    @Override
    public void bind() {
        super.bind();
        applyStyle();
    }

    @Override
    public void updateAccessibilityText() {
        // Builds "<agent label> <name>: <text>, <received label> <timestamp>". It reads
        // messageTextView, so the message text must be set before this runs.
        String accessibilityText = (new StringBuilder()).append(ApiClientHolder.instance.getApplicationContext().getResources().getString(R.string.lp_accessibility_agent)).append(" ").append((!TextUtils.isEmpty(agentName)) ? agentName : "").append(": ").append(messageTextView.getText().toString()).append(", ").append(ApiClientHolder.instance.
                getApplicationContext().getResources().getString(R.string.lp_accessibility_received)).append(" ").append(timestampText).toString();
        setAccessibilityText(accessibilityText);
    }

    /**
     * Colors the stroke, fill, message text, timestamp and links. LinkPreviewBubble extends this
     * by calling super first.
     */
    public void applyStyle() {
        ViewColors.setGradientStroke(messageTextView, R.color.agent_bubble_stroke_color, R.dimen.agent_bubble_stroke_width);
        ViewColors.setGradientFill(messageTextView, R.color.agent_bubble_background_color);
        ViewColors.setTextColor(messageTextView, R.color.agent_bubble_message_text_color);
        ViewColors.setTextColor(timestampView, R.color.agent_bubble_timestamp_text_color);
        ViewColors.setLinkTextColor(messageTextView, R.color.agent_bubble_message_link_text_color);
    }

    public void setAvatar(String avatarUrl) {
        loadAvatar(avatarUrl);
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public void bindText(String message, boolean linksClickable) {
        // A mask of 0 stops the TextView from linkifying on its own, so links come only from what
        // setMessageText produces.
        messageTextView.setAutoLinkMask(0);
        messageTextView.setLinksClickable(linksClickable);
        if(linksClickable) {
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            setMessageText(message);

            boolean hasLink = containsLinks(messageTextView);

            // The text view is an accessibility target only when it contains links. When links are
            // not clickable, the importance is not touched and keeps whatever value a recycled
            // view last had.
            int importantForAccessibility = hasLink ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO;
            messageTextView.setImportantForAccessibility(importantForAccessibility);
        }else {
            setMessageText(message);
        }
        if (ConfigReader.getBoolean(R.bool.is_enable_enlarge_emojis)) {
            float textSize;
            // Size type 1 uses the largest dimension, 2 the next, and every other value uses the
            // regular size.
            switch (EmojiUtils.getEmojiSizeType(message)) {
                case 1:
                    textSize = messageTextView.getContext().getResources().getDimension(R.dimen.xxxxlarge_text_size);
                    break;
                case 2:
                    textSize = messageTextView.getContext().getResources().getDimension(R.dimen.xxxlarge_text_size);
                    break;
                default:
                    textSize = messageTextView.getContext().getResources().getDimension(R.dimen.regular_text_size);
                    break;
            }
            // getDimension already returns pixels, so the unit is PX. The int cast drops the
            // fraction, so 42.7 px becomes 42.
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) textSize);
        }
    }

}
