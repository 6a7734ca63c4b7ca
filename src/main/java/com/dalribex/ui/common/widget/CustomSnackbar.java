/*
 * Builds a dark bar in code, with a white no-internet message and a retry button; callers show or
 * hide it, and a retry press goes to the registered callback.
 */
package com.dalribex.ui.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.R;

/**
 * The bar that tells the user the device is offline, with a retry that reloads the page.
 */
public class CustomSnackbar extends LinearLayout {
    public interface ConnectivityChangeCallback {
        void onReloadUrl();
    }

    private ConnectivityChangeCallback callback;

    public CustomSnackbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.DKGRAY);
        TextView message = new TextView(context);
        message.setText(R.string.msg_no_internet_connection);
        message.setTextColor(Color.WHITE);
        // Width 0 with weight 1 lets the message take all the space the button leaves.
        addView(message, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button retry = new Button(context);
        retry.setText(R.string.action_retry);
        retry.setOnClickListener(view -> {
            // Until a callback is registered, a retry press does nothing.
            if (callback != null) {
                callback.onReloadUrl();
            }
        });
        addView(retry);
    }

    public void setConnectivityChangeCallback(ConnectivityChangeCallback callback) {
        this.callback = callback;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE also frees the bar's space in the layout, unlike INVISIBLE.
        setVisibility(View.GONE);
    }
}
