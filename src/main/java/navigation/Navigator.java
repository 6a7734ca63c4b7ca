package navigation;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.dalribex.wrapper.WebViewFragment;
import com.urbanairship.UAirship;

import session.SessionState;

/**
 * Moves the wrapper's web view between its pages: home, a reload, the stored deep link, and the
 * web login flow.
 */
public final class Navigator {
    public interface Listener {
        void startLogin();
    }

    private final FragmentActivity activity;
    private final Listener listener;
    private final SessionState session;
    private boolean enabled = true;

    public Navigator(Activity activity, SessionState session) {
        this.activity = (FragmentActivity) activity;
        this.listener = (Listener) activity;
        this.session = session;
    }

    /**
     * Loads the url in the wrapper's page, which is up by then: the start URL's path
     * (WrapperActivity.navigateTo) is closed once the page is ready.
     */
    private void navigate(String url) {
        if (enabled && url != null && !url.isEmpty()) {
            ((WebViewFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("TAG_WRAPPER_FRAGMENT")).loadUrl(url);
        }
    }

    public void goHome() {
        navigate(session.getProductionUri());
    }

    public void reloadUrl(String url) {
        navigate(url);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Keeps the push channel of this device in the session, so that it is sent to the page.
     */
    public void ensureRegistered() {
        if (session.getChannelId() == null) {
            session.setChannelId(UAirship.shared().getChannel().getId());
        }
    }

    public boolean shouldOpenDeepLink(boolean sessionValid, boolean deepLinkPending) {
        return sessionValid && !deepLinkPending && session.isDeepLinkReady();
    }

    public void openDeepLink() {
        navigate(session.getDeepLink());
    }

    public void startFlow(String url) {
        listener.startLogin();
    }
}
