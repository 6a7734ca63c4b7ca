/*
 * Configures a WebView for script-driven pages and manages a dismiss button shown over it.
 * initWebView must run first: it sets scrolling, touch filtering, storage, JavaScript, cookies and
 * the client, and it creates the button invisible, with a click that calls the callback's goBack.
 * Each loadUrl loads the page and, unless the button is already showing, places it in the corner
 * named by the URL's dismissButtonPosition parameter, adds it to the web view's parent and shows
 * it until a delayed runnable hides it again. The button and its pending hide runnable are the
 * state these calls share.
 */
package webview

import android.annotation.SuppressLint
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat

class WebViewController(private var webView: WebView?) {

    companion object

    // Swallows touches while the touched view is not fully opaque
    private object OpaqueTouchFilter : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Any alpha below full, such as 0.5 during a fade, makes onTouch return true, so the
            // web view never sees the event.
            if (v.alpha != 1F) {
                return true
            }
            return false
        }
    }

    private class DismissClickListener(private val callback: WrapperCallback?) : View.OnClickListener {
        override fun onClick(view: View) {
            callback?.goBack()
        }
    }

    private var _dismissButton: ImageButton? = null
    private var _hideRunnable: Runnable? = null

    private fun dpToPx(dp: Int): Int {
        // Uses the system display density, so at a density of 2.0 an input of 40 gives 80 pixels;
        // Math.round rounds halves up.
        return Math.round(dp * Resources.getSystem().displayMetrics.density)
    }

    fun getButtonVisibility(): Int {
        // Throws NullPointerException if initWebView has not yet created the button.
        return _dismissButton!!.visibility
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun initWebView(dismissButtonDrawable: Int, initCallback: WrapperCallback?) {
        webView?.isHorizontalScrollBarEnabled = false
        webView?.isVerticalScrollBarEnabled = false
        webView?.setOnTouchListener(OpaqueTouchFilter)

        val settings = webView?.settings
        settings?.domStorageEnabled = true
        settings?.javaScriptCanOpenWindowsAutomatically = true


        settings?.javaScriptEnabled = true
        // The mixed content and third-party cookie setters exist only from Lollipop on; older
        // versions just enable cookies globally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }

        webView?.webViewClient =  WrapperWebViewClient()

        _dismissButton = ImageButton(webView?.context)
        _dismissButton?.background = ContextCompat.getDrawable(webView!!.context, dismissButtonDrawable)
        // The size is in raw pixels, not passed through dpToPx, and loadUrl later replaces the
        // alignment rules and margins on these same params.
        val params = RelativeLayout.LayoutParams(100, 100)
        _dismissButton?.layoutParams = params
        _dismissButton?.visibility = View.INVISIBLE
        _dismissButton?.setOnClickListener(DismissClickListener(initCallback))

    }

    fun loadUrl(url: String, extraHeaders: Map<String, String>) {
        webView?.loadUrl(url, extraHeaders)

        // An already visible button keeps both its position and its hide timer, so a second load
        // inside that window neither moves the button nor extends the timer.
        if (_dismissButton?.visibility == View.VISIBLE)
            return

        val horizontalOffScreenPadding = dpToPx(40)

        val verticalOffScreenPadding = dpToPx(43)

        // A missing parameter falls back to topRight. An unrecognised value matches no branch
        // below, so the button is left with no alignment rules and keeps its previous margins.
        var buttonPosition = Uri.parse(url).getQueryParameter("dismissButtonPosition") ?: "topRight"

        var buttonParams = _dismissButton?.layoutParams as RelativeLayout.LayoutParams
        // A value of 0 removes each rule, clearing the corner chosen by an earlier load before the
        // new one is added.
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
        when (buttonPosition) {
            "topRight" -> {
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                // At density 2.0 this gives a top margin of 86 pixels and a right margin of 80
                // pixels, pulling the button in from the corner.
                buttonParams.setMargins(0, verticalOffScreenPadding, horizontalOffScreenPadding, 0)
            }
            "topLeft" -> {
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                buttonParams.setMargins(horizontalOffScreenPadding, verticalOffScreenPadding, 0, 0)
            }
            "bottomRight" -> {
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                buttonParams.setMargins(0, 0, horizontalOffScreenPadding, verticalOffScreenPadding)
            }
            "bottomLeft" -> {
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                buttonParams.setMargins(horizontalOffScreenPadding, 0, 0, verticalOffScreenPadding)
            }
        }

        _dismissButton?.layoutParams = buttonParams

        // The web view lays its children out at x and y; its parent places the button at its corner.
        (webView?.parent as? ViewGroup)?.addView(_dismissButton)


        _dismissButton?.visibility = View.VISIBLE

        // Hide the dismiss button again after 90 seconds
        _dismissButton?.removeCallbacks(_hideRunnable)
        _hideRunnable = Runnable {
            _dismissButton?.visibility = View.INVISIBLE
        }
        _dismissButton?.postDelayed(_hideRunnable, 90000L)

    }

    fun setButtonVisibility(visibility: Int) {
        // Unlike getButtonVisibility, this does nothing when the button has not been created.
        _dismissButton?.visibility = visibility
    }

}
