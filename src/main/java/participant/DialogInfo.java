/*
 * Holds one dialog of a conversation, built in one of three ways: from a socket JSON record, by
 * copying a ConversationDialog, or by inducing it from ConversationData when the conversation
 * record lists no dialogs. The induced one is a single MAIN messaging dialog that takes the
 * conversation's id, state, close reason, times and consumer. An endTimestamp of -1 means the
 * dialog has not ended.
 */
package participant;

import org.json.JSONObject;

import app.chat.ConversationData;
import app.chat.ConversationDialog;
import model.CloseReason;
import model.ClosureState;
import model.DialogType;

/**
 * A dialog as a conversation record names it: {dialogId, conversationId, state, dialogType,
 * channelType, closeReason, startTimestamp, endTimestamp}.
 */
public class DialogInfo {
    public String dialogId;
    public String conversationId;
    public boolean open;
    public ClosureState state;
    public DialogType dialogType;
    public Channel.Type channelType;
    public CloseReason closeReason;
    public long startTimestamp;
    public long endTimestamp = -1;
    /**
     * Only the JSON constructor keeps this empty consumer; the other two replace it with the
     * source's consumer.
     */
    public ConsumerInfo consumer = new ConsumerInfo();

    public DialogInfo(JSONObject json) {
        dialogId = json.optString("dialogId");
        conversationId = json.optString("conversationId");
        // A missing state reads as OPEN; a name that is not a ClosureState constant makes valueOf
        // throw IllegalArgumentException.
        state = ClosureState.valueOf(json.optString("state", "OPEN"));
        open = state == ClosureState.OPEN;
        dialogType = DialogType.fromValue(json.optString("dialogType"));
        channelType = Channel.Type.fromValue(json.optString("channelType"));
        closeReason = json.isNull("closeReason") ? null : CloseReason.valueOf(json.optString("closeReason"));
        startTimestamp = json.optLong("startTimestamp");
        endTimestamp = json.optLong("endTimestamp", -1);
    }

    public DialogInfo(ConversationDialog dialog) {
        dialogId = dialog.getDialogId();
        conversationId = dialog.getConversationId();
        state = dialog.getState();
        open = dialog.isOpen();
        dialogType = dialog.getDialogType();
        channelType = dialog.getChannelType();
        closeReason = dialog.getCloseReason();
        startTimestamp = dialog.getStartTimestamp();
        endTimestamp = dialog.getEndTimestamp();
        consumer = dialog.getConsumer();
    }

    /**
     * Private, so induced dialogs are made only through inductedDialogs.
     */
    private DialogInfo(ConversationData conversation) {
        // Using the conversation id as the dialog id gives the same id on every call for one
        // conversation: conversation c1 always yields dialog c1.
        dialogId = inductedDialogId(conversation);
        conversationId = conversation.conversationId;
        // The conversation's state is mapped to a closure state, and open is derived from that
        // result rather than read separately.
        state = ClosureState.fromConversationState(conversation.state);
        open = state == ClosureState.OPEN;
        dialogType = DialogType.MAIN;
        channelType = Channel.Type.MESSAGING;
        closeReason = conversation.closeReason;
        startTimestamp = conversation.startTimestamp;
        endTimestamp = conversation.endTimestamp;
        consumer = conversation.consumerInfo;
    }

    /**
     * The one main dialog of a conversation whose record names none: it has the conversation's
     * id and state.
     */
    public static DialogInfo[] inductedDialogs(ConversationData conversation) {
        return new DialogInfo[]{new DialogInfo(conversation)};
    }

    public static String inductedDialogId(ConversationData conversation) {
        return conversation.conversationId;
    }

    @Override
    public String toString() {
        return "{dialogId: " + dialogId + ", state: " + state + "}";
    }
}
