/*
 * Watches a wrapped WebView's navigation, hands special URLs to the host, and tracks a login flow.
 * shouldOverrideUrlLoading sends bankid links to an external app, game launch URLs to the host,
 * and openMessenger URLs to a cookie check, and lets other URLs load. loginPhase carries one login
 * across three callbacks. It goes from 0 to 1 when a loginStatus=SUCCESS URL is overridden, from 1
 * to 2 when such a page starts, and back to 0, with onLoginComplete, when it finishes.
 * EvdeDexController.requestCode links handleSsoId with onPageFinished.
 */
package app.webview

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.auth.EvdeDexController
import browser.CookieHelper
import browser.IntentUtil
import app.R
import com.dalribex.wrapper.GameWrapperFragment
import com.dalribex.wrapper.WebViewFragment
import com.dalribex.wrapper.WrapperActivity
import webview.WrapperCallback

class WrapperWebClient(wrapperFragment: WebViewFragment) : WebViewClient() {
    private val wrapperFragment: WebViewFragment = wrapperFragment
    private val callbacks: WrapperCallback = wrapperFragment.webViewHost
    /**
     * Moves only forward through 0, 1 and 2, one step per callback, and only for URLs carrying
     * loginStatus=SUCCESS.
     */
    private var loginPhase = 0

    private fun isBankIdUri(uri: Uri): Boolean {
        val scheme = uri.scheme
        return scheme != null && scheme.equals("bankid", ignoreCase = true)
    }

    private fun hasLoginSuccess(url: String): Boolean {
        val sanitizer = UrlQuerySanitizer(url)
        val value = sanitizer.getValue("loginStatus")
        return value == "SUCCESS"
    }

    private fun hasOpenMessenger(url: String): Boolean {
        val sanitizer = UrlQuerySanitizer(url)
        val value = sanitizer.getValue("openMessenger")
        // Matches only the exact lowercase text "true".
        return value == java.lang.Boolean.TRUE.toString()
    }

    private fun openBankIdApp(view: WebView, url: String) {
        // The cast throws ClassCastException unless the WebView was built with a WrapperActivity
        // context.
        val wrapperActivity : WrapperActivity = view.context as WrapperActivity
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The intent is started only if some app can handle it; otherwise a snackbar is shown.
        if (IntentUtil.canHandle(wrapperActivity, intent)) {
            wrapperActivity.startActivity(intent)
        } else {
            callbacks.showSnackbarMessage(R.string.bankid_app_not_found_details)
        }
    }

    private fun handleSsoId(url: String) {
        val ssoId = CookieHelper.getCookie(url, "ssoid")
        // Without the cookie the code becomes 20, and onPageFinished later turns 20 into 21 and
        // posts UNAUTHENTICATED once the initial URL finishes. With the cookie it becomes 23 and
        // the host is asked to log in.
        if (ssoId == null) {
            EvdeDexController.requestCode = 20
            return
        }
        EvdeDexController.requestCode = 23
        callbacks.onRequireLogin()
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Resetting to 0 before the callback lets a later success URL start a new sequence.
        if (hasLoginSuccess(url) && loginPhase == 2) {
            loginPhase = 0
            callbacks.onLoginComplete()
        }

        if (url == EvdeDexController.initialUrl) {
            // The messenger was requested before an SSO id was available
            if (EvdeDexController.requestCode == 20) {
                EvdeDexController.requestCode = 21
                wrapperFragment.getJsBridge().postStatus("UNAUTHENTICATED")
            }
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        if (hasLoginSuccess(url) && loginPhase == 1) {
            loginPhase = 2
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        super.onReceivedSslError(view, handler, error)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // WebView calls this off the UI thread, so the check is posted to the UI thread. It is
        // skipped when the fragment has no activity, and super's response is returned unchanged.
        wrapperFragment.activity?.let { activity ->
            activity.runOnUiThread { dispatchRequest(this@WrapperWebClient, request, view) }
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        when {
            isBankIdUri(uri) -> {
                openBankIdApp(view, url)
                return true
            }

            GameWrapperFragment.matchesAction(url, "launch") -> {
                callbacks.launchGame(url)
                return true
            }

            else -> {
                if (hasLoginSuccess(url) && loginPhase == 0) {
                    loginPhase = 1
                }

                if (hasOpenMessenger(url)) {
                    handleSsoId(url)
                    // Returning true cancels this load, and the view also steps back one page.
                    view.goBack()
                    return true
                }

                val host = Uri.parse(url).host
                // A host containing "maintenance" only asks the host to show the wrapper; the page
                // still loads through super.
                if (host != null && host.contains("maintenance")) {
                    callbacks.showWrapperIfReady()
                }

                return super.shouldOverrideUrlLoading(view, url)
            }
        }
    }

    companion object {
        private fun dispatchRequest(client: WrapperWebClient, request: WebResourceRequest, view: WebView) {
            // Forwards only a request whose URL equals the view's current URL, and only while the
            // fragment is not inactive.
            if (!client.wrapperFragment.isInactive() && request.url.toString() == view.url) {
                client.callbacks.interceptRequest(request)
            }
        }
    }
}
