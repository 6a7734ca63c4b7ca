/*
 * Binds a FingerprintReprintLoginDialogFragment to its inflated layout. Each required view is
 * found by id in source and assigned to a fragment field. Clicks on the positive and negative
 * buttons are forwarded to the fragment's handlers. Two lists are also built: a status group of
 * seven views and a default group of four. unbind undoes all of this, and it throws if it is
 * called after the binding is already cleared.
 */
package com.dalribex.login.fingerprintlogin;

import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.Unbinder;

import app.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class FingerprintReprintLoginDialogFragment_ViewBinding implements Unbinder {
  /**
   * Holds the bound fragment until unbind; null afterwards, which is how a repeated unbind is
   * detected.
   */
  private FingerprintReprintLoginDialogFragment target;

  /**
   * Retained only so that unbind can detach the click listeners from these two views.
   */
  private View positiveButtonView;
  private View negativeButtonView;

  public FingerprintReprintLoginDialogFragment_ViewBinding(final FingerprintReprintLoginDialogFragment fragment,
      View source) {
    this.target = fragment;

    // Required lookups: if the id is absent or the view cannot be cast to the requested type, an
    // exception naming the field is thrown.
    fragment.mFingerprintStatusIcon = Utils.findRequiredViewAsType(source, R.id.image_fingerprint_icon, "field 'mFingerprintStatusIcon'", ImageSwitcher.class);
    fragment.mFingerprintTitleText = Utils.findRequiredViewAsType(source, R.id.text_fingerprint_dialog_title, "field 'mFingerprintTitleText'", TextView.class);
    fragment.mFingerprintContentText = Utils.findRequiredViewAsType(source, R.id.text_fingerprint_dialog_content, "field 'mFingerprintContentText'", TextView.class);
    fragment.mFingerprintStatusText = Utils.findRequiredViewAsType(source, R.id.text_fingerprint_status, "field 'mFingerprintStatusText'", TextSwitcher.class);

    // One lookup serves both the field assignment and the listener registration, and its message
    // mentions both the field and the handler method.
    View positiveButtonBase = Utils.findRequiredView(source, R.id.button_fingerprint_positive, "field 'mFingerprintPositiveButton' and method 'onPositiveButtonClicked'");
    fragment.mFingerprintPositiveButton = Utils.castView(positiveButtonBase, R.id.button_fingerprint_positive, "field 'mFingerprintPositiveButton'", TextView.class);
    this.positiveButtonView = positiveButtonBase;
    // The debouncing listener ignores clicks that arrive before the previous one has been handled,
    // so repeated taps reach onPositiveButtonClicked once.
    positiveButtonBase.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        fragment.onPositiveButtonClicked();
      }
    });

    View negativeButtonBase = Utils.findRequiredView(source, R.id.button_fingerprint_negative, "field 'mFingerprintNegativeButton' and method 'onNegativeButtonClicked'");
    fragment.mFingerprintNegativeButton = Utils.castView(negativeButtonBase, R.id.button_fingerprint_negative, "field 'mFingerprintNegativeButton'", TextView.class);
    this.negativeButtonView = negativeButtonBase;
    negativeButtonBase.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        fragment.onNegativeButtonClicked();
      }
    });
    fragment.mFingerprintContainerLayout = Utils.findRequiredViewAsType(source, R.id.fingerprint_container, "field 'mFingerprintContainerLayout'", RelativeLayout.class);
    fragment.mFingerprintProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar_fingerprint_dialog, "field 'mFingerprintProgressBar'", ProgressBar.class);

    // Views are looked up again by id rather than taken from the fields. Required lookups cannot
    // yield null, so all seven stay in the list in the order shown.
    fragment.mStatusDialogViews = Utils.listFilteringNull(new View[]{
      Utils.findRequiredView(source, R.id.text_fingerprint_dialog_title, "field 'mStatusDialogViews'"),
      Utils.findRequiredView(source, R.id.fingerprint_container, "field 'mStatusDialogViews'"),
      Utils.findRequiredView(source, R.id.text_fingerprint_dialog_content, "field 'mStatusDialogViews'"),
      Utils.findRequiredView(source, R.id.image_fingerprint_icon, "field 'mStatusDialogViews'"),
      Utils.findRequiredView(source, R.id.text_fingerprint_status, "field 'mStatusDialogViews'"),
      Utils.findRequiredView(source, R.id.button_fingerprint_negative, "field 'mStatusDialogViews'"),
      Utils.findRequiredView(source, R.id.button_fingerprint_positive, "field 'mStatusDialogViews'")});
    // A subset of the status group: the icon, the status text and the negative button are left
    // out.
    fragment.mDefaultDialogViews = Utils.listFilteringNull(new View[]{
      Utils.findRequiredView(source, R.id.text_fingerprint_dialog_title, "field 'mDefaultDialogViews'"),
      Utils.findRequiredView(source, R.id.fingerprint_container, "field 'mDefaultDialogViews'"),
      Utils.findRequiredView(source, R.id.text_fingerprint_dialog_content, "field 'mDefaultDialogViews'"),
      Utils.findRequiredView(source, R.id.button_fingerprint_positive, "field 'mDefaultDialogViews'")});
  }

  @Override public void unbind() {
    FingerprintReprintLoginDialogFragment fragment = this.target;
    // Checked before any clearing, so a repeated call leaves the fragment's fields as they are.
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    fragment.mFingerprintStatusIcon = null;
    fragment.mFingerprintTitleText = null;
    fragment.mFingerprintContentText = null;
    fragment.mFingerprintStatusText = null;
    fragment.mFingerprintPositiveButton = null;
    fragment.mFingerprintNegativeButton = null;
    fragment.mFingerprintContainerLayout = null;
    fragment.mFingerprintProgressBar = null;
    fragment.mStatusDialogViews = null;
    fragment.mDefaultDialogViews = null;

    // Detaching the listeners drops the references the anonymous listeners hold to the fragment.
    this.positiveButtonView.setOnClickListener(null);
    this.positiveButtonView = null;
    this.negativeButtonView.setOnClickListener(null);
    this.negativeButtonView = null;
  }
}
