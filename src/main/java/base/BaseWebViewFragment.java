package base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

/**
 * A fragment that shows one web view, in a RelativeLayout that can lay views over it. The web view
 * is made in onCreate, so it exists before the fragment's view does, and lives until onDestroy.
 */
public abstract class BaseWebViewFragment extends Fragment {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        RelativeLayout root = new RelativeLayout(requireContext());
        root.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return root;
    }

    @Override
    public void onDestroy() {
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    public WebView getWebView() {
        return webView;
    }

    public boolean isFragmentAdded() {
        return isAdded();
    }

    public boolean isWebViewReady() {
        return webView != null && getView() != null;
    }

    public boolean isWrapperVisible() {
        return isAdded() && !isHidden();
    }

    public boolean isInactive() {
        return !isResumed();
    }
}
