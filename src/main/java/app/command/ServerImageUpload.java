/*
 * Runs one image send as a chain of callbacks. execute stores the pending message and its file row
 * on the database executor, then asks for an upload URL. upload sends the full image bytes there,
 * and publish sends the ContentEvent over the socket. The message and file row ids found in
 * execute are used by every later step, and each failure ends in fail, which marks both rows
 * failed and tells the task. setTask must come before execute, since upload, publish and fail all
 * use the task.
 */
package app.command;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatMessage;
import app.chat.ConversationDialog;
import app.chat.FileAttachment;
import app.common.EncryptionVersion;
import app.core.ChatController;
import app.db.migrations.FileStatusHolder.FileStatus;
import app.events.EventBus;
import app.filetask.FileTask;
import app.messaging.request.SwiftFileUploadRequest;
import app.network.UrlRequest;
import app.requests.SocketRequest;
import app.resources2.Command;
import app.resources2.ResponseCallback;
import app.url.UrlCallback;
import app.url.UrlResponse;
import database.DatabaseExecutor;
import logging.Logger;

/**
 * Sends a prepared image: stores the consumer's image message with its file (preview and full
 * image) as uploading, asks the socket for a signed upload URL, uploads the full image there and
 * publishes the file message into the open dialog. The file and message states follow each step.
 */
public class ServerImageUpload implements Command {
    private static final String TAG = "ServerImageUpload";

    protected final ChatController controller;
    protected final String targetId;
    protected String eventId;
    private final String contentType;
    private final String previewPath;
    private final String fullPath;
    private final String extension;
    private final String messageText;
    private FileTask task;
    private long messageRowId = -1;
    private long fileRowId = -1;

    public ServerImageUpload(ChatController controller, String targetId, String eventId, String contentType,
                             String previewPath, String fullPath, String extension, String messageText) {
        this.controller = controller;
        this.targetId = targetId;
        this.eventId = eventId;
        this.contentType = contentType;
        this.previewPath = previewPath;
        this.fullPath = fullPath;
        this.extension = extension;
        this.messageText = messageText;
    }

    public void setTask(FileTask task) {
        this.task = task;
    }

    @Override
    public void execute() {
        DatabaseExecutor.execute(() -> {
            ConversationDialog dialog = controller.dialogs.getActiveDialog();
            ChatMessage message = new ChatMessage(controller.getConsumerId(targetId), messageText, System.currentTimeMillis(),
                    dialog == null ? null : dialog.getDialogId(), eventId, ChatMessage.MessageType.CONSUMER_IMAGE, ChatMessage.MessageState.PENDING, EncryptionVersion.NONE);
            message.setContentType(contentType);
            Long rowId = controller.messages.insertOrUpdateMessage(targetId, message, true).getData();
            // When the insert gives no usable id (null or below 0), the message row is found by
            // event id instead.
            messageRowId = rowId != null && rowId >= 0 ? rowId : controller.messages.getRowIdByEventId(eventId).getData();
            FileAttachment file = controller.fileStore.getFileByMessageRowId(messageRowId);
            // An existing file row for the message is reused, so no second file is added. A new
            // row stores the extension upper-cased, for example jpg becomes JPG.
            fileRowId = file != null ? file.getFileRowId()
                    : controller.fileStore.addFile(messageRowId, new FileAttachment(previewPath, extension.toUpperCase(), fullPath, null, messageRowId)).getData();
            // The file moves from REQUESTING_URL to UPLOADING, then to COMPLETED or FAILED. Each
            // change also goes to the message store.
            setStatus(FileStatus.REQUESTING_URL);
            EventBus.getInstance().post(UrlRequest.forUpload(controller, targetId, extension, new UrlCallback() {
                @Override
                public void onSuccess(UrlResponse urlResponse) {
                    upload(urlResponse, dialog);
                }

                @Override
                public void onFailure(String reason) {
                    fail(new Exception("no upload URL: " + reason));
                }
            }));
        });
    }

    private void upload(final UrlResponse urlResponse, final ConversationDialog dialog) {
        // The signed URL is saved as the file's path before the upload, so the file row holds it
        // however the upload ends.
        controller.fileStore.updateSwiftPath(fileRowId, urlResponse.url);
        setStatus(FileStatus.UPLOADING);
        new SwiftFileUploadRequest(controller.accountManager.getDomain(targetId, "swift"), urlResponse.url,
                urlResponse.authorizer, controller.accountManager.getAccount(targetId).getCertificatePublicKeys(),
                new ResponseCallback<String, Exception>() {
                    @Override
                    public void onSuccess(String result) {
                        setStatus(FileStatus.COMPLETED);
                        publish(urlResponse.url, dialog);
                    }

                    @Override
                    public void onError(Exception error) {
                        fail(error);
                    }
                }, task.fullImageBytes(), null).execute();
    }

    private void publish(String relativePath, ConversationDialog dialog) {
        // A dialog that was missing at execute time is caught only here, after the upload. So the
        // file goes from COMPLETED to FAILED.
        if (dialog == null) {
            fail(new Exception("no open dialog"));
            return;
        }
        SocketRequest request;
        try {
            JSONObject file = new JSONObject().put("caption", messageText).put("fileType", extension.toUpperCase())
                    .put("fileName", relativePath.substring(relativePath.lastIndexOf('/') + 1)).put("relativePath", relativePath).put("preview", "data:" + contentType + ";base64," + task.getThumbnailBase64());
            request = new SocketRequest(controller.connectionManager.getConnectionUrl(targetId), "PublishEvent",
                    new JSONObject().put("dialogId", dialog.getDialogId()).put("conversationId", dialog.getConversationId())
                            .put("event", new JSONObject().put("type", "ContentEvent").put("eventId", eventId)
                                    .put("contentType", "hosted/file").put("message", file)));
        } catch (JSONException e) {
            // The exception is rethrown unchecked rather than passed to fail, so it does not mark
            // the rows failed.
            throw new IllegalStateException(e);
        }
        request.setCallback(new ResponseCallback<JSONObject, Exception>() {
            @Override
            public void onSuccess(JSONObject result) {
                // Only the socket's answer to the publish makes the message SENT. The file is
                // already COMPLETED by this point.
                controller.messages.updateMessageState(messageRowId, ChatMessage.MessageState.SENT);
                task.onTaskCompleted();
            }

            @Override
            public void onError(Exception error) {
                fail(error);
            }
        });
        EventBus.getInstance().post(request);
    }

    private void fail(Exception error) {
        Logger.warn(TAG, "image " + eventId + " not sent: " + error.getMessage());
        // The file is marked FAILED before the message becomes ERROR and before the task is told.
        // The message row used is the one found in execute.
        setStatus(FileStatus.FAILED);
        controller.messages.updateMessageState(messageRowId, ChatMessage.MessageState.ERROR);
        task.onTaskFailed(error);
    }

    private void setStatus(FileStatus status) {
        // The status is written to the file row first. Then the message store is told of the file
        // change for this event and message row.
        controller.fileStore.updateStatus(fileRowId, status);
        controller.messages.updateMessageFile(eventId, messageRowId);
    }
}
