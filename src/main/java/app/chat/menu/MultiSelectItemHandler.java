/*
 * Runs multi-selection of chat messages through an Android ActionMode with this class as its
 * callback. A long press on an eligible row turns selection on and starts the mode.
 * onCreateActionMode then inflates the copy and more items and tells the selection listener. Every
 * later tap toggles a row and records it in both selectedItems and selectedPositions, and
 * updateActionMenu then sets item visibility from what is selected. Any end of the mode reaches
 * onDestroyActionMode, which clears both collections. activityProvider and selectionListener must
 * be set before the first long press.
 */
package app.chat.menu;

import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.R;

import java.io.File;
import java.util.ArrayList;

import app.chat.FileAttachment;
import logging.Logger;
import viewholder.MessageViewHolder;

public class MultiSelectItemHandler extends MessageItemHandler implements ActionMode.Callback {
    private static final String logTag = MultiSelectItemHandler.class.getSimpleName();
    /**
     * Keyed by adapter position. The value is a File for shareable attachments, otherwise the
     * message text.
     */
    private SparseArray<Object> selectedItems;
    /**
     * Set inside setSelectionMode before startActionMode is called, because onCreateActionMode
     * refuses to build the mode unless this is already true.
     */
    private boolean selectionActive;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode. copyMenuItem and
     * moreMenuItem are read only while this is set.
     */
    private ActionMode actionMode;
    private MenuItem copyMenuItem;
    private MenuItem moreMenuItem;

    public MultiSelectItemHandler(MessageActionListener actionListener, ArrayList<Integer> selectedPositions, boolean multiSelect) {
        super(actionListener, selectedPositions, multiSelect);
        selectedItems = new SparseArray();
        selectionActive = false;
    }

    // Stores either the local file or the message text for the given position.
    private void updateSelection(int position, MessageViewHolder viewHolder, FileAttachment file) {
        // Reads the view's selected state, so callers must flip or set it before calling.
        boolean selected = viewHolder.itemView.isSelected();
        // Example: an attachment typed "image" with local path "/files/a.jpg" stores new
        // File("/files/a.jpg"), while a text message stores its text.
        Object textOrFile = hasShareableFile(file) ? new File(file.getLocalUrl()) : viewHolder.getMessageText();
        if (selected) {
            selectedItems.put(position, textOrFile);
            // The guard keeps positions unique, because restoreSelection records the same position
            // again every time the row is rebound.
            if (!selectedPositions.contains(position)) {
                selectedPositions.add(position);
            }
        } else {
            selectedItems.delete(position);
            // The Integer cast picks remove(Object). Otherwise, position 3 in the list [5, 3]
            // would be treated as an index instead of removing the value 3.
            selectedPositions.remove((Integer) position);
        }
        // Deselecting the last row drops the size to zero, and updateActionMenu then ends the
        // mode.
        updateActionMenu();
    }

    private void clearSelection() {
        selectedItems.clear();
        selectedPositions.clear();
        // Also resets selectionActive when the mode ends, so a later long press can start a new
        // selection.
        setSelectionMode(false);
    }

    private void updateActionMenu() {
        if (actionMode != null) {
            // Cases: none selected ends the mode. One file shows only more (share and save).
            // Several items including a file show neither. Text only shows copy, e.g. two text
            // messages, which copy then joins.
            if (selectedPositions.size() == 0) {
                setSelectionMode(false);
            } else if (selectedPositions.size() == 1 && containsFileSelection()) {

                copyMenuItem.setVisible(false);
                moreMenuItem.setVisible(true);
            } else if (selectedPositions.size() > 1 && containsFileSelection()) {
                copyMenuItem.setVisible(false);
                moreMenuItem.setVisible(false);
            } else {
                copyMenuItem.setVisible(true);
                moreMenuItem.setVisible(false);
            }
        }
    }

