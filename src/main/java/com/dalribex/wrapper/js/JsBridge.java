/*
 * Builds JSON messages for the web page and runs a script on the WebView's thread that dispatches
 * each one as a wrapper event. Most messages go through send, which carries a type and at most one
 * extra key; registerChannel and setFlag build their objects directly.
 */
package com.dalribex.wrapper.js;

import android.net.Uri;
import android.webkit.WebView;

import com.dalribex.wrapper.WebViewFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Sends the app's messages to the page. Each message is a JSON object with a "type", dispatched
 * to the page's window as a "wrapper" event whose detail is that object.
 */
public final class JsBridge {
    private final WebViewFragment fragment;

    public JsBridge(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A null key sends only the type; a null value under a key becomes JSONObject.NULL, so the
     * page still sees the key, with null.
     */
    private void send(String type, String key, Object value) {
        try {
            JSONObject message = new JSONObject().put("type", type);
            if (key != null) {
                message.put(key, value == null ? JSONObject.NULL : value);
            }
            dispatch(message.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void dispatch(String json) {
        // If the fragment has no WebView, the message is dropped.
        WebView webView = fragment.getWebView();
        if (webView != null) {
            // The JSON text is pasted in as a script object literal; post runs it on the WebView's
            // thread, where evaluateJavascript must be called.
            webView.post(() -> webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('wrapper', {detail: " + json + "}));", null));
        }
    }

    /**
     * Hands the page a message that is already JSON, such as a push.
     */
    public void sendMessage(String json, boolean silent) {
        try {
            // The JSON is parsed first so that it is embedded as an object rather than as a quoted
            // string; text that does not parse throws IllegalArgumentException.
            send("message", "data", new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void registerChannel(String channelId, String sessionChannelId, String appKey) {
        try {
            dispatch(new JSONObject().put("type", "registerChannel").put("channelId", channelId)
                    .put("sessionChannelId", sessionChannelId).put("appKey", appKey).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void respond(List<?> data) {
        send("loginResult", "data", new JSONArray(data));
    }

    public void setLoginState(Boolean loggedIn) {
        send("loginState", "loggedIn", loggedIn);
    }

    public void setFlag(String name, Boolean value) {
        try {
            // Unlike send, a null value here leaves no value key in the message.
            dispatch(new JSONObject().put("type", "flag").put("name", name).put("value", value).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void handleDeepLink(Uri link) {
        send("deepLink", "url", link.toString());
    }

    public void showPage(String page) {
        send("showPage", "page", page);
    }

    public void postStatus(String status) {
        send("status", "status", status);
    }

    public void close() {
        send("close", null, null);
    }
}
