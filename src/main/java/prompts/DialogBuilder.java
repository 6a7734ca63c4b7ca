/*
 * Wraps one MaterialDialog.Builder made for the given activity; every setter passes its value to
 * that builder and returns this so calls chain, and show builds and displays the dialog. create
 * and useDefaults change nothing and only return this, so a chain works the same with or without
 * them.
 */
package prompts;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Builds the app's message dialogs.
 */
public final class DialogBuilder {
    private final MaterialDialog.Builder builder;

    public DialogBuilder(Activity activity) {
        builder = new MaterialDialog.Builder(activity);
    }

    public DialogBuilder create() {
        return this;
    }

    public DialogBuilder useDefaults() {
        return this;
    }

    public DialogBuilder title(int title) {
        builder.title(title);
        return this;
    }

    /**
     * The content is a string resource formatted with formatArgs; message below sets literal text
     * instead.
     */
    public DialogBuilder content(int content, Object... formatArgs) {
        builder.content(content, formatArgs);
        return this;
    }

    public DialogBuilder message(String message) {
        builder.content(message);
        return this;
    }

    public DialogBuilder positiveText(int text) {
        builder.positiveText(text);
        return this;
    }

    public DialogBuilder negativeText(int text) {
        builder.negativeText(text);
        return this;
    }

    public DialogBuilder cancelable(boolean cancelable) {
        builder.cancelable(cancelable);
        return this;
    }

    public DialogBuilder onPositive(MaterialDialog.SingleButtonCallback callback) {
        builder.onPositive(callback);
        return this;
    }

    public DialogBuilder onNegative(MaterialDialog.SingleButtonCallback callback) {
        builder.onNegative(callback);
        return this;
    }

    public MaterialDialog show() {
        return builder.show();
    }
}
