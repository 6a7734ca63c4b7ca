package viewholder;

import android.view.View;

/**
 * A sticky date header (today, yesterday or the date).
 */
public class HeaderViewHolder extends MessageViewHolder {
    public HeaderViewHolder(View itemView) {
        super(itemView);
    }
}
