package app.core;

import android.net.Uri;

import com.evdedex.messaging.exception.FileSharingException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.chat.AccountStore;
import app.chat.BrandConnection;
import app.chat.ConversationStore;
import app.chat.DialogStore;
import app.chat.ChatMessage;
import app.chat.Conversation;
import app.chat.ConversationController;
import app.chat.ConversationData;
import app.chat.ResolveHandler;
import app.chat.ConversationDialog;
import app.chat.ExtendedMessage;
import app.chat.FileAttachment;
import app.chat.FileStore;
import app.common.ImageUtils;
import app.common.VoiceAudio;
import app.filesharing.FileDownloadListener;
import app.filesharing.FileDownloadTask;
import app.filesharing.ImageUploadTask;
import app.filesharing.LocalImageUploadTask;
import app.filetask.DownloadInfo;
import app.params.PreviewUploadParams;
import app.params.UploadParams;
import app.chat.MessageStore;
import app.chat.UserStore;
import app.command.ChangeTtrTypeCommand;
import app.command.ResolveConversationCommand;
import app.command.ResolveDialogCommand;
import app.command.SimpleSendCommand;
import app.common.IdGenerator;
import app.common.MaskedMessage;
import app.common.MessageValidator;
import app.messaging.SubscriptionManager;
import app.messaging.json.MessageParser;
import app.messaging2.AccountManager;
import app.messaging2.ConnectionManager;
import app.model.ChangeTtrTypeCallback;
import app.resources2.ApiClientHolder;
import app.resources2.AuthInfo;
import app.resources2.ChatSettings;
import app.events.EventBus;
import app.model.MessageEventStatus;
import app.requests.SendStatusUpdateRequest;
import core.HostCallback;
import core.LivePersonCore;
import database.DatabaseManager;
import logging.Logger;
import sharing.FileType;
import ma.CompletionCallback;
import model.ConversationState;
import model.TtrType;
import participant.ConversationResponse;
import metadata.ActionMetadata;

/**
 * The messaging SDK's hub: the brands' accounts and connections, the stores the sync fills, the
 * requests waiting for a connection, and what the host app is told.
 */
public class ChatController {
    /**
     * Told when a brand's connection has synced.
     */
    public interface BrandUpdateListener {
        void onBrandUpdated(String brandId);
    }

    /**
     * Told when a brand's socket is gone.
     */
    public interface ConnectionObserver {
        void onDisconnected();
    }

    public final HostCallback hostCallback = LivePersonCore.getInstance().getHostCallback();
    public final AccountManager accountManager = new AccountManager();
    public final ConnectionManager connectionManager = new ConnectionManager(this);
    public final ConversationStore conversations = new ConversationStore();
    public final DialogStore dialogs = new DialogStore();
    public final UserStore users = new UserStore();
    public final MessageStore messages = new MessageStore(this);
    public final FileStore fileStore = new FileStore();
    public final SubscriptionManager subscriptions = new SubscriptionManager();
    public final Queue<CompletionCallback> requestQueue = new ConcurrentLinkedQueue<>();
    private ChatSettings settings = new ChatSettings();
    public final ConversationController conversationController = new ConversationController(this);
    public final ResolveHandler resolveHandler = new ResolveHandler(this);
    private final ExecutorService fileWork = Executors.newSingleThreadExecutor();
    private VoiceAudio voicePlayer;

    /** The time of a brand's last sync is kept per brand; its pending messages are resent or failed. */
    public final BrandUpdateListener brandUpdateListener = brandId -> {
        messages.resendPendingMessages(brandId);
        BrandConnection connection = connectionManager.getBrandConnection(brandId);
        if (connection != null) {
            connection.updateLastUpdateTime(System.currentTimeMillis());
        }
    };

    /**
     * The dialogs' subscriptions end with the socket, so the next sync subscribes again.
     */
    public ConnectionObserver getConnectionObserver() {
        return subscriptions::clearSubscriptions;
    }

