/*
 * Extends the base binding to also bind WrapperActivity's rate-app card and clear it on unbind.
 */
package com.dalribex.wrapper;

import android.view.View;

import app.R;
import com.dalribex.ui.base.BaseActivity_ViewBinding;
import com.dalribex.ui.common.widget.RateMyApp;

import butterknife.internal.Utils;

public class WrapperActivity_ViewBinding extends BaseActivity_ViewBinding {
    private WrapperActivity target;

    public WrapperActivity_ViewBinding(WrapperActivity target, View source) {
        super(target, source);
        this.target = target;

        // Fails with an exception if R.id.rma_container is missing or is not a RateMyApp.
        target.rateMyAppCard = Utils.findRequiredViewAsType(source, R.id.rma_container, "field 'rateMyAppCard'", RateMyApp.class);
    }

    @Override
    public void unbind() {
        WrapperActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clears this class's field before super.unbind clears the snackbar. A second call throws
        // here, before the base class runs.
        target.rateMyAppCard = null;

        super.unbind();
    }
}
