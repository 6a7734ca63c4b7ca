/*
 * Binds BaseActivity's snackbar view from a source view and clears it again on unbind.
 */
package com.dalribex.ui.base;

import android.view.View;

import butterknife.Unbinder;

import app.R;
import com.dalribex.ui.common.widget.CustomSnackbar;

import butterknife.internal.Utils;

public class BaseActivity_ViewBinding implements Unbinder {
    private BaseActivity target;

    public BaseActivity_ViewBinding(BaseActivity target, View source) {
        this.target = target;

        // Fails with an exception if the layout lacks R.id.custom_snackbar_internet_connection or
        // the view is not a CustomSnackbar.
        target.mSnackbar = Utils.findRequiredViewAsType(source, R.id.custom_snackbar_internet_connection, "field 'mSnackbar'", CustomSnackbar.class);
    }

    @Override
    public void unbind() {
        BaseActivity target = this.target;
        // A second unbind throws, because the first call nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSnackbar = null;
    }
}
