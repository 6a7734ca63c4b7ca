/*
 * Adapter contract for sticky headers; getItemId gives a position's header group id, and a
 * negative id means no header.
 */
package app.stickyheader;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface HeaderAdapter<VH extends RecyclerView.ViewHolder> {
    VH createHeaderHolder(ViewGroup parent);

    void bindHeaderHolder(VH viewHolder, int position);

    long getItemId(int position);

    int getItemCount();
}
