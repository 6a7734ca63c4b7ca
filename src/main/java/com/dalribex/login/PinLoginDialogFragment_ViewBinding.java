/*
 * Connects a PinLoginDialogFragment to the views found under a source view, and later removes
 * those links. The constructor looks up each required view by id, casts it into a fragment field,
 * and wires two buttons to fragment methods through debouncing click listeners. unbind then nulls
 * the same fields and detaches both listeners. Construction must come before unbind, and unbind
 * succeeds only once per instance.
 */
package com.dalribex.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import app.R;
import com.dalribex.ui.common.widget.PinView;


public class PinLoginDialogFragment_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; a null value marks the binding as already released.
     */
    private PinLoginDialogFragment target;

    /**
     * Kept only so unbind can detach the click listener from the normal-login button.
     */
    private View normalLoginView;

    /**
     * Kept only so unbind can detach the click listener from the OK button.
     */
    private View pinOkView;

    public PinLoginDialogFragment_ViewBinding(PinLoginDialogFragment target, View source) {
        this.target = target;

        // Reused for the two views that get click listeners, since each is first needed as a plain
        // View.
        View view;
        // findRequiredViewAsType throws when the id is missing under source or the view has
        // another type; the quoted text names the field in that error.
        target.layoutPinDialog = Utils.findRequiredViewAsType(source, R.id.layout_pin_dialog, "field 'layoutPinDialog'", RelativeLayout.class);
        target.mPinLoginContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_pin_login_container, "field 'mPinLoginContainerLayout'", ConstraintLayout.class);
        target.mDialogContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_dialog_container, "field 'mDialogContainerLayout'", RelativeLayout.class);
        target.mBrandLogoImage = Utils.findRequiredViewAsType(source, R.id.image_brand_logo, "field 'mBrandLogoImage'", ImageView.class);
        target.mPinLoginProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar_pin_login, "field 'mPinLoginProgressBar'", ProgressBar.class);
        target.mPinDetailsText = Utils.findRequiredViewAsType(source, R.id.text_pin_login_details, "field 'mPinDetailsText'", TextView.class);
        target.mPinEditText = Utils.findRequiredViewAsType(source, R.id.edit_text_pin_login, "field 'mPinEditText'", PinView.class);
        target.mLoginErrorDetailsText = Utils.findRequiredViewAsType(source, R.id.text_pin_login_error_details, "field 'mLoginErrorDetailsText'", TextView.class);
        // This id both fills a field and receives a click handler, so it is looked up as a plain
        // View and cast separately.
        view = Utils.findRequiredView(source, R.id.button_normal_login, "field 'mNormalLoginButton' and method 'onNormalLoginButtonClicked'");
        target.mNormalLoginButton = Utils.castView(view, R.id.button_normal_login, "field 'mNormalLoginButton'", TextView.class);
        normalLoginView = view;
        // ButterKnife's DebouncingOnClickListener ignores a second click that arrives before its
        // posted re-enable runs, so a quick double tap calls the fragment method once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onNormalLoginButtonClicked();
            }
        });
        target.mDialogTitleText = Utils.findRequiredViewAsType(source, R.id.text_dialog_title, "field 'mDialogTitleText'", TextView.class);
        target.mDialogDetailsText = Utils.findRequiredViewAsType(source, R.id.text_dialog_details, "field 'mDialogDetailsText'", TextView.class);
        // The OK button has no field; only its click handler is bound.
        view = Utils.findRequiredView(source, R.id.button_pin_ok, "method 'onConfirmButtonClicked'");
        pinOkView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onConfirmButtonClicked();
            }
        });
        // Collects the PIN input, the PIN details text and the normal-login button into one list.
        // listFilteringNull drops nulls, but findRequiredView has already thrown for any missing
        // view.
        target.mPinInputDialogViews = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.edit_text_pin_login, "field 'mPinInputDialogViews'"), Utils.findRequiredView(source, R.id.text_pin_login_details, "field 'mPinInputDialogViews'"), Utils.findRequiredView(source, R.id.button_normal_login, "field 'mPinInputDialogViews'"));
    }

    @Override
    public void unbind() {
        PinLoginDialogFragment target = this.target;
        // A second unbind throws instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.layoutPinDialog = null;
        target.mPinLoginContainerLayout = null;
        target.mDialogContainerLayout = null;
        target.mBrandLogoImage = null;
        target.mPinLoginProgressBar = null;
        target.mPinDetailsText = null;
        target.mPinEditText = null;
        target.mLoginErrorDetailsText = null;
        target.mNormalLoginButton = null;
        target.mDialogTitleText = null;
        target.mDialogDetailsText = null;
        target.mPinInputDialogViews = null;
        // The anonymous listeners capture the fragment, so removing them stops the views from
        // keeping it reachable after unbinding.
        normalLoginView.setOnClickListener(null);
        this.normalLoginView = null;
        pinOkView.setOnClickListener(null);
        this.pinOkView = null;
    }
}