    /**
     * Connects the consumer to the brand with this login: the first time by making the brand's
     * connection, later by connecting again with a new token.
     */
    public void connect(String brandId, AuthInfo authInfo) {
        AccountStore account = accountManager.addAccount(brandId);
        account.setAuthInfo(authInfo);
        BrandConnection connection = connectionManager.getBrandConnection(brandId);
        if (connection == null) {
            connectionManager.addBrandConnection(brandId);
        } else {
            connection.disconnect();
            connection.startConnecting(false, true);
        }
    }

    /**
     * Queries the dialogs' messages (QueryMessagesCommand): the subscriptions to their events.
     */
    public SubscriptionManager getMessagesHandler() {
        return subscriptions;
    }

    /**
     * How the conversation screen shows the messages; set when it is shown.
     */
    public ChatSettings getSettings() {
        return settings;
    }

    public void setSettings(ChatSettings settings) {
        this.settings = settings == null ? new ChatSettings() : settings;
    }

    /**
     * Whether the dialog is closed (or unknown).
     */
    public boolean isConversationClosed(String dialogId) {
        ConversationDialog dialog = dialogs.queryDialogById(dialogId).getData();
        return dialog == null || dialog.isClosed();
    }

    /**
     * The rows of the messages whose files are still on their way up, comma-separated.
     */
    public String getUploadingRowIds() {
        return fileStore.getUploadingRowIds();
    }

    /**
     * A send got no answer in time; the message store has marked it failed.
     */
    public void handleMessageTimeout(String eventId) {
        Logger.warn("ChatController", "No answer to the message " + eventId);
    }

    /**
     * The consumer's id with the brand, as its conversations name it; null before the first.
     */
    public String getConsumerId(String brandId) {
        AccountStore account = accountManager.getAccount(brandId);
        return account == null ? null : account.getOriginalConsumerId();
    }

    /**
     * Sends the consumer's text to the open dialog, masked by the validator's rules; false when
     * no dialog is open.
     */
    public boolean sendMessage(String targetId, String text) {
        ConversationDialog dialog = dialogs.getActiveDialog();
        if (dialog == null) {
            return false;
        }
        MaskedMessage masked = new MessageValidator(ApiClientHolder.instance.getApplicationContext(), false).validate(text, true);
        new SimpleSendCommand(this, IdGenerator.randomId(), targetId, dialog.getDialogId(), masked).execute();
        return true;
    }

    /**
     * Sends a stored message again, as pending; -1 when it is not stored.
     */
    public int resendMessage(String targetId, String eventId, ChatMessage.MessageType type) {
        ChatMessage message = messages.getMessageByEventId(eventId).getData();
        if (message == null) {
            return -1;
        }
        messages.updateMessageStateByEventId(eventId, null, targetId, ChatMessage.MessageState.PENDING);
        new SimpleSendCommand(this, eventId, targetId, message.getDialogId(),
                new MaskedMessage(message.getText(), message.getText(), false, null)).send();
        return 0;
    }

    /**
     * A dialog's new messaging events (messages and their statuses) go to the message store.
     */
    public void onNotification(String brandId, JSONObject frame) {
        if ("ConversationChangeNotification".equals(frame.optString("type"))) {
            onConversationChanged(brandId, frame.optJSONObject("body").optJSONObject("conversation"));
            return;
        }
        if (!"MessagingEventNotification".equals(frame.optString("type"))) {
            return;
        }
        try {
            JSONObject body = frame.getJSONObject("body");
            String dialogId = body.getString("dialogId");
            ConversationDialog dialog = dialogs.queryDialogById(dialogId).getData();
            messages.addMultipleMessages(new MessageParser(body.getJSONArray("changes")).parse(), getConsumerId(brandId), brandId, brandId,
                    dialogId, dialog == null ? null : dialog.getConversationId(), 0, false, true)
                    .setWorkerCallback(stored -> subscriptions.onEventReceived(dialogId)).execute();
        } catch (JSONException e) {
            Logger.warn("ChatController", "Unreadable messaging events: " + e.getMessage());
        }
    }

