/*
 * Binds a message bubble sent by the consumer: its text, its delivery state as text or an icon, an
 * error icon that retries sending, its accessibility text and its colours. The constructor reads a
 * config integer that picks icon or text mode. It also fills the static state texts, so every new
 * holder overwrites values that all holders share. applyMetadata reads the state from a Bundle and
 * passes it to bindState. bindState sets visibility, the text or icon, and the error view, then
 * rebuilds the accessibility text. Subclasses override bindText, applyBubbleStyle and
 * getResendErrorCode to change how content is shown and how a retry is sent.
 */
package app.chat.viewholder;

import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.R;
import app.chat.ChatMessage;
import config.ConfigReader;
import app.resources2.ApiClientHolder;
import viewholder.MessageViewHolder;
import chat.BaseMessage;
import chat.ChatManager;
import core.LivePersonCore;
import app.ui.style.ViewColors;
import app.utils.EmojiUtils;

/**
 * ViewHolder for consumer message that save the message text box.
 */
public class BaseConsumerViewHolder extends MessageViewHolder {

	/**
	 * In TEXT mode only the state text view is shown or hidden; in ICON mode only the icon view
	 * is, though bindState still writes the text.
	 */
	private enum StateDisplayMode {
		ICON, TEXT
	}

	/**
	 * Static, so it is shared by every holder and reloaded by each constructor; getStateText reads
	 * index 0 sent, 1 received, 2 read, 3 error, 4 pending or queued.
	 */
	protected static String[] stateTexts;
	/**
	 * 0 selects text mode. Higher values allow more distinct icons in getStateIconRes: 1 gives
	 * sending and sent, 2 adds received, 3 or more adds read.
	 */
	protected static int iconSetting;
	protected ChatMessage.MessageType messageDirection;
	protected StateDisplayMode displayMode;
	protected ImageView stateIconView;
	protected TextView stateTextView;
	protected ImageView errorView;

	/**
	 * Base consumer view holder c'tor.
	 *
	 * @param view
	 *            the view of the message.
	 */
	public BaseConsumerViewHolder(View view, ChatMessage.MessageType direction) {
		super(view);
		messageDirection = direction;
		stateTextView = view.findViewById(R.id.lpui_message_state_text);
		stateIconView = view.findViewById(R.id.lpui_message_state_icon);
		errorView = view.findViewById(R.id.lpui_message_error);
		iconSetting = ConfigReader.getInteger(R.integer.message_receive_icons);
		// Both branches load the same string array; only the display mode differs.
		if (iconSetting == 0) {
			displayMode = StateDisplayMode.TEXT;
			stateTexts = stateTextView.getResources().getStringArray(R.array.message_receive_text);
		} else {
			displayMode = StateDisplayMode.ICON;
			stateTexts = stateTextView.getResources().getStringArray(R.array.message_receive_text);
		}
	}

	@Override
	public void applyMetadata(Bundle state, BaseMessage messageData) {
		super.applyMetadata(state, messageData);
		// -1 means the Bundle holds no state, and the state is then left as it was. Any other
		// value must be a valid MessageState ordinal, or the values() lookup throws.
		int stateValue = state.getInt("EXTRA_MESSAGE_STATE", -1);
		if (stateValue > -1) {
			// Looking up values() at the stored ordinal gives back messageDirection itself.
			bindState(ChatMessage.MessageState.values()[stateValue],
					ChatMessage.MessageType.values()[messageDirection.ordinal()], messageData);
		}
		updateAccessibilityText();
	}

	@Override
	public void updateAccessibilityText() {
		String name = ApiClientHolder.instance.getApplicationContext().getResources().getString(R.string.lp_accessibility_you);
		// Joins the localized "you" label, the message text, the timestamp and the state text. The
		// state text is included in ICON mode too, because bindState sets it in both modes.
		String msg = name + ": " + messageTextView.getText().toString() + ", " + timestampText + " " + stateTextView.getText().toString();
		setAccessibilityText(msg);
	}

	/**
	 * Lower settings fall back to the nearest earlier icon. For example, with iconSetting 2 a READ
	 * message shows the received icon, and with 1 it shows the sent icon.
	 */
	private int getStateIconRes(ChatMessage.MessageState state) {
		switch (state) {
			case SENT:
				if (iconSetting >= 1) {
					return R.drawable.lpmessaging_ui_ic_msg_sent;
				}
				break;
			case RECEIVED:
				if (iconSetting >= 2) {
					return R.drawable.lpmessaging_ui_ic_msg_received;
				} else if (iconSetting == 1) {
					return R.drawable.lpmessaging_ui_ic_msg_sent;
				}
				break;
			case READ:
				if (iconSetting >= 3) {
					return R.drawable.lpmessaging_ui_ic_msg_read;
				} else if (iconSetting == 2) {
					return R.drawable.lpmessaging_ui_ic_msg_received;
				} else if (iconSetting == 1) {
					return R.drawable.lpmessaging_ui_ic_msg_sent;
				}
				break;
			case QUEUED:
			case PENDING:
				if (iconSetting >= 1) {
					return R.drawable.lpmessaging_ui_ic_state_sending;
				}
				break;
			default:
		}
		// Used for ERROR, unknown states and iconSetting 0, so the icon view shows nothing.
		return android.R.color.transparent;
	}

