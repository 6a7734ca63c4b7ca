/*
 * Builds a gray card with black prompt text in code; show is the only method here that changes its
 * visibility, so hiding it is left to the layout or to callers.
 */
package com.dalribex.ui.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.R;

/**
 * The card that asks the user to rate the app.
 */
public class RateMyApp extends TextView {
    public RateMyApp(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.rate_my_app_prompt);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }
}
