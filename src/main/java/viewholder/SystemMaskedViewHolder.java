package viewholder;

import android.view.View;

/**
 * A system line: a masked message's notice.
 */
public class SystemMaskedViewHolder extends MessageViewHolder {
    public SystemMaskedViewHolder(View itemView) {
        super(itemView);
    }
}
