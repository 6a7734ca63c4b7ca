/*
 * Lists the login screens that one login injector can fill. Each method takes one screen type; the
 * implementation sets a login presenter on every type except ForceUpdateFragment, and analytics on
 * some of them.
 */
package app.injection;

import com.dalribex.login.LoginFragmentBase;

import com.dalribex.login.PinLoginDialogFragment;
import com.dalribex.login.fingerprintlogin.FingerprintLoginHandler;
import com.dalribex.login.fingerprintlogin.FingerprintNativeImplLoginDialogFragment;
import com.dalribex.login.fingerprintlogin.FingerprintReprintLoginDialogFragment;
import com.dalribex.refactor.update.ForceUpdateFragment;

/**
 * Member injection for the login screens. The fingerprint methods take a FingerprintLoginHandler
 * and two dialog fragment types.
 */
public interface LoginFragmentInjector {
    /**
     * The base login view receives only a presenter.
     */
    void injectLoginView(LoginFragmentBase view);
    void injectPinLoginFragment(PinLoginDialogFragment pinLoginFragment);
    /**
     * The only method here whose target gets no presenter.
     */
    void injectForceUpdateFragment(ForceUpdateFragment forceUpdateFragment);

    void injectFingerprintLoginFragment(FingerprintLoginHandler fingerprintLoginHandler);
    void injectFingerprintReprintFragment(FingerprintReprintLoginDialogFragment fingerprintLoginReprintFragment);
    void injectFingerprintNativeFragment(FingerprintNativeImplLoginDialogFragment fingerprintLoginNativeFragment);
}
