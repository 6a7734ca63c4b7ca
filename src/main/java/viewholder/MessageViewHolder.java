package viewholder;

import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.common.DateTimeUtils;
import chat.BaseMessage;

/**
 * A row of the message list: the one base of every bubble. It holds the message text and
 * timestamp views (lpui_message_text, lpui_message_timestamp, either may be absent), the
 * accessibility text, and what the message menus take from a row: its text and its taps.
 */
public abstract class MessageViewHolder extends RecyclerView.ViewHolder {
    protected TextView messageTextView;
    protected TextView timestampView;
    protected String timestampText = "";
    protected long messageId = -1;
    protected int boundPosition = -1;

    public MessageViewHolder(View itemView) {
        super(itemView);
        messageTextView = itemView.findViewById(R.id.lpui_message_text);
        timestampView = itemView.findViewById(R.id.lpui_message_timestamp);
    }

    /**
     * The text that Copy takes from this row.
     */
    public String getMessageText() {
        return messageTextView == null ? "" : messageTextView.getText().toString();
    }

    /**
     * Shows the text with its web addresses, e-mail addresses and phone numbers as links.
     */
    public void setMessageText(String text) {
        messageTextView.setText(text);
        Linkify.addLinks(messageTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    }

    public boolean containsLinks(TextView textView) {
        CharSequence text = textView.getText();
        return text instanceof Spanned
                && ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class).length > 0;
    }

    public void setTimestamp(long time) {
        timestampText = DateTimeUtils.formatTime(itemView.getResources().getString(R.string.lp_time_format), java.text.DateFormat.SHORT, time);
        if (timestampView != null) {
            timestampView.setText(timestampText);
        }
    }

    public void setAccessibilityText(String text) {
        itemView.setContentDescription(text);
    }

    /**
     * Sets the accessibility text from what the row shows.
     */
    public void updateAccessibilityText() {
        setAccessibilityText(getMessageText());
    }

    /**
     * Takes a message's changes (ChatMessage.diffToBundle, MessageRow.diffBundle) into the row.
     */
    public void applyMetadata(Bundle changes, BaseMessage message) {
        String text = changes.getString("EXTRA_MESSAGE_TEXT", null);
        if (text != null && messageTextView != null) {
            setMessageText(text);
        }
    }

    /**
     * Called after each bind, full or partial.
     */
    public void bind() {
    }

    /**
     * Called when the list recycles the row.
     */
    public void recycle() {
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setBoundPosition(int position) {
        boundPosition = position;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }

    public void setItemLongClickListener(View.OnLongClickListener listener) {
        itemView.setOnLongClickListener(listener);
    }

    /**
     * Runs a menu handler's tap on this row (a handler without one for taps gives null).
     */
    public void handleClick(View.OnClickListener listener) {
        if (listener != null) {
            listener.onClick(itemView);
        }
    }

    public boolean handleLongClick(View.OnLongClickListener listener) {
        return listener != null && listener.onLongClick(itemView);
    }
}
