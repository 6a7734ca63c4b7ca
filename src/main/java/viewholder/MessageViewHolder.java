package viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of the message list as the message menus see it: its text, and the taps on it.
 */
public abstract class MessageViewHolder extends RecyclerView.ViewHolder {
    public MessageViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The text that Copy takes from this row.
     */
    public abstract String getMessageText();

    public void setItemClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }

    public void setItemLongClickListener(View.OnLongClickListener listener) {
        itemView.setOnLongClickListener(listener);
    }
}
