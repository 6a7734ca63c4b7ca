package mvp;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.dalribex.wrapper.WebViewFragment;
import com.dalribex.wrapper.js.JsBridge;

import app.injection.LoginFragmentInjector;
import application.App;
import butterknife.ButterKnife;
import butterknife.Unbinder;
import modules.LoginFragmentModule;
import session.SessionState;

/**
 * A login screen with a presenter. On attach it is injected from the app's graph and becomes the
 * presenter's view; its views are bound once created.
 */
public abstract class MvpFragment<V, P extends MvpPresenter<V>> extends DialogFragment {
    P presenter;
    private Unbinder unbinder;

    protected abstract void injectDependencies(LoginFragmentInjector injector);

    private App getApp() {
        return (App) requireContext().getApplicationContext();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        injectDependencies(getApp().getComponent().loginFragmentSubcomponent(new LoginFragmentModule(this)));
        presenter.attachView((V) this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
    }

    @Override
    public void onDestroyView() {
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        presenter.detachView();
        super.onDetach();
    }

    public P getPresenter() {
        return presenter;
    }

    /**
     * Where the login keeps the user's name, the device's PIN and whether this is the first setup.
     */
    public SessionState getLoginStore() {
        return getApp().getComponent().getSessionStore();
    }

    /**
     * The page of the wrapper that hosts this login.
     */
    public JsBridge getPageController() {
        WebViewFragment wrapper = (WebViewFragment) requireActivity().getSupportFragmentManager()
                .findFragmentByTag("TAG_WRAPPER_FRAGMENT");
        return wrapper.getJsBridge();
    }
}
