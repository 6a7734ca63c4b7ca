/*
 * Maps ConversationDialog objects to and from rows of the dialogs table. All writes go through the
 * private saveDialog, which updates the row by dialog id and inserts only when no row matched. All
 * reads go through read, which builds one ConversationDialog per row with the newest start first.
 * Server dialog lists, new dialogs and closures are all turned into ConversationDialog objects
 * before saving, so one column mapping serves them. Some methods run at once, while others are
 * wrapped in a DatabaseCommand for the caller to run.
 */
package app.chat;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import database.BaseTable;
import database.DatabaseCommand;
import model.ClosureState;
import participant.DialogInfo;

/**
 * The dialogs of the consumer's conversations, kept in the dialogs table.
 */
public class DialogStore extends BaseTable {
    public DialogStore() {
        super("dialogs");
    }

    /**
     * Stores the conversation's dialogs as its data names them.
     */
    public void update(ConversationData conversation, DialogInfo[] dialogs) {
        for (DialogInfo dialog : dialogs) {
            // Each DialogInfo is paired with the conversation, which supplies its request id, TTR
            // type and agent. A dialog already stored under the same id is overwritten, and a new
            // one is added.
            saveDialog(new ConversationDialog(dialog, conversation));
        }
    }

    public void saveDialog(ConversationDialog dialog) {
        saveDialog(dialog, true);
    }

    /**
     * Writes the dialog over its row; with insert, a dialog not stored yet is added. The last
     * sequence stored is kept.
     */
    private void saveDialog(ConversationDialog dialog, boolean insert) {
        ContentValues values = new ContentValues();
        values.put("dialog_id", dialog.getDialogId());
        values.put("conversation_id", dialog.getConversationId());
        // The type is stored by name, or null when it is unset. ConversationDialog(Cursor) reads
        // it back through DialogType.fromValue.
        values.put("dialog_type", dialog.getDialogType() == null ? null : dialog.getDialogType().name());
        values.put("channel_type", dialog.getChannelType().name());
        values.put("brand_id", dialog.getBrandId());
        values.put("target_id", dialog.getTargetId());
        values.put("assigned_agent_id", dialog.getAssignedAgentId());
        values.put("start_timestamp", dialog.getStartTimestamp());
        values.put("end_timestamp", dialog.getEndTimestamp());
        values.put("request_id", dialog.getRequestId());
        // ttr_type, close_reason and state are stored as ordinals and read back by index into
        // values(). The dialog's state must be set, or ordinal() fails, and enum order must match
        // the stored numbers.
        values.put("ttr_type", dialog.getTtrType().ordinal());
        values.put("close_reason", dialog.getCloseReason() == null ? -1 : dialog.getCloseReason().ordinal());
        values.put("state", dialog.getState().ordinal());
        // update returns the number of rows changed, so zero means no row has this id. With insert
        // false the dialog is then not added. For example, updateClosedDialog with insert false on
        // a dialog never stored writes nothing.
        if (getTable().update(values, "dialog_id = ?", new String[]{dialog.getDialogId()}) == 0 && insert) {
            getTable().insertIgnore(values);
        }
    }

    public void insertDialog(String targetId, String brandId, String conversationId, String dialogId, long requestId, long startTimestamp) {
        // The two-argument constructor already sets a MESSAGING channel and a NORMAL TTR type.
        // Setting CLOSE below leaves no null that saveDialog would call ordinal() or name() on.
        ConversationDialog dialog = new ConversationDialog(targetId, brandId);
        dialog.setConversationId(conversationId);
        dialog.setDialogId(dialogId);
        dialog.setRequestId(requestId);
        dialog.setStartTimestamp(startTimestamp);
        dialog.setState(ClosureState.CLOSE);
        saveDialog(dialog);
    }

    /**
     * The open dialog, or null.
     */
    public ConversationDialog getActiveDialog() {
        // Rows come newest start first, so if several are open the most recently started one is
        // returned.
        ArrayList<ConversationDialog> open = read("state = ?", String.valueOf(ClosureState.OPEN.ordinal()));
        return open.isEmpty() ? null : open.get(0);
    }

    public ArrayList<ConversationDialog> getDialogs() {
        return read(null);
    }

    public DatabaseCommand<ConversationDialog> queryDialogById(final String dialogId) {
        return new DatabaseCommand<>(() -> {
            ArrayList<ConversationDialog> found = read("dialog_id = ?", dialogId);
            return found.isEmpty() ? null : found.get(0);
        });
    }

    public DatabaseCommand<ArrayList<ConversationDialog>> getDialogsByConversationId(final String conversationId) {
        return new DatabaseCommand<>(() -> read("conversation_id = ?", conversationId));
    }

    /**
     * Marks the conversation's dialogs closed.
     */
    public void closeDialogs(String conversationId) {
        ContentValues values = new ContentValues();
        values.put("state", ClosureState.CLOSE.ordinal());
        // Only the state column changes, so the close reason and end time stay as stored.
        getTable().update(values, "conversation_id = ?", new String[]{conversationId});
    }

    /**
     * Closes the dialog with the conversation's close reason and end time; the command yields the
     * closed dialog.
     */
    public DatabaseCommand<ConversationDialog> updateClosedDialog(final ConversationData conversation, final ConversationDialog dialog, final boolean insert) {
        return new DatabaseCommand<>(() -> {
            // The passed object itself is changed and then yielded, so the caller's dialog
            // reflects the closure once the command runs.
            dialog.setState(ClosureState.CLOSE);
            dialog.setCloseReason(conversation.closeReason);
            dialog.setEndTimestamp(conversation.endTimestamp);
            saveDialog(dialog, insert);
            return dialog;
        });
    }

    /**
     * Keeps the dialog's last sequence, which only grows.
     */
    public void updateLastServerSequence(String dialogId, int sequence) {
        ContentValues values = new ContentValues();
        values.put("last_server_sequence", sequence);
        // The growth rule lives in the SQL condition. With 5 stored, a call with 3 matches no row
        // and changes nothing, while a call with 7 stores 7.
        getTable().update(values, "dialog_id = ? and last_server_sequence < ?", new String[]{dialogId, String.valueOf(sequence)});
    }

    private ArrayList<ConversationDialog> read(String where, String... args) {
        ArrayList<ConversationDialog> dialogs = new ArrayList<>();
        try (Cursor cursor = getTable().query(null, where, args, null, null, "start_timestamp desc")) {
            // An empty result gives an empty list, never null. Each row becomes one dialog through
            // the cursor constructor, which reads the columns saveDialog writes.
            for (boolean more = cursor.getCount() > 0; more; more = cursor.moveToNext()) {
                dialogs.add(new ConversationDialog(cursor));
            }
        }
        return dialogs;
    }
}
