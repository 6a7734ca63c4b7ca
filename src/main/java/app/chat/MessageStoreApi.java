package app.chat;

import java.util.ArrayList;

import database.DatabaseCommand;

/**
 * What the conversation screen asks of the message store: the messages of a target or dialog,
 * the listener told of their changes, the agent of a message and the latest quick replies.
 */
public interface MessageStoreApi {
    void resetQuickReplies();

    String getBrandName(String targetId);

    void clearListener();

    boolean hasListener();

    void attachListener(MessageStore.MessageListener listener, MessageStore.MessageQueryType messageQueryType, String subjectId);

    QuickRepliesHolder getQuickReplies(String brandId);

    DatabaseCommand<ArrayList<MessageRow>> queryMessagesAsync(MessageStore.MessageQueryType messageQueryType, String targetId, int maxRows, long afterTimeStamp, long beforeTimeStamp);

    ExtendedMessage getAgent(String userId);
}
