package modules;

import androidx.fragment.app.Fragment;

/**
 * Names the login screen that a login injector is made for.
 */
public final class LoginFragmentModule {
    final Fragment fragment;

    public LoginFragmentModule(Fragment fragment) {
        this.fragment = fragment;
    }
}
