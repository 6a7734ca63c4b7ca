package app.chat.viewholder;

import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.chat.ChatMessage;
import app.config.ConfigReader;
import app.resources2.ApiClientHolder;
import app.holder.MessageViewHolder;
import app.lpui.ArrayIds;
import app.lpui.BoolIds;
import app.lpui.ColorIds;
import app.lpui.DimenIds;
import app.lpui.DrawableIds;
import app.lpui.IntegerIds;
import app.lpui.LpStrings;
import app.lpui.ResourceIds;
import app.message.BaseMessage;
import app.messaging.ChatManager;
import app.ui.style.ViewColors;
import app.util.Emojis;

/**
 * ViewHolder for consumer message that save the message text box.
 */
public class BaseConsumerViewHolder extends MessageViewHolder {

	private enum StateDisplayMode {
		ICON, TEXT
	}

	/**
	 * Both statics are shared by every consumer holder, and each constructor overwrites them from
	 * the same config and resources.
	 */
	protected static String[] stateTexts;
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
		stateTextView = (TextView) view.findViewById(ResourceIds.lpui_message_state_text);
		stateIconView = (ImageView) view.findViewById(ResourceIds.lpui_message_state_icon);
		errorView = (ImageView) view.findViewById(ResourceIds.lpui_message_error);
		iconSetting = ConfigReader.getInteger(IntegerIds.message_receive_icons);
		// A setting of 0 selects text state and any other value selects icons. Both modes load the
		// text array because ICON mode also sets the state text, which the accessibility label
		// reads.
		if (iconSetting == 0) {
			displayMode = StateDisplayMode.TEXT;
			stateTexts = stateTextView.getResources().getStringArray(ArrayIds.message_receive_text);
		} else {
			displayMode = StateDisplayMode.ICON;
			stateTexts = stateTextView.getResources().getStringArray(ArrayIds.message_receive_text);
		}
	}

	@Override
	public void restoreState(Bundle state, BaseMessage messageData) {
		super.restoreState(state, messageData);
		// -1 means no state was saved. A saved value is a MessageState ordinal.
		int stateValue = state.getInt("EXTRA_MESSAGE_STATE", -1);
		if (stateValue > -1) {
			// Indexing values() by the direction's own ordinal yields messageDirection itself.
			bindState(ChatMessage.MessageState.values()[stateValue],
					ChatMessage.MessageType.values()[messageDirection.ordinal()], messageData);
		}
		updateAccessibilityLabel();
	}

	@Override
	public void updateAccessibilityLabel() {
		String name = ApiClientHolder.instance.getContext().getResources().getString(LpStrings.lp_accessibility_you);
		String msg = name + ": " + messageText.getText().toString() + ", " + time + " " + stateTextView.getText().toString();
		setAccessibilityText(msg);
	}

	/**
	 * Setting 1 shows only the sent icon, 2 adds received and 3 adds read. A state beyond the
	 * setting shows the highest allowed icon; for example, setting 2 with READ shows the received
	 * icon. ERROR, and a setting of 0 or below, give transparent.
	 */
	private int getStateIconRes(ChatMessage.MessageState state) {
		switch (state) {
			case SENT:
				if (iconSetting >= 1) {
					return DrawableIds.lpmessaging_ui_ic_msg_sent;
				}
				break;
			case RECEIVED:
				if (iconSetting >= 2) {
					return DrawableIds.lpmessaging_ui_ic_msg_received;
				} else if (iconSetting == 1) {
					return DrawableIds.lpmessaging_ui_ic_msg_sent;
				}
				break;
			case READ:
				if (iconSetting >= 3) {
					return DrawableIds.lpmessaging_ui_ic_msg_read;
				} else if (iconSetting == 2) {
					return DrawableIds.lpmessaging_ui_ic_msg_received;
				} else if (iconSetting == 1) {
					return DrawableIds.lpmessaging_ui_ic_msg_sent;
				}
				break;
			case QUEUED:
			case PENDING:
				if (iconSetting >= 1) {
					return DrawableIds.lpmessaging_ui_ic_state_sending;
				}
				break;
			default:
		}
		return android.R.color.transparent;
	}

	protected int getResendErrorCode(BaseMessage messageData, ChatMessage.MessageType messageType) {
		return ChatManager.getInstance().getController().resendMessage(messageData.getTargetId(), messageData.getEventId(), messageType);
	}

	/**
	 * Array order is sent, received, read, error, then pending/queued, so it needs at least five
	 * entries.
	 */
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
				return "";
		}
	}

	public void bindText(String data, final boolean isLink) {
		// Auto-linking is off, so clickable links come only from setLinkifiedText.
		messageText.setAutoLinkMask(0);
		messageText.setLinksClickable(isLink);
		if (isLink) {
			messageText.setMovementMethod(LinkMovementMethod.getInstance());
			setLinkifiedText(data);
			final int importantForAccessibility = hasClickableSpans(messageText) ?
					View.IMPORTANT_FOR_ACCESSIBILITY_YES :
					View.IMPORTANT_FOR_ACCESSIBILITY_NO;
			// setImportantForAccessibility exists only from API 16.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				messageText.setImportantForAccessibility(importantForAccessibility);
			}
		} else {
			messageText.setText(data);
		}

		if (ConfigReader.getBoolean(BoolIds.is_enable_enlarge_emojis)) {
			int emojiCount = Emojis.count(data);
			int emojiTextSize;
			// One emoji gives the largest size and two the next. Anything else resets to regular,
			// so a reused holder does not keep an enlarged size.
			if (emojiCount == 1) {
				emojiTextSize = (int)messageText.getContext().getResources().getDimension(DimenIds.xxxxlarge_text_size);
			} else if (emojiCount == 2) {
				emojiTextSize = (int)messageText.getContext().getResources().getDimension(DimenIds.xxxlarge_text_size);
			} else {
				emojiTextSize = (int)messageText.getContext().getResources().getDimension(DimenIds.regular_text_size);
			}
			// getDimension already returns pixels, so PX avoids scaling the size a second time.
			messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, emojiTextSize);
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
		// Queued and pending states stay hidden for 2 seconds. The delayed show is not cancelled
		// by a later bind and only ever makes the state visible.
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
			case ICON:
				stateIconView.setImageResource(getStateIconRes(state));
				stateTextView.setText(getStateText(state));
				break;
		}
		if(state == ChatMessage.MessageState.ERROR){
			errorView.setVisibility(View.VISIBLE);
			getErrorView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int errorMsg = getResendErrorCode(messageData, messageType);
					// -1 means no message. Any other value is used as a string resource id for the
					// toast.
					if(errorMsg != -1){
						Toast.makeText(errorView.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}else{
			errorView.setVisibility(View.GONE);
		}
		updateAccessibilityLabel();
	}

	@Override
	public void onBind() {
		super.onBind();
		applyBubbleStyle();
	}

	public ImageView getErrorView(){
		return errorView;
	}

	public void applyBubbleStyle() {
		ViewColors.setGradientStroke(messageText, ColorIds.consumer_bubble_stroke_color, DimenIds.consumer_bubble_stroke_width);
		ViewColors.setGradientFill(messageText, ColorIds.consumer_bubble_background_color);
		ViewColors.setTextColor(messageText, ColorIds.consumer_bubble_message_text_color);
		ViewColors.setLinkTextColor(messageText, ColorIds.consumer_bubble_message_link_text_color);
		ViewColors.setTextColor(timestampView, ColorIds.consumer_bubble_timestamp_text_color);
		ViewColors.setTextColor(stateTextView, ColorIds.consumer_bubble_state_text_color);
	}
}
