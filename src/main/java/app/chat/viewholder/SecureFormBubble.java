/*
 * Shows a form submitted by the consumer as a fixed localized sentence that includes the form
 * title. bindText parses the message as JSON, looks up the form by invitationId in the
 * controller's form store, and takes the title from the stored form or, failing that, from the
 * message's formTitle field. applyBubbleStyle is overridden with an empty body.
 */
package app.chat.viewholder;

import android.view.View;

import app.R;
import app.chat.ChatMessage;
import app.chat.PciForm;
import logging.Logger;
import chat.ChatManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureFormBubble extends BaseConsumerViewHolder {
    private String formTitle;
    static final String TAG = SecureFormBubble.class.getSimpleName();

    public SecureFormBubble(View itemView, ChatMessage.MessageType type) {
        super(itemView, type);
        messageTextView.setText(String.format(itemView.getResources().getString(R.string.lpmessaging_ui_secure_form_consumer_submitted_message), formTitle));
    }


    @Override
    public void applyBubbleStyle() {

    }

    @Override
    public String getMessageText() {
        return messageTextView.getText().toString();
    }

    @Override
    public void bindText(String message, boolean linksClickable) {
        try {
            JSONObject obj = new JSONObject(message);
            String id = obj.getString("invitationId");
            PciForm pciForm = ChatManager.getInstance().getController().messages.formStore.getForm(id);
            // A stored form's title takes precedence over the title carried in the message.
            if (pciForm != null) {
                formTitle = pciForm.getFormTitle();
            } else {
                formTitle = obj.getString("formTitle");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.debug(TAG, "the original text is: " + message);
        }
        // The resolved title is put into the localized submitted-form string, so the raw JSON is
        // never shown.
        messageTextView.setText(String.format(this.itemView.getResources().getString(R.string.lpmessaging_ui_secure_form_consumer_submitted_message), formTitle));
    }

}
