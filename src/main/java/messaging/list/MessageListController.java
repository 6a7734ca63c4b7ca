/*
 * Keeps the rows of one target in memory and tells a Listener about each insert, removal, update
 * or clear, so the adapter can mirror the same positions. A full query result rebuilds the list in
 * time order; single changes go through onMessagesLoaded, which queries the store for a time range
 * and feeds each row to add, where a known row becomes an update and a new one is inserted at its
 * time. The loading row is kept at index 0, the typing row last, and the quick replies row is
 * rebuilt at the end after each change that can affect it. Changing the filter, the sort order or
 * resuming from a pause re-registers with the store.
 */
package messaging.list;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.chat.ChatMessage;
import app.chat.MessageRow;
import app.chat.MessageStore;
import app.chat.MessageStoreApi;
import app.chat.QuickRepliesHolder;
import app.common.EncryptionVersion;

/**
 * The message list's model: the rows of one brand's conversation as the message store reports
 * them, in time order, with the loading and typing rows. It listens to the store (whose reports
 * come from its database thread) and tells the adapter each change on the main thread.
 */
public class MessageListController implements MessageStore.MessageListener {

    /**
     * What the list is told: the adapter turns each into RecyclerView notifications and scrolls.
     */
    public interface Listener {
        void onItemMoved(int position, int itemCount);

        void onNewSystemMessageAdded(int position, MessageRow messageRow);

        void onItemRemoved(int position);

        void onClearAllMessages(int position, int itemCount);

        int getFirstVisiblePosition();

        void onNewUserMessageAdded(int position);

        void onHistoryLoaded(int start, int count, boolean firstLoad);

        void onNewMessagesLoaded(int start, int count, int unreadMessagesCount);

        void onNewUnreadMessages(int indexOfUnreadAgentMessage, int numOfUnreadMessages);

        void onNewAgentMessageReceived(int position, MessageRow messageRow);

        void notifyUnreadMessagesChanged(int position, String agentName, int indexOfUnreadAgentMessage);

        int getLastVisiblePosition();

        void onMessageUpdated(int position, Bundle changes);
    }

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * The index given to the listener is the row's index in this list at that moment, so each
     * change is applied here before it is reported.
     */
    private final List<MessageRow> rows = new ArrayList<>();
    private final MessageStoreApi messageStore;
    private final Listener listener;
    private final String targetId;
    /**
     * True until the first full query result is delivered; passed to onHistoryLoaded so the
     * adapter can tell the first load from later reloads.
     */
    private boolean firstLoad = true;
    /**
     * Written by the view from its scroll state; shouldScrollToEnd only reads it back.
     */
    private boolean atBottom = true;
    /**
     * While true, add drops incoming rows; full query results, loading and typing rows still
     * apply.
     */
    private boolean paused;
    /**
     * Null or empty shows every row; otherwise a row is shown when its text contains the filter,
     * ignoring case.
     */
    private String messageFilter;
    private boolean newestFirst;

    public MessageListController(RecyclerView recyclerView, View messageListView, MessageStoreApi messageStore,
                                 Listener listener, String targetId) {
        this.messageStore = messageStore;
        this.listener = listener;
        this.targetId = targetId;
        messageStore.attachListener(this, MessageStore.MessageQueryType.TargetId, targetId);
    }

    public int getCount() {
        return rows.size();
    }

    public MessageRow getMessageRow(int position) {
        return rows.get(position);
    }

    public long getTimestamp(int position) {
        return rows.get(position).getMessage().getTimestamp();
    }

    public boolean isLastPosition(int position) {
        return position == rows.size() - 1;
    }

    /**
     * Removes without telling the listener, so the caller must notify the adapter itself or
     * positions drift.
     */
    public void removeItemAt(int position) {
        rows.remove(position);
    }

    public void onFirstVisiblePositionChanged(int position) {
    }

    public void setAtBottom(boolean atBottom) {
        this.atBottom = atBottom;
    }

    public boolean shouldScrollToEnd() {
        return atBottom;
    }

    public void setScrollIndicatorVisible(boolean visible) {
    }

    /**
     * Unread messages are not counted apart from the list: there is no unread row.
     */
    public int getUnreadPosition() {
        return -1;
    }

    public boolean isUnreadIndicatorShown() {
        return false;
    }

    public String resolveTemplate(String text) {
        return text;
    }

    public void markAllRead() {
        for (MessageRow row : rows) {
            row.setRead(true);
        }
    }

    public void setMessageFilter(String messageFilter) {
        this.messageFilter = messageFilter;
        // Rows are not filtered in place: the list is refilled through the store registration
        // below.
        reloadMessages();
    }

    /**
     * "desc" lists the newest message first.
     */
    public void setSortOrder(String order) {
        // Any other value, null included, keeps oldest first; calling equalsIgnoreCase on the
        // literal keeps null from throwing.
        newestFirst = "desc".equalsIgnoreCase(order);
        reloadMessages();
    }

    public void pauseUpdates() {
        paused = true;
    }

