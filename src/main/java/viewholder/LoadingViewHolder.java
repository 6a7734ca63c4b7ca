package viewholder;

import android.view.View;

/**
 * The loading row at the top while earlier messages load.
 */
public class LoadingViewHolder extends MessageViewHolder {
    public LoadingViewHolder(View itemView) {
        super(itemView);
    }
}
