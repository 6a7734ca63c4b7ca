package app.chat.viewholder;

import android.view.View;

import viewholder.MessageViewHolder;
import app.R;
import app.ui.style.ViewColors;

/**
 * Text view holder for consumer messages.
 */
public class ConsumerTextViewHolder extends MessageViewHolder {

	protected int stateValue;

	/**
	 * Text view holder c'tor
	 *
	 * @param itemView
	 *            the view of the message
	 */
	public ConsumerTextViewHolder(View itemView) {
		super(itemView);
		// The color is applied once at construction, not on each bind.
		applyTextColor();
	}

	@Override
	public void updateAccessibilityText() {
		// The label is the message text alone, without sender, time or state.
		String message = messageTextView.getText().toString();
		setAccessibilityText(message);
	}

	public void applyTextColor() {
		ViewColors.setTextColor(messageTextView, R.color.conversation_controller_message_text_color);
	}

	public void setStateValue(int stateValue) {
		this.stateValue = stateValue;
	}
}