    /**
     * What arrived while paused is read again from the store.
     */
    public void resumeUpdates() {
        paused = false;
        reloadMessages();
    }

    public void retryQuickReplies() {
        // The store's quick replies are reset first, then the row is rebuilt from whatever
        // getQuickReplies returns afterwards.
        messageStore.resetQuickReplies();
        showQuickReplies();
    }

    public void reloadMessages() {
        // Repeats the constructor's registration with the same target.
        messageStore.attachListener(this, MessageStore.MessageQueryType.TargetId, targetId);
    }

    private void onMain(Runnable runnable) {
        // Runs inline when already on the main thread, so the change is made before the call
        // returns; from other threads it is posted and runs later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainThread.post(runnable);
        }
    }

    private boolean shown(MessageRow row) {
        // Rows with null text are hidden whenever a filter is set; both sides are lowercased with
        // the default locale.
        return TextUtils.isEmpty(messageFilter) || (row.getMessage().getText() != null
                && row.getMessage().getText().toLowerCase().contains(messageFilter.toLowerCase()));
    }

    /**
     * A match needs the same message type and compareMessages equal to zero; the scan is linear in
     * the number of rows.
     */
    private int indexOf(MessageRow row) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getMessage().getMessageType() == row.getMessage().getMessageType()
                    && rows.get(i).compareMessages(row) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Where a row goes by its time (after the rows of the same time); the typing row stays last.
     */
    private int insertPosition(MessageRow row) {
        long time = row.getMessage().getTimestamp();
        int position = rows.size();
        // Walks back from the end past the typing row and every row that belongs after the new
        // one. Oldest first with times [10, 20, 30, typing] and a new 20: typing is skipped, 30 is
        // skipped, 20 <= 20 stops, so the position is 2, after the existing 20. Newest first with
        // [30, 20, 10] and a new 20: 10 is skipped, 20 >= 20 stops, position 2 again.
        while (position > 0) {
            MessageRow before = rows.get(position - 1);
            boolean typing = before.getMessage().getMessageType() == ChatMessage.MessageType.AGENT_IS_TYPING_INDICATOR;
            long beforeTime = before.getMessage().getTimestamp();
            if (!typing && (newestFirst ? beforeTime >= time : beforeTime <= time)) {
                break;
            }
            position--;
        }
        return position;
    }

    @Override
    public void onMessagesQueried(ArrayList<MessageRow> messages) {
        onMain(() -> {
            // The old count is taken before clearing so the listener learns how many rows went.
            int oldCount = rows.size();
            rows.clear();
            // On an empty list no clear is reported, so a first load reports only the history.
            if (oldCount > 0) {
                listener.onClearAllMessages(0, oldCount);
            }
            for (MessageRow row : messages) {
                if (shown(row)) {
                    // Inserting each row at insertPosition sorts them whatever order the store
                    // gave, at quadratic cost in the worst case.
                    rows.add(insertPosition(row), row);
                }
            }
            // The count is after filtering, so it can be less than messages.size().
            listener.onHistoryLoaded(0, rows.size(), firstLoad);
            firstLoad = false;
            // Run after the rebuild so the quick replies row lands after the rebuilt rows.
            showQuickReplies();
        });
    }

    /**
     * The agent's latest quick replies, while they are to be shown, are the last row (after the
     * typing row's place).
     */
    private void showQuickReplies() {
        // Walks backwards so removing at i does not shift indexes still to be visited.
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).getMessage().getMessageType() == ChatMessage.MessageType.AGENT_QUICK_REPLIES) {
                rows.remove(i);
                listener.onItemRemoved(i);
            }
        }
        QuickRepliesHolder quickReplies = messageStore.getQuickReplies(targetId);
        // With no rows there is no last row to take a time and dialog from, so no quick replies
        // are shown.
        if (quickReplies != null && quickReplies.isVisible() && !rows.isEmpty()) {
            ChatMessage last = rows.get(rows.size() - 1).getMessage();
            // Takes the time and dialog of the current last row, which may be the typing row.
            MessageRow row = MessageRow.createAgentQuickReplyMessage(quickReplies.getRepliesJson(), last.getTimestamp(), last.getDialogId(), quickReplies.getSequence());
            if (row.getQuickReplies() != null) {
                rows.add(row);
                // Reported as a one-row insertion with an unread count of zero.
                listener.onNewMessagesLoaded(rows.size() - 1, 1, 0);
            }
        }
    }

    /**
     * The new message is read back from the store with its row, sender and file.
     */
    @Override
    public void onMessageInserted(MessageRow message) {
        // The same time is passed as both ends, so the store returns the rows at that instant;
        // other rows sharing it are already in the list and turn into updates in add rather than
        // duplicates.
        long time = message.getMessage().getTimestamp();
        onMessagesLoaded(time, time);
    }

    /**
     * A row the list has is updated; a new one goes in at its time.
     */
    private void add(MessageRow message) {
            // A filtered-out row is dropped here, even if an earlier version of it is still in the
            // list.
            if (paused || !shown(message)) {
                return;
            }
            int existing = indexOf(message);
            if (existing != -1) {
                update(existing, message);
                return;
            }
            int position = insertPosition(message);
            // The row goes into the list before the listener is told its position.
            rows.add(position, message);
            ChatMessage.MessageType type = message.getMessage().getMessageType();
            if (ChatMessage.MessageType.isConsumerType(type)) {
                listener.onNewUserMessageAdded(position);
                // The consumer has answered: the agent's quick replies go.
                QuickRepliesHolder quickReplies = messageStore.getQuickReplies(targetId);
                if (quickReplies != null && quickReplies.isVisible()) {
                    // Hiding the holder itself means the rebuild below and later ones drop the
                    // quick replies row instead of bringing it back.
                    quickReplies.setShow(false);
                }
                showQuickReplies();
            } else if (ChatMessage.MessageType.isAgentType(type)) {
                listener.onNewAgentMessageReceived(position, message);
                // The rebuild moves the quick replies row after the new last row and re-anchors it
                // to that row's time and dialog.
                showQuickReplies();
            } else if (ChatMessage.MessageType.isSystemType(type)) {
                listener.onNewSystemMessageAdded(position, message);
            } else {
                listener.onNewMessagesLoaded(position, 1, 0);
            }
    }

    @Override
    public void onMessageUpdated(MessageRow updatedMessage) {
        onMain(() -> {
            // The lookup runs inside onMain, on the same thread as the list's other changes.
            int position = indexOf(updatedMessage);
            if (position != -1) {
                update(position, updatedMessage);
            } else {
                // Not read back yet (its dialog was stored after it): it is read now.
                onMessagesLoaded(updatedMessage.getMessage().getTimestamp(), updatedMessage.getMessage().getTimestamp());
            }
        });
    }

    /**
     * The row takes the changes (MessageRow.diffBundle) and the list shows them.
     */
    private void update(int position, MessageRow updated) {
        // The held row stays in the list; only the bundle goes to the listener, which applies it
        // at this position.
        Bundle changes = rows.get(position).diffBundle(updated);
        listener.onMessageUpdated(position, changes);
    }

    /**
     * The rows of that time range are read from the store (its query takes the range's end, then
     * its start) and taken into the list.
     */
    @Override
    public void onMessagesLoaded(long fromTime, long toTime) {
        // add is called straight from this UI callback, not through onMain; a null result adds
        // nothing.
        messageStore.queryMessagesAsync(MessageStore.MessageQueryType.TargetId, targetId, -1, toTime, fromTime)
                .setUiCallback(loaded -> {
                    if (loaded != null) {
                        for (MessageRow row : loaded) {
                            add(row);
                        }
                    }
                }).execute();
    }

    @Override
    public void onMessagesUpdated(long fromTime, long toTime) {
        // Updates take the same path as loads: rows already in the list become updates through
        // indexOf in add.
        onMessagesLoaded(fromTime, toTime);
    }

    @Override
    public void onDialogCleared(String targetId) {
        onMain(() -> {
            int count = rows.size();
            rows.clear();
            // Unlike onMessagesQueried, the clear is reported even when the list was already
            // empty.
            listener.onClearAllMessages(0, count);
        });
    }

    @Override
    public void showLoading() {
        onMain(() -> {
            // At most one loading row: it is added only if index 0 is not one already.
            if (rows.isEmpty() || rows.get(0).getMessage().getMessageType() != ChatMessage.MessageType.LOADING) {
                // It takes the first row's time so it sorts as the oldest; on an empty list it
                // takes the current time.
                rows.add(0, MessageRow.createLoadingMessage(rows.isEmpty() ? System.currentTimeMillis() : getTimestamp(0), ""));
                listener.onNewMessagesLoaded(0, 1, 0);
            }
        });
    }

    @Override
    public void hideLoading() {
        onMain(() -> {
            // Nothing happens unless the first row is the loading row.
            if (!rows.isEmpty() && rows.get(0).getMessage().getMessageType() == ChatMessage.MessageType.LOADING) {
                rows.remove(0);
                listener.onItemRemoved(0);
            }
        });
    }

    /**
     * The typing row is the last row while the agent types.
     */
    @Override
    public void setTyping(boolean isTyping) {
        onMain(() -> {
            int last = rows.size() - 1;
            // The typing row is recognised only at the last index.
            boolean shown = last >= 0 && rows.get(last).getMessage().getMessageType() == ChatMessage.MessageType.AGENT_IS_TYPING_INDICATOR;
            if (isTyping && !shown) {
                // Built with the current time and RECEIVED state, with no other data in its row.
                ChatMessage typing = new ChatMessage(null, "", System.currentTimeMillis(), "", "",
                        ChatMessage.MessageType.AGENT_IS_TYPING_INDICATOR, ChatMessage.MessageState.RECEIVED, EncryptionVersion.NONE);
                rows.add(new MessageRow(typing, null, null));
                listener.onNewMessagesLoaded(rows.size() - 1, 1, 0);
            } else if (!isTyping && shown) {
                // Removed at the last index, the same index that is reported.
                rows.remove(last);
                listener.onItemRemoved(last);
            }
        });
    }
}
