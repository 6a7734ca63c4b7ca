/*
 * Builds the long-press context menu for a chat message row: text messages get a copy item, and
 * attachments with a usable local path get share and save instead. bindItem only registers an
 * OnCreateContextMenuListener, so the menu is inflated each time the system asks for it, and only
 * if setActivityProvider was called first. The selection methods are stubs: nothing is ever
 * selected, getSelectedPositions returns null, createClickListener returns null, and the
 * long-click listener declines every event. Each chosen item goes to the outer handler's
 * MessageActionListener through ContextMenuClickListener.
 */
package app.chat.menu;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.R;

import java.util.ArrayList;

import app.chat.FileAttachment;
import viewholder.MessageViewHolder;

public class ContextMenuItemHandler extends MessageItemHandler {
    /**
     * The raw ArrayList goes to the base constructor, which swaps a null list for a new empty one.
     */
    public ContextMenuItemHandler(MessageActionListener actionListener, ArrayList selectedPositions, boolean multiSelect) {
        super(actionListener, selectedPositions, multiSelect);
    }

    @Override
    public void bindItem(int position, MessageViewHolder viewHolder, FileAttachment file) {
        attachContextMenu(viewHolder, file);
    }

    @Override
    public boolean hasSelectedFile() {
        return false;
    }

    @Override
    public ArrayList getSelectedPositions() {
        return null;
    }

    @Override
    public View.OnClickListener createClickListener(int position, MessageViewHolder viewHolder, FileAttachment file) {
        return null;
    }

    @Override
    public View.OnLongClickListener createLongClickListener(int position, MessageViewHolder viewHolder, FileAttachment file) {
        // Returning false leaves the long press unconsumed, so the view's default long-click
        // handling, such as showing its context menu, still runs.
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        };
    }

    @Override
    public boolean isSelectionMode() {
        return false;
    }

    @Override
    public void disableLongClick(RecyclerView.ViewHolder viewHolder) {

    }

    @Override
    public void startSelection() {

    }

    void attachContextMenu(final MessageViewHolder viewHolder, final FileAttachment file) {
        viewHolder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {

                // Without a provider the menu stays empty, because nothing is inflated into it.
                if (activityProvider != null) {
                    activityProvider.getActivity().getMenuInflater().inflate(R.menu.lpmessaging_ui_item_copy_menu, menu);
                    // A typed attachment that is not shareable, such as a voice recording or one
                    // with no local path, runs none of the visibility calls below, so every item
                    // keeps its state from the inflated resource.
                    if (hasFileType(file)) {
                        if (hasShareableFile(file)) {
                            menu.findItem(R.id.context_menu_share).setVisible(true);
                            // Share and save each get their own listener holding the local path,
                            // which onMenuItemClick passes to shareFile or saveFile.
                            menu.findItem(R.id.context_menu_share).setOnMenuItemClickListener(new ContextMenuClickListener(viewHolder, file.getLocalUrl()));
                            menu.findItem(R.id.context_menu_save).setVisible(true);
                            menu.findItem(R.id.context_menu_save).setOnMenuItemClickListener(new ContextMenuClickListener(viewHolder, file.getLocalUrl()));
                            menu.findItem(R.id.context_menu_copy).setVisible(false);
                        }
                    } else {
                        // Only the copy listener gets the message text as its path argument, and
                        // onMenuItemClick never uses that argument. For copy it reads the text
                        // from the view holder again when the item is tapped.
                        menu.findItem(R.id.context_menu_copy).setOnMenuItemClickListener(new ContextMenuClickListener(viewHolder, viewHolder.getMessageText()));
                        menu.findItem(R.id.context_menu_copy).setVisible(true);
                        menu.findItem(R.id.context_menu_share).setVisible(false);
                        menu.findItem(R.id.context_menu_save).setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Non-static, so each click can reach the outer handler's actionListener field.
     */
    private class ContextMenuClickListener implements MenuItem.OnMenuItemClickListener {

        private MessageViewHolder viewHolder;
        private String filePath;

        ContextMenuClickListener(MessageViewHolder viewHolder, String filePath) {
            this.viewHolder = viewHolder;
            this.filePath = filePath;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.context_menu_copy) {
                ContextMenuItemHandler.this.actionListener.copyText(viewHolder.getMessageText());
                return true;
            }
            if (menuItem.getItemId() == R.id.context_menu_share) {
                ContextMenuItemHandler.this.actionListener.shareFile(filePath, MessageActionListener.FileAction.SHARE);
                return true;
            }
            if (menuItem.getItemId() == R.id.context_menu_save) {
                actionListener.saveFile(filePath);
                return true;
            }
            // Any other item id returns false, so the menu goes on with its normal dispatch for
            // that item.
            return false;
        }
    }
}
