/*
 * Common base for per-row handlers that wire click, long-click and menu behavior into a chat
 * message list. It holds the action listener and the list of selected adapter positions that
 * subclasses read and change. It also holds the Activity and selection-listener collaborators.
 * These two come through setters after construction and stay null until set. The two protected
 * predicates sort an attachment into text (null or no type), a shareable file, or a typed file
 * that cannot be shared. Both subclasses decide menu items and selection eligibility from them.
 */
package app.chat.menu;

import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.chat.FileAttachment;
import viewholder.MessageViewHolder;

public abstract class MessageItemHandler implements MenuItem.OnMenuItemClickListener {
    protected MessageActionListener actionListener;
    protected ArrayList<Integer> selectedPositions;
    protected boolean multiSelect;
    protected ActivityProvider activityProvider;
    protected SelectionListener selectionListener;

    /**
     * A non-null list is kept as given, not copied, so the caller and the handler share and change
     * the same list. A null list becomes a fresh empty one, so subclasses can call contains, add
     * and clear without null checks.
     */
    MessageItemHandler(MessageActionListener actionListener, ArrayList<Integer> selectedPositions,
                      boolean multiSelect) {
        this.actionListener = actionListener;
        this.multiSelect = multiSelect;
        if (selectedPositions != null) {
            this.selectedPositions = selectedPositions;
        } else {
            this.selectedPositions = new ArrayList<>();
        }
    }

    public MessageActionListener getActionListener() {
        return actionListener;
    }

    public abstract void bindItem(int position, MessageViewHolder viewHolder, FileAttachment file);

    public abstract boolean hasSelectedFile();

    public abstract ArrayList getSelectedPositions();

    public abstract View.OnClickListener createClickListener(int position, MessageViewHolder viewHolder, FileAttachment file);

    public abstract View.OnLongClickListener createLongClickListener(int position, MessageViewHolder viewHolder, FileAttachment file);

    public abstract boolean isSelectionMode();

    public abstract void disableLongClick(RecyclerView.ViewHolder viewHolder);

    public abstract void startSelection();

    // True when the attachment has a type and a local path that is not a voice recording.
    protected boolean hasShareableFile(FileAttachment file) {
        // The voice check is a case-sensitive substring test anywhere in the path. For example, a
        // path containing "/VOICE_12.m4a" is rejected, but one containing "voice" is not.
        return file != null
                && !TextUtils.isEmpty(file.getFileType())
                && !TextUtils.isEmpty(file.getLocalUrl())
                && !file.getLocalUrl().contains("VOICE");
    }

    /**
     * Ignores the local path. hasFileType true with hasShareableFile false therefore means a voice
     * recording or an attachment with no local path.
     */
    protected boolean hasFileType(FileAttachment file) {
        return file != null
                && !TextUtils.isEmpty(file.getFileType());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Default for menu items this handler does not own: false, meaning not handled.
        return false;
    }

    public void setActivityProvider(ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }
}
