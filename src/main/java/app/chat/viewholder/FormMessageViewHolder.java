package app.chat.viewholder;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import app.R;
import app.chat.ChatMessage;
import app.chat.MessageStore;
import app.chat.PciForm;
import app.model.MessageEventStatus;
import chat.BaseMessage;
import chat.ChatManager;

/**
 * The agent's invitation to fill in a secure form: its text and a button that says whether the
 * form is still to be filled in or was submitted. The button opens the form with new one-time
 * keys; once the form has gone on to its submitted page, the submission is sent.
 */
public class FormMessageViewHolder extends AgentBubble {
    private final Button formButton;
    private final String targetId;
    private String eventId;

    public FormMessageViewHolder(View itemView, String targetId) {
        super(itemView);
        this.targetId = targetId;
        formButton = itemView.findViewById(R.id.lpui_form_button);
        formButton.setOnClickListener(v -> {
            MessageStore messages = ChatManager.getInstance().getController().messages;
            PciForm form = messages.formStore.getFormByEventId(eventId);
            messages.loadFormKeys(form, () -> itemView.post(() -> {
                Dialog dialog = new Dialog(itemView.getContext());
                WebView page = new WebView(itemView.getContext());
                page.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (url.endsWith(PciForm.SUBMITTED_PAGE)) {
                            messages.submitForm(form, MessageEventStatus.SUBMITTED);
                            dialog.dismiss();
                        }
                    }
                });
                page.loadUrl(form.buildFormUrl());
                dialog.setContentView(page);
                dialog.show();
            }));
        });
    }

    /** The invitation's message, whose form the button opens. */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @Override
    public void applyMetadata(Bundle changes, BaseMessage message) {
        super.applyMetadata(changes, message);
        int state = changes.getInt("EXTRA_MESSAGE_STATE", -1);
        if (state > -1) {
            setFormStatus(ChatMessage.MessageState.values()[state]);
            setButtonStatus(ChatMessage.MessageState.values()[state]);
        }
    }

    public void setFormStatus(ChatMessage.MessageState state) {
        messageTextView.setEnabled(state != ChatMessage.MessageState.SUBMITTED);
    }

    public void setButtonStatus(ChatMessage.MessageState state) {
        boolean submitted = state == ChatMessage.MessageState.SUBMITTED;
        formButton.setEnabled(!submitted);
        formButton.setText(submitted ? R.string.lpmessaging_ui_form_submitted : R.string.lpmessaging_ui_fill_in_form_text_button);
    }
}
