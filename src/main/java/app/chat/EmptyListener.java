/*
 * Implements every MessageStore.MessageListener callback with an empty body, so it can be passed
 * wherever a listener is required but nothing should react to dialog, message, loading or typing
 * events.
 */
package app.chat;

import java.util.ArrayList;

/**
 * No-op implementation of the MessageListener interface.
 */
public class EmptyListener implements MessageStore.MessageListener
{
    @Override
    public void onDialogCleared(String dialogId) {}
    @Override
    public void onMessagesQueried(ArrayList<MessageRow> messageRows) {}
    @Override
    public void onMessageInserted(MessageRow messageRow) {}
    @Override
    public void onMessageUpdated(MessageRow messageRow) {}
    @Override
    public void onMessagesLoaded(long totalItemCount, long previousOffset) {}
    @Override
    public void onMessagesUpdated(long totalItemCount, long previousOffset) {}
    @Override
    public void showLoading() {}
    @Override
    public void hideLoading() {}
    @Override
    public void setTyping(boolean typingOnOff) {}
}