	/**
	 * Returns a string resource id that the error click shows as a Toast; -1 means no message.
	 */
	protected int getResendErrorCode(BaseMessage messageData, ChatMessage.MessageType messageType) {
		return ChatManager.getInstance().getController().resendMessage(LivePersonCore.getInstance().getConfig().getBrand(), messageData.getEventId(), messageType);
	}

	private String getStateText(ChatMessage.MessageState state) {
		switch (state) {
			case ERROR:
				return stateTexts[3];
			case PENDING:
			case QUEUED:
				return stateTexts[4];
			case READ:
				return stateTexts[2];
			case RECEIVED:
				return stateTexts[1];
			case SENT:
				return stateTexts[0];
			default:
				// Any state not listed shows an empty state text.
				return "";
		}
	}

	public void bindText(String data, final boolean isLink) {
		// Auto-linking is off, so clickable links come only from setMessageText.
		messageTextView.setAutoLinkMask(0);
		// Links are clickable only when isLink is true. setMessageText is then the only source of
		// spans, because auto-linking is off.
		messageTextView.setLinksClickable(isLink);
		if (isLink) {
			messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
			setMessageText(data);
			// The text is marked important for accessibility only if links were actually found.
			// The call is guarded because it needs API 16.
			final int importantForAccessibility = containsLinks(messageTextView) ?
					View.IMPORTANT_FOR_ACCESSIBILITY_YES :
					View.IMPORTANT_FOR_ACCESSIBILITY_NO;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				messageTextView.setImportantForAccessibility(importantForAccessibility);
			}
		} else {
			messageTextView.setText(data);
		}

		// getEmojiSizeType returns 1 for the largest size and 2 for the next size. Any other
		// result resets the view to the regular size, so a reused view does not keep an enlarged
		// size.
		if (ConfigReader.getBoolean(R.bool.is_enable_enlarge_emojis)) {
			int emojiCount = EmojiUtils.getEmojiSizeType(data);
			int emojiTextSize;
			if (emojiCount == 1) {
				emojiTextSize = (int)messageTextView.getContext().getResources().getDimension(R.dimen.xxxxlarge_text_size);
			} else if (emojiCount == 2) {
				emojiTextSize = (int)messageTextView.getContext().getResources().getDimension(R.dimen.xxxlarge_text_size);
			} else {
				emojiTextSize = (int)messageTextView.getContext().getResources().getDimension(R.dimen.regular_text_size);
			}
			// The size is given in pixels because getDimension returns pixels.
			messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, emojiTextSize);
		}
	}

	protected void setStateVisibility(int visibility) {
		switch (displayMode) {
			case TEXT:
				stateTextView.setVisibility(visibility);
				break;
			case ICON:
				stateIconView.setVisibility(visibility);
				break;
		}
	}

	public void bindState(final ChatMessage.MessageState state, final ChatMessage.MessageType messageType, final BaseMessage messageData) {
		// Queued and pending states are hidden at first and shown again after 2000 ms, whatever
		// state the view has by then.
		if(state != ChatMessage.MessageState.QUEUED && state != ChatMessage.MessageState.PENDING){
			setStateVisibility(View.VISIBLE);
		}else{
			setStateVisibility(View.GONE);
			stateTextView.postDelayed(new Runnable() {
				@Override
				public void run() {
					setStateVisibility(View.VISIBLE);
				}
			}, 2000);
		}
		switch (displayMode) {
			case TEXT:
				stateTextView.setText(getStateText(state));
				break;
			// The text is set in ICON mode as well, so the accessibility text still names the
			// state.
			case ICON:
				stateIconView.setImageResource(getStateIconRes(state));
				stateTextView.setText(getStateText(state));
				break;
		}
		// On error, a tap on the error icon retries through getResendErrorCode, which subclasses
		// can override. A Toast appears only when the result is not -1.
		if(state == ChatMessage.MessageState.ERROR){
			errorView.setVisibility(View.VISIBLE);
			getErrorView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int errorMsg = getResendErrorCode(messageData, messageType);
					if(errorMsg != -1){
						Toast.makeText(errorView.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}else{
			errorView.setVisibility(View.GONE);
		}
		updateAccessibilityText();
	}

	@Override
	public void bind() {
		super.bind();
		// Colours are applied after super.bind so they override whatever the base bind sets.
		applyBubbleStyle();
	}

	public ImageView getErrorView(){
		return errorView;
	}

	public void applyBubbleStyle() {
		ViewColors.setGradientStroke(messageTextView, R.color.consumer_bubble_stroke_color, R.dimen.consumer_bubble_stroke_width);
		ViewColors.setGradientFill(messageTextView, R.color.consumer_bubble_background_color);
		ViewColors.setTextColor(messageTextView, R.color.consumer_bubble_message_text_color);
		ViewColors.setLinkTextColor(messageTextView, R.color.consumer_bubble_message_link_text_color);
		ViewColors.setTextColor(timestampView, R.color.consumer_bubble_timestamp_text_color);
		ViewColors.setTextColor(stateTextView, R.color.consumer_bubble_state_text_color);
	}
}