    /**
     * The agent of a dialog has its profile loaded (stored with the users, so the agent's
     * messages carry it).
     */
    public void notifyAgentDetails(ExtendedMessage agent, boolean dialogOpen) {
        Logger.info("ChatController", "Agent details of " + agent.getUserId() + (dialogOpen ? " in an open dialog" : ""));
    }

    /**
     * Sends a picked image into the open dialog: turned, sized and saved (ImageUploadTask), then
     * uploaded and published. The picture is read off the main thread.
     */
    public void sendImage(final String targetId, final Uri imageUri, final String filePath, final String extension,
                          final String contentType, final String text) {
        fileWork.execute(() -> {
            try {
                new ImageUploadTask(new UploadParams(imageUri, filePath, false, extension, contentType, targetId,
                        IdGenerator.randomId(), text, 0), 0);
            } catch (FileSharingException e) {
                Logger.warn("ChatController", "image not sent: " + e.getMessage());
            }
        });
    }

    /**
     * Sends a consumer's image again from the full image and preview it saved; -1: no message to
     * show.
     */
    public int resendFileMessage(final String targetId, final String eventId, final long fileRowId, ChatMessage.MessageType type) {
        final FileAttachment file = fileStore.getFileByRowId(fileRowId);
        if (file == null || type != ChatMessage.MessageType.CONSUMER_IMAGE) {
            return resendMessage(targetId, eventId, type);
        }
        fileWork.execute(() -> {
            try {
                String extension = file.getFileType().toLowerCase();
                new LocalImageUploadTask(new PreviewUploadParams(file.getLocalUrl(), file.getPreview(), extension,
                        "image/" + extension, targetId, eventId, "", 0, null, null, System.currentTimeMillis()), 0);
            } catch (FileSharingException e) {
                Logger.warn("ChatController", "image not sent again: " + e.getMessage());
            }
        });
        return -1;
    }

    /**
     * Downloads a message's file from the file service into the app's files and keeps its state in
     * the file and message stores: the consumer's own file is found through the message history,
     * another's through a signed URL from the socket.
     */
    public void downloadFile(final FileType fileType, final String targetId, final String conversationId,
                             final String relativePath, final long fileRowId, final String eventId, boolean ownFile) {
        final FileDownloadTask task = new FileDownloadTask(new DownloadInfo(fileRowId, accountManager.getDomain(targetId, "swift"),
                accountManager.getAccount(targetId).getCertificatePublicKeys(), relativePath, targetId, conversationId, eventId)) {
            @Override
            protected String saveBytesToFile(byte[] fileBytes) {
                return fileType == FileType.VOICE ? getVoicePlayer().saveToDisk(fileBytes)
                        : ImageUtils.saveImage(ApiClientHolder.instance.getApplicationContext(), fileBytes, eventId,
                        ImageUtils.ImageVariant.FULL, fileType.name().toLowerCase());
            }
        };
        task.setListener(new FileDownloadListener() {
            @Override
            public void onStart() {
                task.requestUrl(ownFile);
            }

            @Override
            public void onCompleted(String filePath) {
                Logger.debug("ChatController", "downloaded " + relativePath + " to " + filePath);
            }

            @Override
            public void onFailed(FileDownloadTask failed, Throwable error) {
                Logger.warn("ChatController", "download of " + relativePath + " failed: " + error.getMessage());
            }
        });
        task.onConnectionAvailable();
    }

    /**
     * The voice messages' player (one plays at a time).
     */
    public synchronized VoiceAudio getVoicePlayer() {
        if (voicePlayer == null) {
            voicePlayer = new VoiceAudio();
        }
        return voicePlayer;
    }

    /**
     * The brand's name as the messages show it: its id, as long as no brand profile is loaded.
     */
    public String getBrandName(String targetId) {
        return targetId;
    }

