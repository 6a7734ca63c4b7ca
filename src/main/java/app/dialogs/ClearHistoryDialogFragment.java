/*
 * Shows a confirmation dialog for clearing a conversation's history. newInstance stores the
 * conversation id in the arguments under "target_id", and onCreateDialog reads it back. The
 * positive button asks the global controller to clear that history, and the negative button only
 * closes the dialog.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import chat.ChatManager;

import app.R;

public class ClearHistoryDialogFragment extends DialogFragment {

    public static ClearHistoryDialogFragment newInstance(final String conversationId) {
        final ClearHistoryDialogFragment clearHistoryDialogFragment = new ClearHistoryDialogFragment();

        final Bundle args = new Bundle();
        args.putString("target_id", conversationId);
        clearHistoryDialogFragment.setArguments(args);

        return clearHistoryDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Keeping the id in the arguments bundle lets it survive the framework recreating the
        // fragment; a fragment created without newInstance has null arguments and fails here.
        final String targetId = getArguments().getString("target_id");

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lp_clear_history_dialog_title)
                .setMessage(R.string.lp_clear_history_dialog_message)
                .setPositiveButton(R.string.lp_clear_history_dialog_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        ChatManager.getInstance().getController().clearHistory(targetId);

                    }
                })
                .setNegativeButton(R.string.lp_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // do nothing
                    }
                })
                .create();
    }
}
