/*
 * Hosts a web view inside a fragment and hands its setup, URL loading and dismiss-button
 * visibility to a WebViewController built over the base class's web view. The hosting context
 * supplies the WrapperCallback in onAttach, which the framework runs before onCreate. onCreate
 * then builds the controller and initialises it with that callback, so the callback must be
 * assigned by then. The companion forwards navigation logging and action matching to UrlHandler
 * and touches no fragment state.
 */
package com.dalribex.wrapper

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.R
import base.BaseWebViewFragment
import logging.ErrorLogger
import webview.UrlHandler
import webview.WebViewController
import webview.WrapperCallback

class GameWrapperFragment : BaseWebViewFragment() {

    companion object WrapperCompanion {

        private val TAG = GameWrapperFragment::class.java.simpleName

        fun getLogTag(): String = TAG

        fun logNavigation(previousUrl: String, url: String, action: String, extraHeaders: Map<String, String>) {
            UrlHandler.handleNavigation(previousUrl, url, action, extraHeaders)
        }

        fun matchesAction(url: String, action: String): Boolean {
            return UrlHandler.matchesAction(url, action)
        }

        fun createInstance(): GameWrapperFragment {
            return GameWrapperFragment()
        }

    }

    /**
     * Created in onCreate, so loadUrl, getButtonVisibility and setButtonVisibility must not be
     * called before that step has run.
     */
    private lateinit var mGameWrapperWebView: WebViewController
    private lateinit var mGameWrapperCallback: WrapperCallback

    val viewCache = mutableMapOf<Int, View?>()

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mGameWrapperWebView = WebViewController(getWebView())
        mGameWrapperWebView.initWebView(R.drawable.xsell_close_button, mGameWrapperCallback)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast throws ClassCastException when the context does not implement
            // WrapperCallback; that case is only logged, and the field stays unassigned.
            mGameWrapperCallback = context as WrapperCallback
        } catch (ex: ClassCastException) {
            ErrorLogger.logException(ex)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // The view from the base class is asserted non-null with !!, then given focus in the
        // downward direction before it is returned.
        return super.onCreateView(inflater, container, savedInstanceState)!!.apply {
            requestFocus(View.FOCUS_DOWN)
        }
    }

    fun getButtonVisibility(): Int {
        return mGameWrapperWebView.getButtonVisibility()
    }

    fun loadUrl(url: String, extraHeaders: Map<String, String>) {
        mGameWrapperWebView.loadUrl(url, extraHeaders)
    }

    fun setButtonVisibility(visibility: Int) {
        mGameWrapperWebView.setButtonVisibility(visibility)
    }


    override fun onDestroyView() {
        super.onDestroyView()


        // The cache is emptied each time the view is destroyed, so no entry outlives the view it
        // was stored for.
        clearViewCache()
    }

    fun clearViewCache() {

        viewCache.clear()
    }
}
