package messaging.list;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import logging.Logger;

import app.R;

import java.util.List;

import indicator.ScrollDownIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.BaseElement;
import parsing.QuickRepliesParser;

import app.resources.AppStringIds;

import app.chat.ChatMessage;
import app.chat.Conversation;
import app.chat.ConversationDialog;
import app.chat.FileAttachment;
import app.chat.MessageRow;
import app.chat.MessageStoreApi;

import app.common.DateTimeUtils;
import app.common.VoiceAudio;

import app.resources2.ResponseCallback;

import app.stickyheader.HeaderAdapter;

import app.chat.menu.SelectionListener;
import app.chat.menu.MessageItemHandler;

import app.ui.style.ViewColors;

import app.chat.viewholder.UnreadIndicatorViewHolder;
import app.chat.viewholder.ImageMessageViewHolder;
import app.chat.viewholder.FormMessageViewHolder;
import app.chat.viewholder.StructuredContentViewHolder;
import app.chat.viewholder.TypingIndicatorViewHolder;
import app.chat.viewholder.AgentBubble;
import app.chat.viewholder.BrandBubble;
import app.chat.viewholder.ImageBubble;
import app.chat.viewholder.LinkPreviewBubble;
import app.chat.viewholder.LinkPreviewViewHolder;
import app.chat.viewholder.BaseConsumerViewHolder;
import app.chat.viewholder.VoiceViewHolder;
import app.chat.viewholder.ConsumerTextViewHolder;
import app.chat.viewholder.SecureFormBubble;
import viewholder.SystemResolvedViewHolder;
import viewholder.LoadingViewHolder;
import viewholder.DialogResolvedViewHolder;
import viewholder.SystemMaskedViewHolder;

import chat.ChatManager;
import sharing.FileType;
import app.model.MessageEventStatus;
import metadata.ActionMetadata;
import files.FileSharingHandler;
import viewholder.HeaderViewHolder;
import viewholder.MessageViewHolder;
import quickreplies.RetryListener;
import config.ConfigReader;

/**
 * Turns the controller's list events into RecyclerView notifications, scroll moves, accessibility
 * announcements and the scroll-down indicator. It also binds the date headers.
 */
