package com.dalribex.ui.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The PIN entry field; its length comes from the layout's maxLength.
 */
public class PinView extends AppCompatEditText {
    private final int defaultColor;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultColor = getCurrentTextColor();
    }

    public int getNumberOfDigits() {
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                return ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        return 4;
    }

    public void clearPin() {
        setText(null);
        markInvalid(false, false);
    }

    /**
     * Shows the PIN in red while it is invalid; with shake set, the field also shakes once.
     */
    public void markInvalid(boolean invalid, boolean shake) {
        setTextColor(invalid ? Color.RED : defaultColor);
        if (shake) {
            animate().translationX(20).setDuration(50).withEndAction(() -> animate().translationX(0).setDuration(50));
        }
    }
}
