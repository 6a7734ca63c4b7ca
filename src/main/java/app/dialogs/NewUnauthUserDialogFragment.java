package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.resources.LpStrings;

/**
 * Information-only dialog built on the androidx DialogFragment. Its single button only closes it.
 */
public class NewUnauthUserDialogFragment extends DialogFragment {

    public static NewUnauthUserDialogFragment newInstance() {
        return new NewUnauthUserDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        return new AlertDialog.Builder(D())
                .setTitle(LpStrings.lp_new_unauth_user_dialog_title)
                .setMessage(LpStrings.lp_new_unauth_user_dialog_message)
                .setPositiveButton(LpStrings.lp_new_unauth_user_dialog_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Do nothing
                    }
                }).create();
    }
}
