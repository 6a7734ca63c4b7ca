/*
 * Shows the system BiometricPrompt for the session's user and, depending on how the prompt ends,
 * opens a FingerprintNativeImplLoginDialogFragment carrying the caller's bundle and a request code
 * for that outcome. authenticate builds the prompt, starts it with a fresh CancellationSignal, and
 * receives every callback on the context's main executor. Success, lockout, user cancellation and
 * the use-password button each map to their own code. Other errors, failed attempts and help
 * messages go only to the superclass callbacks and open no dialog.
 */
package com.dalribex.login.fingerprintlogin;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.fragment.app.FragmentManager;

import app.injection.LoginFragmentInjector;

import app.R;
import com.dalribex.login.LoginFragmentBase;

import session.SessionState;

public class FingerprintLoginHandler extends LoginFragmentBase {

    /**
     * Distinct codes handed to the dialog so it can tell which outcome opened it; they are static
     * and not final, so an assignment changes them for every handler.
     */
    protected static int requestCodeCancelled = 60;
    protected static int requestCodeSucceeded = 61;
    protected static int requestCodeLockout = 62;
    protected static int requestCodeUsePassword = 63;

    /**
     * Overwritten by each authenticate call, so it refers only to the latest prompt's signal.
     */
    private CancellationSignal cancellationSignal;

    Context context;
    SessionState session;
    FragmentManager fragmentManager;


    public FingerprintLoginHandler(Context context, SessionState session, FragmentManager fragmentManager) {
        this.context = context;
        this.session = session;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Builds a new dialog for each outcome, passes the bundle through untouched, and shows it
     * under one fixed tag in the stored FragmentManager.
     */
    private void showLoginDialog(Bundle bundle, int requestCode) {
        FingerprintNativeImplLoginDialogFragment fragment = new FingerprintNativeImplLoginDialogFragment(bundle, requestCode);
        fragment.show(fragmentManager, "TAG_FINGERPRINT_LOGIN_DIALOG_FRAGMENT");
    }

    private BiometricPrompt.AuthenticationCallback createAuthenticationCallback(Bundle bundle){
        return new BiometricPrompt.AuthenticationCallback(){
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {

                // Temporary and permanent lockout share one code. The three checks test distinct
                // constants, so at most one dialog opens per error, and error codes such as a
                // timeout open none.
                if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT || errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT) {
                    showLoginDialog(bundle, requestCodeLockout);
                }

                if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                    showLoginDialog(bundle, requestCodeCancelled);
                }

                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                showLoginDialog(bundle, requestCodeSucceeded);
                super.onAuthenticationSucceeded(result);
            }
        };
    }

    /**
     * Stores the new signal in the field before returning it; cancelling that signal calls
     * onCancelled.
     */
    private CancellationSignal createCancellationSignal(){
        cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(() -> onCancelled());
        return cancellationSignal;
    }


    private void onUsePasswordClickedApi30(Bundle bundle, DialogInterface dialogInterface, int which) {
        showLoginDialog(bundle, requestCodeUsePassword);
    }

    private static void onCancelled() {
    }

    public void authenticate(Bundle bundle) {

        BiometricPrompt biometricPrompt;

        // setAllowedAuthenticators exists only from API 30, so newer devices are limited to strong
        // biometrics while older ones take the platform default. Both branches set the negative
        // button, and both format the session's username into the description string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            biometricPrompt = new BiometricPrompt.Builder(context)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setTitle(String.format(context.getString(R.string.login_fingerprint_title)))
                    .setDescription(String.format(context.getString(R.string.login_fingerprint_content), session.getUsername()))
                    .setNegativeButton(String.format(context.getString(R.string.login_fingerprint_use_password)), context.getMainExecutor(), (dialogInterface, which) ->
                            onUsePasswordClickedApi30(bundle, dialogInterface, which))
                    .build();
        } else {
            biometricPrompt = new BiometricPrompt.Builder(context)
                    .setTitle(String.format(context.getString(R.string.login_fingerprint_title)))
                    .setDescription(String.format(context.getString(R.string.login_fingerprint_content), session.getUsername()))
                    .setNegativeButton(String.format(context.getString(R.string.login_fingerprint_use_password)), context.getMainExecutor(), (dialogInterface, which) ->
                            onUsePasswordClicked(bundle, dialogInterface, which))
                    .build();
        }

        // The signal and the callback are created anew on each call; the callback captures the
        // bundle, so any dialog it opens receives the same one.
        biometricPrompt.authenticate(createCancellationSignal(), context.getMainExecutor(),
                createAuthenticationCallback(bundle));
    }

    /**
     * Same effect as onUsePasswordClickedApi30; dialogInterface and which are not used.
     */
    private void onUsePasswordClicked(Bundle bundle, DialogInterface dialogInterface, int which) {
        showLoginDialog(bundle, requestCodeUsePassword);
    }

    /**
     * Hands this instance to the injector's fingerprint-login method, which fills its
     * dependencies.
     */
    @Override
    protected void injectDependencies(LoginFragmentInjector loginFragmentInjector) {
        loginFragmentInjector.injectFingerprintLoginFragment(this);
    }

    @Override
    public void onError(String errorKey) {

    }


    @Override
    public void onRequestFailed() {

    }
}
