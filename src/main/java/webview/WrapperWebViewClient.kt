/*
 * Logs SSL errors and navigation requests, lets UrlHandler act on links that match the home
 * action, and loads every requested URL in the same web view.
 */
package webview

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import logging.ErrorLogger

class WrapperWebViewClient : WebViewClient() {
    private val tag = WrapperWebViewClient::class.java.simpleName

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        ErrorLogger.info("$tag onReceivedSslError:  $error")
        // After logging, the error passes to the default WebViewClient handling.
        super.onReceivedSslError(view, handler, error)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        ErrorLogger.info("$tag shouldOverrideUrlLoading: " + request.url.toString())


        if (UrlHandler.matchesAction(request.url.toString(), "home")) {
            val url = request.url.toString()
            UrlHandler.handleAction(url, "home")
        }

        // The URL is loaded here even after the home action runs, and returning true stops the
        // WebView from loading it a second time on its own.
        view.loadUrl(request.url.toString())
        return true
    }



}