    // Falls back to the multiSelect flag while the stored items and positions are out of sync.
    private boolean containsFileSelection() {
        if (selectedItems.size() != selectedPositions.size()) return multiSelect;
        if (selectedItems != null) {
            for (int i = 0; i < selectedItems.size(); i++) {
                Object item = selectedItems.get(selectedItems.keyAt(i));
                if (item instanceof File) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isPositionSelected(int position) {
        return selectedItems.get(position) != null;
    }

    private void toggleSelection(int position, MessageViewHolder viewHolder, FileAttachment file) {
        // Taps do nothing until a long press has started selection.
        if (isSelectionMode()) {
            // Voice recordings and typed attachments without a local path cannot be selected, so
            // the tap is ignored.
            if (hasFileType(file) && !hasShareableFile(file)) {
                return;
            }
            viewHolder.itemView.setSelected(!viewHolder.itemView.isSelected());
            updateSelection(position, viewHolder, file);
        }
    }

    /**
     * Returns true, consuming the long press, only when it actually started selection. Otherwise
     * the press is left for other handling.
     */
    private boolean startSelectionWithItem(int position, MessageViewHolder viewHolder, FileAttachment file) {
        if (!isSelectionMode()) {
            if (hasFileType(file) && !hasShareableFile(file)) {
                return false;
            }
            // The mode must be switched on first. Then the updateActionMenu call inside
            // updateSelection finds actionMode set and adjusts the items for this first row.
            setSelectionMode(true);
            viewHolder.itemView.setSelected(true);
            updateSelection(position, viewHolder, file);
            return true;
        }
        return false;
    }

    private void setSelectionMode(boolean isActive) {
        // No-op when the state is unchanged, so repeated calls neither start a second action mode
        // nor finish it twice.
        if (selectionActive == isActive) return;
        selectionActive = isActive;
        if (isActive) {
            activityProvider.getActivity().startActionMode(this);
        } else {
            if (actionMode != null) actionMode.finish();
        }
        Logger.debug(logTag, "set Selectable : " + isActive);
    }

    /**
     * Called on every bind, so recycled rows show the right highlight. A position already in
     * selectedPositions is marked selected and recorded again, which rebuilds selectedItems from
     * positions handed to the constructor. Any other row gets its highlight from selectedItems,
     * clearing a stale one left by recycling.
     */
    public void restoreSelection(int position, MessageViewHolder viewHolder, FileAttachment file) {
        if (selectedPositions != null && selectedPositions.size() != 0) {
            if (selectedPositions.contains(position)) {
                viewHolder.itemView.setSelected(true);
                updateSelection(position, viewHolder, file);
                return;
            } else {
                updateActionMenu();
            }
        }
        viewHolder.itemView.setSelected(isPositionSelected(position));
    }

    @Override
    public void bindItem(int position, MessageViewHolder viewHolder, FileAttachment file) {
        // Listeners are attached first. The position, holder and file are captured at bind time,
        // so a row must be rebound for its listeners to see a new position.
        attachLongClickListener(position, viewHolder, file);
        attachClickListener(position, viewHolder, file);
        restoreSelection(position, viewHolder, file);
    }

    @Override
    public boolean hasSelectedFile() {
        return containsFileSelection();
    }

    @Override
    public ArrayList getSelectedPositions() {
        // Returns the live shared list, not a copy.
        return selectedPositions;
    }

    @Override
    public View.OnClickListener createClickListener(final int position, final MessageViewHolder viewHolder, final FileAttachment file) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelection(position, viewHolder, file);
            }
        };
    }

    @Override
    public View.OnLongClickListener createLongClickListener(final int position, final MessageViewHolder viewHolder, final FileAttachment file) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return startSelectionWithItem(position, viewHolder, file);
            }
        };
    }

    @Override
    public boolean isSelectionMode() {
        return selectionActive;
    }

    @Override
    public void disableLongClick(RecyclerView.ViewHolder viewHolder) {
        viewHolder.itemView.setLongClickable(false);
    }

    @Override
    public void startSelection() {
        // Restarts the mode only when positions already exist, e.g. ones handed to the
        // constructor.
        if (selectedPositions.size() > 0) {
            setSelectionMode(true);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_mode_menu_copy) {
            String text = getSelectedText();
            actionListener.copyText(text);
            // Finishing the mode leads to onDestroyActionMode, which clears the selection after
            // the copy.
            mode.finish();
            return true;
        }
        if (item.getItemId() == R.id.action_mode_menu_more) {
            // Consumed so the more submenu opens. Its share and save items are handled in
            // onMenuItemClick.
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false aborts the mode when selection was not switched on first.
        if (isSelectionMode()) {
            actionMode = mode;
            selectionListener.onSelectionStarted();
            activityProvider.getActivity().getMenuInflater().inflate(R.menu.lpmessaging_ui_action_mode_item_menu, menu);
            copyMenuItem = menu.findItem(R.id.action_mode_menu_copy);
            moreMenuItem = menu.findItem(R.id.action_mode_menu_more);
            // Both submenu items come back to this handler's onMenuItemClick.
            moreMenuItem.getSubMenu().findItem(R.id.action_mode_more_menu_share).setOnMenuItemClickListener(this);
            moreMenuItem.getSubMenu().findItem(R.id.action_mode_more_menu_save).setOnMenuItemClickListener(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false because nothing is changed here. Visibility is set directly in
        // updateActionMenu.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        clearSelection();
        selectionListener.onSelectionEnded();
        actionMode = null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Uses the entry with the lowest position. The more item is shown only when the single
        // selected entry is a file, so that entry is expected to be the File.
        File file = (File) selectedItems.get(selectedItems.keyAt(0));
        // Otherwise the base result is returned: not handled.
        if (file == null) return super.onMenuItemClick(item);
        if (item.getItemId() == R.id.action_mode_more_menu_share) {
            actionListener.shareFile(file.getPath(), MessageActionListener.FileAction.SHARE);
            return true;
        }
        if (item.getItemId() == R.id.action_mode_more_menu_save) {
            actionListener.saveFile(file.getPath());
            return true;
        }
        return super.onMenuItemClick(item);
    }

    /**
     * SparseArray keeps its keys in ascending order, so the values are joined by position with no
     * trailing newline. For example, "hi" at 2 and "ok" at 5 give "hi\nok". A File entry would add
     * its path.
     */
    public String getSelectedText() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < selectedItems.size(); i++) {
            Logger.debug(logTag, "mSelectedPositions.keyAt(i) = " + selectedItems.keyAt(i));
            builder.append(selectedItems.get(selectedItems.keyAt(i)));
            if (i < (selectedItems.size() - 1)) {
                builder.append('\n');
            }
        }
        return builder.toString();
    }

    public void attachClickListener(final int position, final MessageViewHolder viewHolder, final FileAttachment file) {
        viewHolder.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelection(position, viewHolder, file);
            }
        });
    }

    public void attachLongClickListener(final int position, final MessageViewHolder viewHolder, final FileAttachment file) {
        viewHolder.setItemLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return startSelectionWithItem(position, viewHolder, file);
            }
        });
    }
}
