package viewholder;

import android.view.View;

import app.R;

/**
 * The line that tells that a dialog of the conversation was resolved, with or without its
 * separator.
 */
public class DialogResolvedViewHolder extends MessageViewHolder {
    public DialogResolvedViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The adapter's flag is true when the config turns the separator off.
     */
    public void setSeparatorOption(boolean hideSeparator) {
        itemView.findViewById(R.id.lpui_separator).setVisibility(hideSeparator ? View.GONE : View.VISIBLE);
    }
}