public class MessagesAsListAdapter extends RecyclerView.Adapter<MessageViewHolder> implements MessageListController.Listener,
        HeaderAdapter<MessageViewHolder> {

    private final RecyclerView recyclerView;

    private MessageItemHandler actionListener;
    private MessageListController messageListController;
    private final ScrollDownIndicator scrollDownIndicator;
    private boolean resolvedMessageHidden = false;
    private boolean separatorHidden = false;
    private boolean vibrateEnabled = false;
    private FileSharingHandler fileSharingHandler;
    private String conversationId;
    private int scrollOffset;
    /**
     * Used only on the first history load.
     */
    private Parcelable savedLayoutState;

    public MessagesAsListAdapter(
            RecyclerView recyclerView,
            View messageListView,
            ScrollDownIndicator scrollDownIndicator,
            MessageStoreApi messageStoreApi,
            String conversationId,
            Parcelable savedLayoutState) {

        this.conversationId = conversationId;
        this.messageListController =
                new MessageListController(
                        recyclerView,
                        messageListView,
                        messageStoreApi, this,
                        conversationId);
        this.recyclerView = recyclerView;

        this.scrollDownIndicator = scrollDownIndicator;
        this.savedLayoutState = savedLayoutState;
        scrollDownIndicator.setOnClickListener(this::onScrollDownClicked);
        resolvedMessageHidden = !ConfigReader.getBoolean(R.bool.enable_conversation_resolved_message);
        separatorHidden = !ConfigReader.getBoolean(R.bool.enable_conversation_resolved_separator);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Both start at 0, so a first callback that reports 0 and 0 does nothing.
            private int firstVisiblePosition = 0;
            private int lastVisiblePosition = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast assumes the list uses a LinearLayoutManager, as do
                // getFirstVisiblePosition and getLastVisiblePosition.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) MessagesAsListAdapter.this.recyclerView.getLayoutManager();

                int tempFirstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                int tempLastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();

                // nothing to do if the position of the visible items has not changed
                if ((tempFirstVisiblePosition == firstVisiblePosition) &&
                        (tempLastVisiblePosition == lastVisiblePosition)) {
                    return;
                }
                firstVisiblePosition = tempFirstVisiblePosition;
                lastVisiblePosition = tempLastVisiblePosition;
                Logger.debug("MessagesAsListAdapter", "onScrolled: FirstVisibleItemPosition " + firstVisiblePosition +
                        " lastUIItemPosition = " + lastVisiblePosition);
                messageListController.onFirstVisiblePositionChanged(firstVisiblePosition);

                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                // The same call as tempFirstVisiblePosition, so it holds the same value.
                int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                Logger.debug("MessagesAsListAdapter", "onScrolled: " +
                        "if(pastVisibleItems + visibleItemCount >= totalItemCount) " +
                        "-> (" + pastVisibleItems + "+" + visibleItemCount + ">=" + totalItemCount + ")");
                // With pastVisibleItems 40, visibleItemCount 10 and totalItemCount 50 the sum
                // reaches the total, so the list counts as at the bottom.
                if (pastVisibleItems + visibleItemCount >= totalItemCount) {
                    Logger.debug("MessagesAsListAdapter", "onScrolled: resetAndHide " +
                            "-> pastVisibleItems + visibleItemCount >= totalItemCount " +
                            "(" + pastVisibleItems + "+" + visibleItemCount + ">=" + totalItemCount + ")");
                    //Reached last visible item
                    scrollDownIndicator.resetAndHide();
                    // The bottom flag and the indicator flag are set together, so the controller
                    // never sees the indicator hidden while not at the bottom.
                    messageListController.setAtBottom(true);
                    messageListController.setScrollIndicatorVisible(false);
                } else {
                    int unreadPosition = messageListController.getUnreadPosition();
                    Logger.debug("MessagesAsListAdapter", "onScrolled: lastUIItemPosition = " + lastVisiblePosition + " unreadPosition = " + unreadPosition);
                    // The -1 test matters because getUnreadPosition can also be -1: with both at
                    // -1 the first test alone would hold and show the collapsed indicator although
                    // nothing is visible.
                    if ((lastVisiblePosition >= unreadPosition) && (lastVisiblePosition != -1)) {
                        Logger.debug("MessagesAsListAdapter", "onScrolled: resetAndShowCollapsed " +
                                "-> (lastUIItemPosition >= unreadPosition) && (lastUIItemPosition != -1) " +
                                "(" + lastVisiblePosition + ">=" + unreadPosition + " && " + lastVisiblePosition + " != -1)");
                        //Display collapsed type
                        scrollDownIndicator.resetAndShowCollapsed();
                        messageListController.setScrollIndicatorVisible(true);
                    }
                }

            }
        });

        // Measured once here, so later scrolls use the height seen at construction.
        measureScrollOffset();

        boolean vibraConfig = ConfigReader.getBoolean(R.bool.vibrate_enabled);
        // check vibrate permissions
        if ((recyclerView.getContext().checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED) && vibraConfig) {
            vibrateEnabled = true;
        }
    }

    private void announceMessage(String prefix, MessageRow messageRow) {
        // View.announceForAccessibility exists from API 16 (JELLY_BEAN), so older devices get no
        // announcement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The secure form text is three strings joined with ". ", handed to the message so it
            // can build its own accessibility text.
            String secureFormMessage = recyclerView.getContext()
                    .getString(R.string.lpmessaging_ui_secure_form_to_fill_in_message) + ". " +
                    recyclerView.getContext()
                            .getString(R.string.lpmessaging_ui_fill_in_form_text_button) + ". " +
                    recyclerView.getContext().getString(R.string.lp_accessibility_sc_button);
            recyclerView.announceForAccessibility(prefix +

                    messageRow.getMessage().getTextWithPrefix(secureFormMessage));
        }
    }

    private void measureScrollOffset() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) recyclerView.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        // The unread message is placed this far from the top: 20% of the display height, so 1920
        // px gives 384.
        scrollOffset = (int) (displayMetrics.heightPixels * 0.2);
    }

    private void onScrollDownClicked(View v) {
        int unreadPosition = messageListController.getUnreadPosition();
        // An expanded indicator with an unread position in 0..count-1 scrolls to that message with
        // the offset and collapses. Otherwise the list goes to its last row, and an empty list
        // does nothing.
        if ((unreadPosition > -1 && unreadPosition < messageListController.getCount()) && scrollDownIndicator.isExpanded()) {
            // scroll to the unread message position
            Logger.debug("MessagesAsListAdapter", "scrollDownIndicator.onClick: scrollToPosition (with offset): " + unreadPosition + ", offset: " + scrollOffset);
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(unreadPosition, scrollOffset);
            scrollDownIndicator.resetAndShowCollapsed();
            messageListController.setScrollIndicatorVisible(true);
        } else {
            if (messageListController.getCount() > 0)
                recyclerView.smoothScrollToPosition(messageListController.getCount() - 1);
        }
    }

    /**
     * Shared by every consumer bubble: text, then local id, then delivery status.
     */
    private void bindConsumerBubble(ChatMessage item, String text, BaseConsumerViewHolder holder) {
        holder.bindText(text, true);
        holder.setMessageId(item.getRowId());
        holder.bindState(item.getMessageState(), item.getMessageType(), item);
    }

    /**
     * A structured content message's text is its element tree's JSON.
     */
    private static BaseElement structuredContent(String json) {
        try {
            return QuickRepliesParser.parse(new JSONObject(json));
        } catch (JSONException e) {
            Logger.warn("MessagesAsListAdapter", "unreadable structured content: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onItemMoved(int position, int itemCount) {
        notifyItemMoved(position, itemCount);
    }



    public String resolveTemplate(String text) {
        return messageListController.resolveTemplate(text);
    }

    /**
     * new system message arrived
     *
     * @param position Position The position of the new system message
     */
    @Override
    public void onNewSystemMessageAdded(int position, MessageRow messageRow) {
        Logger.debug("MessagesAsListAdapter", "onNewSystemMessageAdded at position " + position);
        notifyItemInserted(position);
        ChatMessage.MessageType type = messageRow.getMessage().getMessageType();
        if (type == ChatMessage.MessageType.SYSTEM_RESOLVED || type == ChatMessage.MessageType.SYSTEM_DIALOG_RESOLVED) {
            // With both flags true the resolved row is taken out of the controller and the adapter
            // right after its insertion, so it is never shown. Each flag is true only when its
            // config boolean is false.
            if (separatorHidden && resolvedMessageHidden) {
                messageListController.removeItemAt(position);
                notifyItemRemoved(position);
            } else {
                Logger.debug("MessagesAsListAdapter", "onNewSystemMessageAdded, resolve message. scrolling to position: " + position);
                // The list moves only when the new row lies below the last visible one.
                if (position > getLastVisiblePosition()) {
                    Logger.debug("MessagesAsListAdapter", "onNewSystemMessageAdded: scrollToPosition: " + position);
                    recyclerView.scrollToPosition(position);
                }
            }
            if (messageListController.shouldScrollToEnd()) {
                recyclerView.smoothScrollToPosition(messageListController.getCount());
            }
        } else if (type == ChatMessage.MessageType.SYSTEM_MASKED) {
            // scroll to new system message
            Logger.debug("MessagesAsListAdapter", "onNewSystemMessageAdded, system masked message. scrolling to position: " + position);
            recyclerView.scrollToPosition(position);

        } else if (type == ChatMessage.MessageType.CONTROLLER_SYSTEM) {
            int lastUIItemPosition = getLastVisiblePosition();
            Logger.debug("MessagesAsListAdapter", "new Auto Message at position: " + position + " lastUIItemPosition = " + lastUIItemPosition + " getItemCount() = " + getItemCount());
            // A controller message is followed only if the user was looking at the row just before
            // it. With the last visible row at 9, a message at 10 scrolls and one at 12 does not.
            if (lastUIItemPosition + 1 == position) {
                Logger.debug("MessagesAsListAdapter", "onNewSystemMessageAdded: scrollToPosition: " + position);
                recyclerView.scrollToPosition(position);
            }
        }
        // Every system message is announced, including resolved rows that were just removed.
        String streamAnnouncement = recyclerView.getResources().getString(R.string.lp_accessibility_new_system_message);
        announceMessage(streamAnnouncement, messageRow);
    }

    public MessageItemHandler getActionListener() {
        return actionListener;
    }

    /**
     * item removed
     */
    @Override
    public void onItemRemoved(int position) {
        Logger.debug("MessagesAsListAdapter", "onItemRemoved position: " + position);
        notifyItemRemoved(position);
    }

    @Override
    public void onClearAllMessages(int position, int itemCount) {// clear all messages
        Logger.debug("MessagesAsListAdapter", "onClearAllMessages itemCount: " + itemCount);
        notifyItemRangeRemoved(position, itemCount);
        scrollDownIndicator.resetAndHide();
    }

    /**
     * reload all messages
     */
    public void reloadMessages() {
        messageListController.reloadMessages();
    }

    /**
     * @return first visible position of the RecyclerViewer
     */
    @Override
    public int getFirstVisiblePosition() {
        return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Override
    public void bindHeaderHolder(MessageViewHolder holder, int position) {
        // The header layout must contain lpui_message_text, or the lookup below returns null and
        // setText fails.
        View dateView = holder.itemView;
        long time = messageListController.getTimestamp(position);
        String headerDate;

        // Today and yesterday get their own strings. Any other day is formatted with the localized
        // date format.
        if (DateUtils.isToday(time)) {
            headerDate = recyclerView.getResources().getString(AppStringIds.lp_today);
        } else if (DateTimeUtils.isYesterday(time)) {
            headerDate = recyclerView.getResources().getString(AppStringIds.lp_yesterday);
        } else {
            headerDate = DateTimeUtils.formatDate(recyclerView.getResources().getString(AppStringIds.lp_date_format), java.text.DateFormat.SHORT, time);
        }

        final TextView dateTextView = dateView.findViewById(R.id.lpui_message_text);
        dateTextView.setText(headerDate);
    }

    /**
     * add a new user message to the recycler view
     *
     * @param position The position of the new user message that need to be added to the recycler view
     */
    @Override
    public void onNewUserMessageAdded(int position) {
        // The count comes from the controller, so endPosition is its last index: with 12 rows it
        // is 11.
        int itemCount = messageListController.getCount();
        int endPosition = itemCount - 1;
        Logger.debug("MessagesAsListAdapter", "onNewUserMessageAdded, at position: " + position + " scrolling to the end position: " + endPosition);
        notifyItemInserted(position);
        Logger.debug("MessagesAsListAdapter", "onNewUserMessageAdded: scrollToPosition: " + endPosition);
        // A message the user sent always moves the list to the end, wherever the user had
        // scrolled.
        recyclerView.scrollToPosition(endPosition);
        recyclerView.invalidateItemDecorations();
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {

        MessageRow messageRow = messageListController.getMessageRow(position);
        ChatMessage chatMessage = messageRow.getMessage();
        String uiMessage = chatMessage.getText();
        // The -1 sentinel stays for rows that take no part in action mode, such as typing, voice,
        // system, quick replies and structured content, so onBindItem is skipped for them.
        long actionMessageId = -1;
        ChatMessage.MessageType type = chatMessage.getMessageType();
        if (type != ChatMessage.MessageType.AGENT_QUICK_REPLIES) {
            holder.setTimestamp(chatMessage.getTimestamp());
        }
        switch (type) {
            case CONSUMER:
            case CONSUMER_MASKED:
                actionMessageId = chatMessage.getRowId();
                bindConsumerBubble(chatMessage, uiMessage, (BaseConsumerViewHolder) holder);
                break;
            case CONSUMER_IMAGE_MASKED:
            case CONSUMER_IMAGE:
                ImageBubble imageBubble = (ImageBubble) holder;
                bindConsumerBubble(chatMessage, uiMessage, imageBubble);
                actionMessageId = chatMessage.getRowId();

                FileAttachment fileRow = messageRow.getFileRow();

                if (fileRow != null) {
                    String imagePreviewURL = fileRow.getPreview();
                    imageBubble.showImage(fileRow.getLocalUrl(), imagePreviewURL, fileRow.getLoadStatus());
                    imageBubble.getImageState().setRowId(fileRow.getFileRowId());
                }

                imageBubble.setImageLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // The row is looked up again when the long click happens instead of using
                        // the messageRow captured at bind time, so the listener follows the row
                        // this holder shows now.
                        MessageRow currentMessageRow = messageListController.getMessageRow(imageBubble.getAdapterPosition());
                        FileAttachment fileRow = currentMessageRow.getFileRow();

                        return actionListener
                                .createLongClickListener((int) currentMessageRow
                                        .getMessage()
                                        .getRowId(), imageBubble, fileRow).onLongClick(v);
                    }
                });

                imageBubble.setImageClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks on the image do nothing until setFileSharingHandler has been
                        // given a handler.
                        if (fileSharingHandler != null) {

                            MessageRow messageRow = messageListController.getMessageRow(imageBubble.getAdapterPosition());
                            String dialogId = messageRow.getMessage().getDialogId();
                            FileAttachment fileRow = messageRow.getFileRow();
                            // In action mode a click goes to selection, and the file is neither
                            // downloaded nor opened.
                            if (actionListener.isSelectionMode()) {
                                actionListener.createClickListener((int) chatMessage.getRowId(), imageBubble, fileRow).onClick(v);
                            } else {
                                if (fileRow == null) {
                                    Logger.debug("MessagesAsListAdapter", "file message is null, cannot download or open file");
                                    return;
                                }
                                // A consumer image shows unavailable whenever the conversation is
                                // offline, even with a local copy. The agent branch below checks
                                // the local URL as well.
                                if (!ChatManager.getInstance().getController().connectionManager.isConnectionReady(conversationId)) {
                                    imageBubble.getImageState().showUnavailable();
                                } else {
                                    // Either way the file is opened: success uses the dialog id
                                    // the query returns, and an error falls back to the dialog id
                                    // stored on the message.
                                    ResponseCallback<ConversationDialog, Exception> opener = new ResponseCallback<ConversationDialog, Exception>() {
                                        @Override
                                        public void onSuccess(ConversationDialog dialog) {

                                            open(dialog.getDialogId());
                                        }

                                        @Override
                                        public void onError(Exception exception) {

                                            open(dialogId);
                                        }

                                        private void open(String targetDialogId) {

                                            // Consumer images are always opened as JPG, whatever
                                            // file type the row records.
                                            fileSharingHandler.openFile(FileType.JPG,
                                                    fileRow.getLocalUrl(),
                                                    fileRow.getSwiftPath(),
                                                    messageRow.getMessage().getEventId(),
                                                    fileRow.getFileRowId(),
                                                    targetDialogId);
                                        }
                                    };
                                    // The dialog is read from the store: a dialog it does not hold counts as an error.
                                    ChatManager.getInstance().getController().dialogs.queryDialogById(dialogId)
                                            .setUiCallback(dialog -> {
                                                if (dialog != null) {
                                                    opener.onSuccess(dialog);
                                                } else {
                                                    opener.onError(null);
                                                }
                                            }).execute();
                                }
                            }
                        }
                    }
                });
                break;
            case AGENT_IS_TYPING_INDICATOR:
                TypingIndicatorViewHolder typingIndicatorViewHolder = (TypingIndicatorViewHolder) holder;
                typingIndicatorViewHolder.startTypingAnimation();
                typingIndicatorViewHolder.setAvatar(messageRow.getAvatarUrl());

                String typingIndicatorAccessibilityString = typingIndicatorViewHolder.itemView
                        .getContext()
                        .getString(R.string.lp_accessibility_agent_is_typing);
                typingIndicatorViewHolder.setAccessibilityText(typingIndicatorAccessibilityString);
                break;
            case AGENT_IMAGE:
            case AGENT_DOCUMENT:
                ImageMessageViewHolder imageMessageViewHolder = (ImageMessageViewHolder) holder;
                actionMessageId = chatMessage.getRowId();
                imageMessageViewHolder.bindText(uiMessage, true);
                imageMessageViewHolder.setMessageId(chatMessage.getRowId());
                imageMessageViewHolder.setAvatar(messageRow.getAvatarUrl());
                imageMessageViewHolder.setAgentName(messageRow.getNickname());
                imageMessageViewHolder.updateAccessibilityText();
                FileAttachment agentFileRow = messageRow.getFileRow();
                if (agentFileRow != null) {
                    String imagePreviewURL = agentFileRow.getPreview();
                    // As on a click below, a type name FileType does not declare shows as UNKNOWN.
                    FileType agentFileType;
                    try {
                        agentFileType = FileType.valueOf(agentFileRow.getFileType());
                    } catch (IllegalArgumentException e) {
                        agentFileType = FileType.UNKNOWN;
                    }
                    imageMessageViewHolder.setImage(agentFileRow.getLocalUrl(), imagePreviewURL, agentFileRow.getLoadStatus(), agentFileType);
                    imageMessageViewHolder.getDownloadView().setRowId(agentFileRow.getFileRowId());
                }
                imageMessageViewHolder.setImageLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        MessageRow currentMessageRow = messageListController.getMessageRow(imageMessageViewHolder.getAdapterPosition());
                        FileAttachment fileRow = currentMessageRow.getFileRow();
                        return actionListener
                                .createLongClickListener((int) currentMessageRow.getMessage().getRowId(), imageMessageViewHolder, fileRow).onLongClick(v);
                    }
                });
                imageMessageViewHolder.setImageClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fileSharingHandler != null) {
                            MessageRow messageRow = messageListController.getMessageRow(imageMessageViewHolder.getAdapterPosition());
                            String dialogId = messageRow.getMessage().getDialogId();
                            FileAttachment fileRow = messageRow.getFileRow();
                            if (actionListener.isSelectionMode()) {
                                actionListener.createClickListener((int) chatMessage.getRowId(), imageMessageViewHolder, fileRow).onClick(v);

                            } else {
                                if (fileRow == null) {
                                    Logger.debug("MessagesAsListAdapter", "file message is null, cannot download or open file");
                                    return;
                                }
                                // Offline, an agent file is still opened if a local copy exists.
                                // It shows unavailable only when there is neither a connection nor
                                // a local URL.
                                if (!ChatManager.getInstance().getController().connectionManager.isConnectionReady(conversationId) && TextUtils.isEmpty(fileRow.getLocalUrl())) {
                                    imageMessageViewHolder.getDownloadView().showUnavailable();
                                } else {
                                    ResponseCallback<ConversationDialog, Exception> opener = new ResponseCallback<ConversationDialog, Exception>() {
                                        @Override
                                        public void onSuccess(ConversationDialog dialog) {
                                            open(dialog.getDialogId());
                                        }

                                        @Override
                                        public void onError(Exception exception) {
                                            open(dialogId);
                                        }

                                        private void open(String targetDialogId) {
                                            FileType fileType;
                                            // Enum valueOf throws IllegalArgumentException for a
                                            // name FileType does not declare. The file is then
                                            // opened as UNKNOWN instead of the click failing.
                                            try {
                                                fileType = FileType.valueOf(fileRow.getFileType());
                                            } catch (IllegalArgumentException e) {
                                                fileType = FileType.UNKNOWN;
                                                Logger.warn("MessagesAsListAdapter", "Unknown file sharing type");
                                            }
                                            fileSharingHandler.openFile(fileType, fileRow.getLocalUrl(), fileRow.getSwiftPath(), messageRow.getMessage().getEventId(), fileRow.getFileRowId(), targetDialogId);
                                        }
                                    };
                                    // The dialog is read from the store: a dialog it does not hold counts as an error.
                                    ChatManager.getInstance().getController().dialogs.queryDialogById(dialogId)
                                            .setUiCallback(dialog -> {
                                                if (dialog != null) {
                                                    opener.onSuccess(dialog);
                                                } else {
                                                    opener.onError(null);
                                                }
                                            }).execute();
                                }
                            }
                        }
                    }
                });
                break;
            case AGENT_URL:
                LinkPreviewBubble agentUrlPreviewViewHolder = (LinkPreviewBubble) holder;
                agentUrlPreviewViewHolder.bindText(uiMessage, true);
                actionMessageId = chatMessage.getRowId();
                agentUrlPreviewViewHolder.setMessageIndex(actionMessageId);
                agentUrlPreviewViewHolder.setMessageId(chatMessage.getRowId());
                agentUrlPreviewViewHolder.setAvatar(messageRow.getAvatarUrl());
                agentUrlPreviewViewHolder.setAgentName(messageRow.getNickname());
                agentUrlPreviewViewHolder.updateAccessibilityText();
                break;
            case CONSUMER_URL_MASKED:
            case CONSUMER_URL:
                LinkPreviewViewHolder consumerUrlPreviewViewHolder = (LinkPreviewViewHolder) holder;
                actionMessageId = chatMessage.getRowId();
                consumerUrlPreviewViewHolder.setMessageRowId(actionMessageId);
                bindConsumerBubble(chatMessage, uiMessage, consumerUrlPreviewViewHolder);
                break;
            case CONSUMER_VOICE:
                VoiceViewHolder voiceViewHolder = (VoiceViewHolder) holder;
                bindConsumerBubble(chatMessage, uiMessage, voiceViewHolder);
                FileAttachment voiceFileRow = messageRow.getFileRow();
                if (voiceFileRow != null) {
                    String uri = voiceFileRow.getLocalUrl();
                    voiceViewHolder.bindVoice(uri,
                        messageRow.getFileRow().getSwiftPath(),
                        messageRow.getMessage().getEventId(),
                        messageRow.getFileRow().getFileRowId(),
                        voiceFileRow.getLoadStatus(),
                        messageRow.getMessage().getDialogId());
                    VoiceAudio voicePlayer = ChatManager.getInstance().getController().getVoicePlayer();
                    // A recycled holder rebound to the file that is playing picks up the current
                    // position and duration, so the bubble keeps showing playback progress.
                    if (voicePlayer.isPlayingPath(uri)) {
                        voiceViewHolder.restorePlayback(uri, voicePlayer.getPlayerPosition(), voicePlayer.getPlayerDuration());
                    }
                    voiceViewHolder.setFileRowId(voiceFileRow.getFileRowId());
                }
                break;
            case AGENT_FORM:
                FormMessageViewHolder formMessageViewHolder = (FormMessageViewHolder) holder;
                formMessageViewHolder.bindText(uiMessage, true);
                actionMessageId = chatMessage.getRowId();
                formMessageViewHolder.setMessageId(chatMessage.getRowId());
                formMessageViewHolder.setEventId(chatMessage.getEventId());
                // Form status drives both the form state and its button.
                formMessageViewHolder.setAvatar(messageRow.getAvatarUrl());
                formMessageViewHolder.setAgentName(messageRow.getNickname());
                formMessageViewHolder.setFormStatus(chatMessage.getMessageState());
                formMessageViewHolder.setButtonStatus(chatMessage.getMessageState());
                formMessageViewHolder.updateAccessibilityText();
                break;
            case CONSUMER_FORM:
                SecureFormBubble secureFormBubble = (SecureFormBubble) holder;
                actionMessageId = chatMessage.getRowId();
                bindConsumerBubble(chatMessage, uiMessage, secureFormBubble);
                break;
            case SYSTEM_MASKED:
                SystemMaskedViewHolder systemViewHolder = (SystemMaskedViewHolder) holder;
                systemViewHolder.setMessageText(uiMessage);
                systemViewHolder.updateAccessibilityText();
                systemViewHolder.setTimestamp(chatMessage.getTimestamp());
                break;
            case AGENT:
                AgentBubble agentBubble = (AgentBubble) holder;
                agentBubble.bindText(uiMessage, true);
                actionMessageId = chatMessage.getRowId();
                agentBubble.setMessageId(chatMessage.getRowId());
                agentBubble.setAvatar(messageRow.getAvatarUrl());
                agentBubble.setAgentName(messageRow.getNickname());
                agentBubble.updateAccessibilityText();
                break;
            case SYSTEM_RESOLVED:
                SystemResolvedViewHolder systemResolvedViewHolder = (SystemResolvedViewHolder) holder;
                systemResolvedViewHolder.setMessageText(uiMessage);
                systemResolvedViewHolder.updateAccessibilityText();
                systemResolvedViewHolder.setTimestamp(chatMessage.getTimestamp());
                systemResolvedViewHolder.setResolvedOptions(resolvedMessageHidden, separatorHidden);
                break;
            case SYSTEM_DIALOG_RESOLVED:
                DialogResolvedViewHolder dialogResolvedViewHolder = (DialogResolvedViewHolder) holder;
                dialogResolvedViewHolder.setSeparatorOption(separatorHidden);
                dialogResolvedViewHolder.setMessageText(uiMessage);
                dialogResolvedViewHolder.updateAccessibilityText();
                dialogResolvedViewHolder.setTimestamp(chatMessage.getTimestamp());
                break;
            case BRAND:
                BrandBubble brandBubble = (BrandBubble) holder;
                brandBubble.bindText(uiMessage, true);
                actionMessageId = chatMessage.getRowId();
                brandBubble.setMessageId(chatMessage.getRowId());
                brandBubble.updateAccessibilityText();
                break;
            case AGENT_STRUCTURED_CONTENT:
                StructuredContentViewHolder structuredContentViewHolder = (StructuredContentViewHolder) holder;
                // Once the row is read, its structured content is hidden and no callbacks are
                // attached. Only unread rows get the metadata listener.
                if (messageRow.isRead()) {
                    structuredContentViewHolder.setContentVisible(false);
                } else {
                    structuredContentViewHolder.setContentVisible(true);
                    MetadataListener metadataCallback = new MetadataListener() {
                        @Override

                        public void onMetadata(JSONArray jsonArray) {

                            // Metadata for a closed dialog is only logged. Otherwise it is sent
                            // with ACTION status, against the active conversation for this
                            // conversationId.
                            if (ChatManager.getInstance().getController().isConversationClosed
                                    (messageRow.getMessage().getDialogId())) {
                                Logger.debug("MessagesAsListAdapter", "dialog closed, don't send metadata to UMS: " + jsonArray.toString());
                            } else {
                                Logger.debug("MessagesAsListAdapter", "onClick: Sending metadata to UMS: " + jsonArray.toString());
                                Conversation conversation = ChatManager.getInstance().getController().conversations.getActiveConversation(conversationId);
                                ChatManager.getInstance().getController().sendMetadata(conversationId, messageRow.getMessage().getDialogId(), conversation.getConversationId(), messageRow.getMessage().getServerSequence(), MessageEventStatus.ACTION, new ActionMetadata(jsonArray));
                            }
                        }
                    };
                    structuredContentViewHolder.setStructuredContent(structuredContent(uiMessage), metadataCallback);
                    structuredContentViewHolder.setMessageId(chatMessage.getRowId());
                    structuredContentViewHolder.setAvatar(messageRow.getAvatarUrl());
                    structuredContentViewHolder.setAgentName(messageRow.getNickname());
                    structuredContentViewHolder.updateAccessibilityText();
                }
                break;
            case AGENT_QUICK_REPLIES:
                StructuredContentViewHolder quickRepliesContentViewHolder = (StructuredContentViewHolder) holder;
                MetadataListener metadataCallback = new MetadataListener() {
                    @Override
                    public void onMetadata(JSONArray jsonArray) {
                        // Same rule as for structured content: nothing is sent once the dialog is
                        // closed.
                        if (ChatManager.getInstance().getController().isConversationClosed(messageRow.getMessage().getDialogId())) {
                            Logger.debug("MessagesAsListAdapter", "dialog closed, don't send metadata to UMS: " + jsonArray.toString());
                        } else {
                            Logger.debug("MessagesAsListAdapter", "onClick: Sending metadata to UMS: " + jsonArray.toString());
                            Conversation conversation = ChatManager.getInstance().getController().conversations.getActiveConversation(conversationId);
                            ChatManager.getInstance().getController().sendMetadata(conversationId, messageRow.getMessage().getDialogId(), conversation.getConversationId(), messageRow.getMessage().getServerSequence(), MessageEventStatus.ACTION, new ActionMetadata(jsonArray));
                        }
                    }
                };
                RetryListener retryMessage = new RetryListener() {
                    @Override
                    public void onRetry() {
                        // A retry is handed to the controller. The holder does not resend anything
                        // itself.
                        messageListController.retryQuickReplies();
                    }
                };
                quickRepliesContentViewHolder.setQuickReplies(messageRow.getQuickReplies(), metadataCallback, retryMessage);
                quickRepliesContentViewHolder.setMessageId(chatMessage.getRowId());
                quickRepliesContentViewHolder.setAvatar(messageRow.getAvatarUrl());
                break;
            case CONTROLLER_SYSTEM:
                ConsumerTextViewHolder controllerTextViewHolder = (ConsumerTextViewHolder) holder;
                controllerTextViewHolder.setMessageText(uiMessage);
                controllerTextViewHolder.updateAccessibilityText();
                controllerTextViewHolder.setTimestamp(chatMessage.getTimestamp());
                break;
            case UNREAD_INDICATOR:
                UnreadIndicatorViewHolder unreadIndicatorViewHolder = (UnreadIndicatorViewHolder) holder;
                unreadIndicatorViewHolder.setMessageText(uiMessage);
                unreadIndicatorViewHolder.updateAccessibilityText();
                break;
            case LOADING:
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.setMessageText(uiMessage);
                break;
        }
        // The bound position is stored for every type. Only rows that set actionMessageId are
        // reported to the action listener.
        holder.setBoundPosition(position);
        if (actionMessageId != -1 && actionListener != null) {
            actionListener.bindItem((int) actionMessageId, holder, messageRow.getFileRow());
        }
    }

    /**
     * add list of history messages to the recycler view
     *
     * @param start     the position the items were inserted or the position to restore the previous scroll state
     * @param count     number of new items that were inserted
     * @param firstLoad whether this is the first load of the messages
     */
    @Override
    public void onHistoryLoaded(int start, int count, boolean firstLoad) {
        Logger.debug("MessagesAsListAdapter", "onHistoryLoaded, position: " + start + " numItems: " + count + " firstLoad  = " + firstLoad);
        notifyItemRangeInserted(start, count);
        // Only the first load restores the saved layout state or moves the list. Later history
        // pages are just inserted.
        if (firstLoad) {
            if (savedLayoutState != null) {
                Logger.debug("MessagesAsListAdapter", "onHistoryLoaded: restoring previous state");
                recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
            } else {
                Logger.debug("MessagesAsListAdapter", "onHistoryLoaded: scrollToPosition: " + (count - 1));
                recyclerView.scrollToPosition(count - 1);
            }

        }
    }

    /**
     * @param holder   the holder to bind
     * @param position the position of the current item within the adapter's data set
     * @param payloads A non-null list of merged payloads. Can be empty list if requires a full update.
     */
    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position, List<Object> payloads) {
        Logger.debug("MessagesAsListAdapter", "onBindViewHolder position: " + position + " payload = " + payloads);
        //partial view update
        if (!payloads.isEmpty()) {
            for (Object payload : payloads) {
                Bundle bundle = (Bundle) payload;
                ChatMessage message = messageListController.getMessageRow(position).getMessage();
                holder.applyMetadata(bundle, message);
            }
        } else {
            // An empty payload list means a full rebind, which RecyclerView routes to the
            // two-argument onBindViewHolder.
            super.onBindViewHolder(holder, position, payloads);
        }

        // Runs after both the partial and the full path.
        holder.bind();
    }

    public void pauseUpdates() {
        messageListController.pauseUpdates();
    }

    public void resumeUpdates() {
        messageListController.resumeUpdates();
    }

    /**
     * add list of new messages to the recycler view
     *
     * @param start               start position of the newly added messages to be inserted
     * @param count               number of messages to be inserted
     * @param unreadMessagesCount number of unread messages
     */
    @Override
    public void onNewMessagesLoaded(int start, int count, int unreadMessagesCount) {
        // Read before the insertion is announced to RecyclerView, so it reflects what the user was
        // looking at before the new rows arrived.
        int lastUIItemPosition = getLastVisiblePosition();

        Logger.debug("MessagesAsListAdapter", "onNewMessagesLoaded, start: " + start +
                " lastUIItemPosition: " + lastUIItemPosition + " count: " + count +
                " unread messages: " + unreadMessagesCount);
        notifyItemRangeInserted(start, count);

        Logger.debug("MessagesAsListAdapter", "onNewMessagesLoaded: updatedLastUIItemPosition: " + lastUIItemPosition);
        // -1 means no row was visible, so the list jumps straight to the last row.
        if (lastUIItemPosition == -1) {
            recyclerView.scrollToPosition(messageListController.getCount() - 1);
        } else if (lastUIItemPosition == start || ++lastUIItemPosition == start) {
            if (unreadMessagesCount > 0) {
                Logger.debug("MessagesAsListAdapter", "onNewMessagesLoaded: scrollToPosition (with offset) to: " + start + ", offset: " + scrollOffset + " = " + (scrollOffset + start));
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(start, scrollOffset);
            } else {
                // Without unread rows the last new row is shown: start 20 and count 5 give 24.
                int scrollToPosition = start + count - 1;
                Logger.debug("MessagesAsListAdapter", "onNewMessagesLoaded: scrollToPosition position + itemCount -1 = " + scrollToPosition);

                recyclerView.scrollToPosition(scrollToPosition);
            }
        }

        // Among the new rows only controller messages are announced. Rows or messages that are
        // null are skipped.
        for (int position = start; position < start + count; position++) {
            if (messageListController.getMessageRow(position) != null &&
                    messageListController.getMessageRow(position).getMessage() != null &&
                    messageListController.getMessageRow(position).getMessage().getMessageType() == ChatMessage.MessageType.CONTROLLER_SYSTEM) {
                String streamAnnouncement = recyclerView.getResources().getString(R.string.lp_accessibility_new_system_message);
                announceMessage(streamAnnouncement, messageListController.getMessageRow(position));
            }
        }
    }

    /**
     * Called when RecyclerView needs a new ViewHolder of the header type.
     *
     * @param viewGroup view group to inflater new view in it
     */
    @Override
    public MessageViewHolder createHeaderHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lpinfra_ui_chat_header_layout, viewGroup, false);
        ViewColors.applyBackground(view, R.color.lpinfra_ui_bg_recycler_header);
        return new HeaderViewHolder(view);
    }

    /**
     * the index of the unread item
     *
     * @param indexOfUnreadAgentMessage index in the list of the unread agent message
     * @param numOfUnreadMessages       number of the agents unread messages.
     */
    @Override
    public void onNewUnreadMessages(int indexOfUnreadAgentMessage, int numOfUnreadMessages) {
        int lastUIItemPosition = getLastVisiblePosition();
        Logger.debug("MessagesAsListAdapter", "onNewUnreadMessages, indexNumOfUnreadAgentMessage = " + indexOfUnreadAgentMessage + ", numOfUnreadMessages = " + numOfUnreadMessages + ", lastVisibleItem = " + lastUIItemPosition);

        // The list moves when no unread indicator is shown, or when a single unread message sits
        // at the last position. With index 30 and 2 messages it goes to 32.
        if (!messageListController.isUnreadIndicatorShown() || (numOfUnreadMessages == 1 && messageListController.isLastPosition(indexOfUnreadAgentMessage))) {
            recyclerView.scrollToPosition(indexOfUnreadAgentMessage + numOfUnreadMessages);
        }
        notifyItemInserted(indexOfUnreadAgentMessage);
    }

    /**
     * Called when RecyclerView needs a new ViewHolder of the given type to represent
     * an item
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     */
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MessageViewHolder messageViewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view type is the MessageType ordinal from getItemViewType, so values()[viewType]
        // maps it back. A type with no case below leaves messageViewHolder null and null is
        // returned.
        ChatMessage.MessageType type = ChatMessage.MessageType.values()[viewType];

        View view;

        switch (type) {
            case CONSUMER:
            case CONSUMER_MASKED:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_consumer, parent, false);
                messageViewHolder = new BaseConsumerViewHolder(view, type);
                break;
            case AGENT:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_agent, parent, false);
                messageViewHolder = new AgentBubble(view);
                break;
            case AGENT_IS_TYPING_INDICATOR:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_agent_is_typing, parent, false);
                messageViewHolder = new TypingIndicatorViewHolder(view);
                break;
            case AGENT_URL:
                // if True Big Picture layout else Small Picture layout
                if (ConfigReader.getBoolean(R.bool.link_preview_use_big_picture))
                    view = inflater.inflate(R.layout.lpmessaging_ui_chat_url_bubble_agent, parent, false);
                else
                    view = inflater.inflate(R.layout.lpmessaging_ui_chat_url_small_bubble_agent, parent, false);
                // The layout is chosen from config each time a holder is created, so a changed
                // flag affects only new holders.
                messageViewHolder = new LinkPreviewBubble(view, actionListener);
                break;
            case AGENT_DOCUMENT:
            case AGENT_IMAGE:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_image_bubble_agent, parent, false);
                messageViewHolder = new ImageMessageViewHolder(view, type);
                break;
            case AGENT_FORM:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_form_invitation_bubble_agent, parent, false);
                messageViewHolder = new FormMessageViewHolder(view, conversationId);
                break;
            case CONSUMER_IMAGE_MASKED:
            case CONSUMER_IMAGE:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_image_bubble_consumer, parent, false);
                messageViewHolder = new ImageBubble(view, type);
                break;
            case SYSTEM_MASKED:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_system, parent, false);
                messageViewHolder = new SystemMaskedViewHolder(view);
                break;
            case SYSTEM_RESOLVED:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_system_resolved, parent, false);
                messageViewHolder = new SystemResolvedViewHolder(view);
                break;
            case SYSTEM_DIALOG_RESOLVED:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_system_dialog_resolved, parent, false);
                messageViewHolder = new DialogResolvedViewHolder(view);
                break;
            case AGENT_QUICK_REPLIES:
            case AGENT_STRUCTURED_CONTENT:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_structured_content_agent, parent, false);
                messageViewHolder = new StructuredContentViewHolder(view, conversationId);
                break;
            case BRAND:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_brand, parent, false);
                messageViewHolder = new BrandBubble(view);
                break;
            case CONSUMER_URL_MASKED:
            case CONSUMER_URL:
                // if True Big Picture layout else Small Picture layout
                if (ConfigReader.getBoolean(R.bool.link_preview_use_big_picture))
                    view = inflater.inflate(R.layout.lpmessaging_ui_chat_url_bubble_consumer, parent, false);
                else
                    view = inflater.inflate(R.layout.lpmessaging_ui_chat_url_small_bubble_consumer, parent, false);
                messageViewHolder = new LinkPreviewViewHolder(view, type, actionListener);
                break;
            case CONSUMER_VOICE:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_voice_bubble_consumer, parent, false);
                messageViewHolder = new VoiceViewHolder(view, ChatMessage.MessageType.CONSUMER_VOICE, conversationId);
                break;
            case CONSUMER_FORM:
                // A consumer form reuses the plain consumer bubble layout with its own holder.
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_consumer, parent, false);
                messageViewHolder = new SecureFormBubble(view, type);
                break;
            case CONTROLLER_SYSTEM:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_controller_system, parent, false);
                messageViewHolder = new ConsumerTextViewHolder(view);
                break;
            case UNREAD_INDICATOR:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_unread_indicator, parent, false);
                messageViewHolder = new UnreadIndicatorViewHolder(view);
                break;
            case LOADING:
                view = inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_load_more, parent, false);
                messageViewHolder = new LoadingViewHolder(view);
                break;

        }

        return messageViewHolder;
    }

    /**
     * @param position position of the current item in the adapter's data set
     * @return id of the given position
     */
    @Override
    public long getItemId(int position) {
        // The day of the row serves as the item id, so the rows of one day share a date header.
        return DateTimeUtils.startOfDay(messageListController.getTimestamp(position));
    }

    public void markAllRead() {
        messageListController.markAllRead();
    }

    @Override
    public int getItemCount() {
        return messageListController.getCount();
    }

    @Override
    public void onViewRecycled(MessageViewHolder holder) {
        if (actionListener != null) {
            actionListener.disableLongClick(holder);
        }
        holder.recycle();
        Logger.debug("MessagesAsListAdapter", "onViewRecycled holder = " + holder.hashCode() + " type = " + holder.getItemViewType());
        super.onViewRecycled(holder);
    }

    @Override
    public void onNewAgentMessageReceived(int position, MessageRow messageRow) {
        int lastUIItemPosition = getLastVisiblePosition();
        notifyItemInserted(position);

        // check if new message is at the last position -> scroll to show
        Logger.debug("MessagesAsListAdapter", "new Agent Message at position: " + position + " lastUIItemPosition = " + lastUIItemPosition + " getItemCount() = " + getItemCount());
        // lastUIItemPosition was read before the insertion, so this follows the new agent message
        // only when the user was at the row just before it. With 14 visible, a message at 15
        // scrolls.
        if (lastUIItemPosition + 1 == position) {
            Logger.debug("MessagesAsListAdapter", "onNewAgentMessageReceived: scrollToPosition: " + position);
            recyclerView.scrollToPosition(position);

        }

        String streamAnnouncement = recyclerView.getResources().getString(R.string.lp_accessibility_new_agent_message);
        announceMessage(streamAnnouncement, messageRow);
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) recyclerView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrator.vibrate takes milliseconds, so this is a 0.4 second pulse. vibrateEnabled
            // already required both the config flag and the VIBRATE permission.
            vibrator.vibrate(400);
        }
    }

    public void setMessageFilter(String messageFilter) {
        messageListController.setMessageFilter(messageFilter);
    }

    @Override
    public void notifyUnreadMessagesChanged(int position, String agentName, int indexOfUnreadAgentMessage) {
        int lastUIItemPosition = getLastVisiblePosition();
        // The indicator is shown only when the unread agent message lies below the last visible
        // row. The controller is told only when the unread summary is enabled in config.
        if (lastUIItemPosition < indexOfUnreadAgentMessage) {
            Logger.debug("MessagesAsListAdapter", "notifyUnreadMessagesChanged: " +
                    "getLastVisibleItemPosition(" + lastUIItemPosition + ") < " +
                    "indexNumOfUnreadAgentMessage(" + indexOfUnreadAgentMessage + ")." +
                    " ShowScrollDownIndicator.");
            scrollDownIndicator.show(position, agentName);
            if (ConfigReader.getBoolean(R.bool.scroll_down_indicator_unread_summary_enabled)) {
                messageListController.setScrollIndicatorVisible(true);
            }
        } else {
            Logger.debug("MessagesAsListAdapter", "notifyUnreadMessagesChanged: " +
                    "don't show scrollDownIndicator. " +
                    "getLastVisibleItemPosition(" + lastUIItemPosition + ") > " +
                    "indexNumOfUnreadAgentMessage(" + indexOfUnreadAgentMessage + ")");
        }
    }

    public void setSortOrder(String order) {
        messageListController.setSortOrder(order);
    }

    /**
     * @return last visible positioon
     */
    @Override
    public int getLastVisiblePosition() {
        return ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
    }

    @Override
    public void onMessageUpdated(int position, final Bundle changes) {
        Logger.debug("MessagesAsListAdapter", "onMessageUpdated position: " + position + " changes = " + changes);
        // A non-empty bundle goes through the partial payload path. A null or empty one takes the
        // other notification.
        if (changes != null && !changes.isEmpty()) {
            notifyItemChanged(position, changes);
        } else {
            notifyItemChanged(position);
        }
    }

    public void setActionListener(MessageItemHandler actionListener) {
        this.actionListener = actionListener;
        // In action mode any item change rebinds every row. actionListener must not be null here.
        actionListener.setSelectionListener(new SelectionListener() {
            @Override
            public void onSelectionStarted() {
                notifyDataSetChanged();
            }

            // The rows that were selected are drawn unselected again.
            @Override
            public void onSelectionEnded() {
                notifyDataSetChanged();
            }
        });
        // startSelection runs after the UI listener is attached, so a change it raises already
        // reaches this adapter.
        actionListener.startSelection();
    }

    public void setFileSharingHandler(FileSharingHandler fileSharingHandler) {
        // A null handler is ignored, so once set the handler cannot be cleared.
        if (fileSharingHandler != null)
            this.fileSharingHandler = fileSharingHandler;
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal is the view type, and onCreateViewHolder maps it back with
        // MessageType.values(). The two must stay paired: every type returned here needs a case
        // there, and the holder it builds must match the cast in onBindViewHolder.
        return messageListController.getMessageRow(position).getMessage().getMessageType().ordinal();
    }
}