    /**
     * The consumer resolves the brand's open conversation.
     */
    public void resolveConversation(String targetId) {
        ConversationDialog dialog = dialogs.getActiveDialog();
        new ResolveConversationCommand(conversations, targetId, dialog == null ? null : dialog.getDialogId()).execute();
    }

    /**
     * The consumer resolves the open dialog ("Closed by Consumer").
     */
    public void resolveDialog(String targetId) {
        ConversationDialog dialog = dialogs.getActiveDialog();
        if (dialog != null) {
            new ResolveDialogCommand(dialogs, dialog.getDialogId(), targetId).execute();
        }
    }

    /**
     * The consumer asks for an urgent (or a normal) answer in the brand's open conversation.
     */
    public void changeTtrType(String targetId, TtrType ttrType, ChangeTtrTypeCallback callback) {
        new ChangeTtrTypeCommand(conversations, targetId, ttrType.name(), callback).execute();
    }

    /**
     * The messages of the brand's closed conversations are removed, the welcome message too.
     */
    public void clearHistory(String targetId) {
        messages.clearClosedConversations(targetId).execute();
    }

    /**
     * The server reports a changed conversation, which is stored. One that closes closes its
     * open dialogs, each with its resolve message; an open one's time to respond (type, value,
     * the agent's manual estimate, off hours) goes to its TTR tracker, which shows it.
     */
    private void onConversationChanged(String brandId, JSONObject record) {
        try {
            ConversationData data = new ConversationData(ConversationState.valueOf(record.getString("state")),
                    new ConversationResponse(record), brandId);
            Conversation before = conversations.getConversation(data.conversationId);
            boolean wasOpen = before != null && before.isOpen();
            Conversation conversation = conversations.updateConversation(data, true).getData();
            if (data.state == ConversationState.CLOSE && wasOpen) {
                for (ConversationDialog dialog : dialogs.getDialogsByConversationId(data.conversationId).getData()) {
                    if (dialog.isOpen()) {
                        dialogs.updateClosedDialog(data, dialog, false).getData();
                        resolveHandler.resolve(brandId, dialog, dialog.getAssignedAgentId(), data.closeReason, true, null);
                    }
                }
                conversation.getTracker().stopTtr();
            } else if (data.state == ConversationState.OPEN) {
                ConversationDialog dialog = dialogs.getActiveDialog();
                if (dialog != null) {
                    conversationController.updateTtrType(data.ttrType, data.requestId, data.updatedTimestamp, dialog.getDialogId());
                }
                JSONObject delay = record.optJSONObject("delay");
                conversation.getTracker().updateTtrValues(brandId, data.ttrLimitMillis,
                        data.effectiveTtrType == null ? -1 : data.effectiveTtr, delay == null ? -1 : delay.optLong("tillWhen", -1), 0);
                conversation.getTracker().showTtr(brandId);
            }
        } catch (JSONException e) {
            Logger.warn("ChatController", "Unreadable conversation change: " + e.getMessage());
        }
    }

    /**
     * Closes the connections and forgets what they synced: the message database is removed.
     */
    public void shutDown() {
        connectionManager.disconnectAll();
        accountManager.clear();
        requestQueue.clear();
        messages.cancelTimeouts();
        messages.resetQuickReplies();
        if (DatabaseManager.isOpen()) {
            DatabaseManager.getInstance().removeDatabase();
        }
    }

    /**
     * Tells the server that the consumer tapped an element of the agent's message (its dialog
     * and sequence), with the element's metadata.
     */
    public void sendMetadata(String targetId, String dialogId, String conversationId, int sequence,
                             MessageEventStatus status, ActionMetadata metadata) {
        SendStatusUpdateRequest request = new SendStatusUpdateRequest(connectionManager.getConnectionUrl(targetId),
                dialogId, conversationId, status, java.util.Collections.singletonList(sequence));
        request.setMetadata(metadata.getMetadata());
        EventBus.getInstance().post(request);
    }
}
