package viewholder;

import android.view.View;

import app.R;

/**
 * The line that tells that the conversation was resolved, with or without its separator.
 */
public class SystemResolvedViewHolder extends MessageViewHolder {
    public SystemResolvedViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The adapter's flags are true when the config turns the message or the separator off.
     */
    public void setResolvedOptions(boolean hideMessage, boolean hideSeparator) {
        messageTextView.setVisibility(hideMessage ? View.GONE : View.VISIBLE);
        itemView.findViewById(R.id.lpui_separator).setVisibility(hideSeparator ? View.GONE : View.VISIBLE);
    }
}
