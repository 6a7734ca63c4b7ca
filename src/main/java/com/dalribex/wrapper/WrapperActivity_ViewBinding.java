package com.dalribex.wrapper;

import android.view.View;

import com.paddypower.sportsbook.u.inhouse.R;
import com.dalribex.ui.base.BaseActivity_ViewBinding;
import com.dalribex.ui.common.widget.RateMyApp;

import binding.ViewFinder;

public class WrapperActivity_ViewBinding extends BaseActivity_ViewBinding {
    private WrapperActivity target;

    public WrapperActivity_ViewBinding(WrapperActivity target, View source) {
        super(target, source);
        this.target = target;

        target.rateMyAppCard = ViewFinder.findRequiredView(source, R.id.rma_container, "field 'rateMyAppCard'", RateMyApp.class);
    }

    @Override
    public void a() {
        WrapperActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rateMyAppCard = null;

        super.a();
    }
}
