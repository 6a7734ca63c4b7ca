/*
 * Picks one of two fingerprint login paths from the SDK level it is given rather than from
 * Build.VERSION.SDK_INT, so the caller decides the branch.
 */
package requests;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.dalribex.login.fingerprintlogin.FingerprintLoginHandler;
import com.dalribex.login.fingerprintlogin.FingerprintReprintLoginDialogFragment;

import session.SessionState;

/**
 * Opens the fingerprint login: the system's biometric prompt from Android 9 on, the in-dialog
 * sensor before that.
 */
public final class RequestDialog {
    private final int sdkInt;
    private final Bundle args;
    private final FragmentManager fragmentManager;
    private final Context context;
    private final SessionState session;

    public RequestDialog(int sdkInt, Bundle args, FragmentManager fragmentManager, Context context,
                         SessionState session) {
        this.sdkInt = sdkInt;
        this.args = args;
        this.fragmentManager = fragmentManager;
        this.context = context;
        this.session = session;
    }

    public void showDialog() {
        // P is API 28: for example 28 or above starts FingerprintLoginHandler with the args, while
        // 27 or below shows the reprint dialog fragment.
        if (sdkInt >= Build.VERSION_CODES.P) {
            new FingerprintLoginHandler(context, session, fragmentManager).authenticate(args);
        } else {
            // The fragment is added under this tag, so the fragment manager can find it again by
            // that name.
            FingerprintReprintLoginDialogFragment.newInstance(args)
                    .show(fragmentManager, "TAG_FINGERPRINT_LOGIN_DIALOG_FRAGMENT");
        }
    }
}
