package app.chat.viewholder;

import android.view.View;

import viewholder.MessageViewHolder;

/**
 * The "N unread messages" line above the first unread message.
 */
public class UnreadIndicatorViewHolder extends MessageViewHolder {
    public UnreadIndicatorViewHolder(View itemView) {
        super(itemView);
    }
}
