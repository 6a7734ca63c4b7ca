package app.chat.viewholder;

import android.view.View;
import android.widget.Button;

import app.R;
import app.chat.ChatMessage;

/**
 * The agent's invitation to fill in a secure form: its text and a button that says whether the
 * form is still to be filled in or was submitted.
 */
public class FormMessageViewHolder extends AgentBubble {
    private final Button formButton;
    private final String targetId;

    public FormMessageViewHolder(View itemView, String targetId) {
        super(itemView);
        this.targetId = targetId;
        formButton = itemView.findViewById(R.id.lpui_form_button);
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
