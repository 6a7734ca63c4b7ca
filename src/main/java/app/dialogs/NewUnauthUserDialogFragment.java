/*
 * Shows a dialog built from the new-unauth-user title, message and button strings, and its
 * positive button only dismisses it. It extends the androidx DialogFragment, unlike the other two
 * dialogs, so it is shown through a support FragmentManager.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.R;

public class NewUnauthUserDialogFragment extends DialogFragment {

    public static NewUnauthUserDialogFragment newInstance() {
        return new NewUnauthUserDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lp_new_unauth_user_dialog_title)
                .setMessage(R.string.lp_new_unauth_user_dialog_message)
                .setPositiveButton(R.string.lp_new_unauth_user_dialog_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Do nothing
                    }
                }).create();
    }
}
