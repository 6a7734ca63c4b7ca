/*
 * Shows an informational dialog with the clear-history title and the lp_end_conversation_first
 * message; its only button, OK, closes it with no other action.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.R;

public class EndConversationFirstDialogFragment extends DialogFragment {

    public static EndConversationFirstDialogFragment newInstance() {
        final EndConversationFirstDialogFragment endConversationFirstDialogFragment = new EndConversationFirstDialogFragment();

        // The arguments bundle stays empty; onCreateDialog reads nothing from it.
        final Bundle args = new Bundle();
        endConversationFirstDialogFragment.setArguments(args);

        return endConversationFirstDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lp_clear_history_dialog_title)
                .setMessage(R.string.lp_end_conversation_first)
                .setPositiveButton(R.string.lp_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                })
                .create();
    }
}
