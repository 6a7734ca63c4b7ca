/*
 * Robolectric tests that drive the chat controller's image sending and file downloading, then
 * check what the message and file stores hold, what bytes are on disk and what `MessagingSocket`
 * and `FileSharingEndpoints` received. Each test starts the activity, signs in and opens a
 * conversation before it runs, so `controller()` has an active dialog, and resets the SDK
 * afterwards so static state does not carry into the next test. Sending, uploading and downloading
 * finish off the test thread, so every outcome is awaited with `waitUntil`. `storeFileMessage`
 * seeds the message row and file row that `downloadFile` later fills in, and returns the file's
 * row id.
 */
package com.dalribex.wrapper;

import static com.dalribex.wrapper.Conversations.BRAND;
import static com.dalribex.wrapper.Conversations.controller;
import static com.dalribex.wrapper.Conversations.signIn;
import static com.dalribex.wrapper.Conversations.start;
import static com.dalribex.wrapper.Conversations.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.dalribex.ui.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.chat.ChatMessage;
import app.chat.ConversationDialog;
import app.chat.FileAttachment;
import app.common.EncryptionVersion;
import app.db.migrations.FileStatusHolder.FileStatus;
import app.filesharing.FileDownloadListener;
import app.filesharing.FileDownloadTask;
import app.filetask.DownloadInfo;
import sharing.FileType;
import standin.FileSharingEndpoints;
import standin.MessagingSocket;

/**
 * Images sent into the conversation the hand-over opens and files downloaded from it, over the
 * stand-in's file sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSharingTest {
    /**
     * Gives the tests the app's cache and files folders, where the picked image is written and
     * where downloads are expected to land.
     */
    private MainActivity activity;
    /**
     * The signed-in consumer's id, the key under which `MessagingSocket` records the events that
     * consumer published.
     */
    private String consumer;

    @Before
    public void openConversation() throws Exception {
        activity = start();
        consumer = signIn(activity);
        Conversations.openConversation(consumer);
    }

    @After
    public void resetSdk() {
        Conversations.resetSdk();
    }

    /**
     * Counts the consumer's published events for use inside a `waitUntil` lambda; a lambda cannot
     * throw checked exceptions, so a failure in `events` is rethrown as `IllegalStateException`.
     */
    private int published() {
        try {
            return MessagingSocket.get().events(consumer).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns `null` until the message with that event id is stored, so callers check for null
     * before reading its state.
     */
    private static ChatMessage stored(String eventId) {
        return controller().messages.getMessageByEventId(eventId).getData();
    }

    @Test
    public void aPickedImageIsSavedInThumbnailAndFullUploadedToItsSignedUrlAndSent() throws Exception {
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Writes a real 1600×400 JPEG, so the controller has an image it can decode and
            // rescale to a smaller full size and a preview.
            Bitmap.createBitmap(1600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Arguments are the brand, the picked file's URI and path, its extension and MIME type,
        // and the caption that is checked against the published content below.
        controller().sendImage(BRAND, Uri.fromFile(picked), picked.getPath(), "jpg", "image/jpeg", "our menu");
        waitUntil(() -> published() > 0);
        // The first event the consumer published is taken as the image's, because nothing else was
        // sent in this freshly opened conversation.
        JSONObject content = MessagingSocket.get().events(consumer).get(0).getJSONObject("payload").getJSONObject("content");
        String eventId = MessagingSocket.get().events(consumer).get(0).getString("eventId");
        // `stored(eventId)` is called twice because it stays null until the send task has stored
        // the row; the state must then reach `SENT`.
        waitUntil(() -> stored(eventId) != null && stored(eventId).getMessageState() == ChatMessage.MessageState.SENT);

        assertEquals(ChatMessage.MessageType.CONSUMER_IMAGE, stored(eventId).getMessageType());
        // The attachment is found through the message's row id, which ties the file store's row to
        // the message store's row.
        FileAttachment file = controller().fileStore.getFileByMessageRowId(stored(eventId).getRowId());
        assertEquals(FileStatus.COMPLETED, file.getLoadStatus());
        // Both saved copies are expected under `images/<eventId>`, with the preview in a `preview`
        // subfolder and the full image in a `full` subfolder.
        String folder = new File(activity.getFilesDir(), "images/" + eventId).getPath();
        assertTrue(file.getPreview(), file.getPreview().startsWith(folder + "/preview/"));
        assertTrue(file.getLocalUrl(), file.getLocalUrl().startsWith(folder + "/full/"));
        // The full image (800 px on its longer side) is what the file service got at the signed path.
        assertArrayEquals(Files.readAllBytes(new File(file.getLocalUrl()).toPath()),
                FileSharingEndpoints.get().file(content.getString("relativePath")));
        // The path stored with the file must equal the `relativePath` the message published, so
        // the agent side can fetch the same file.
        assertEquals(file.getSwiftPath(), content.getString("relativePath"));
        assertEquals("our menu", content.getString("caption"));
        // The preview travels inline in the message as a base64 JPEG data URI.
        assertTrue(content.getString("preview").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void anAgentsFileAndTheConsumersOwnAreDownloadedThroughTheirSignedUrlsAndKeptInTheStores() throws Exception {
        // A short byte array with recognisable contents, so the downloaded file can be compared
        // byte for byte.
        byte[] menu = {'P', 'N', 'G', 1, 2, 3};
        // `putFile` stores the bytes for this consumer and returns the path the download will
        // request.
        String agentPath = FileSharingEndpoints.get().putFile(consumer, "menu.png", menu);
        String ownPath = FileSharingEndpoints.get().putFile(consumer, "mine.png", new byte[]{9, 8, 7});
        long agentFile = storeFileMessage("ev-agent", agentPath);
        long ownFile = storeFileMessage("ev-own", ownPath);

        // The agent's file is requested with no conversation id and a final `false`; the
        // consumer's own file is requested with the active conversation's id and `true`. Both must
        // end `COMPLETED`.
        controller().downloadFile(FileType.PNG, BRAND, null, agentPath, agentFile, "ev-agent", false);
        controller().downloadFile(FileType.PNG, BRAND, controller().dialogs.getActiveDialog().getConversationId(), ownPath, ownFile, "ev-own", true);
        waitUntil(() -> controller().fileStore.getFileByRowId(agentFile).getLoadStatus() == FileStatus.COMPLETED
                && controller().fileStore.getFileByRowId(ownFile).getLoadStatus() == FileStatus.COMPLETED);

        String saved = controller().fileStore.getFileByRowId(agentFile).getLocalUrl();
        // A downloaded file is saved under the event id's `full` folder, the same layout a sent
        // image uses.
        assertTrue(saved, saved.startsWith(new File(activity.getFilesDir(), "images/ev-agent/full/").getPath()));
        assertArrayEquals(menu, Files.readAllBytes(new File(saved).toPath()));
        assertArrayEquals(new byte[]{9, 8, 7}, Files.readAllBytes(new File(controller().fileStore.getFileByRowId(ownFile).getLocalUrl()).toPath()));

        // A file the service does not hold fails, and its failure is kept.
        long missing = storeFileMessage("ev-missing", "/v1/files/none/gone.png");
        // A path that `FileSharingEndpoints` never stored must leave the file row `FAILED` rather
        // than stuck in a loading state.
        controller().downloadFile(FileType.PNG, BRAND, null, "/v1/files/none/gone.png", missing, "ev-missing", false);
        waitUntil(() -> controller().fileStore.getFileByRowId(missing).getLoadStatus() == FileStatus.FAILED);

        // So does one that cannot be saved (a file stands where its folder goes).
        File taken = new File(activity.getFilesDir(), "images/ev-unsaved");
        // `createNewFile` returns true only if nothing was there yet, so the clash is really
        // created by this test.
        assertTrue(taken.createNewFile());
        long unsaved = storeFileMessage("ev-unsaved", agentPath);
        controller().downloadFile(FileType.PNG, BRAND, null, agentPath, unsaved, "ev-unsaved", false);
        // Waits for either final status, so a wrongly completed download fails the assertion below
        // instead of timing the wait out.
        waitUntil(() -> List.of(FileStatus.COMPLETED, FileStatus.FAILED).contains(controller().fileStore.getFileByRowId(unsaved).getLoadStatus()));
        assertEquals(FileStatus.FAILED, controller().fileStore.getFileByRowId(unsaved).getLoadStatus());

        // A message without its file's path fails at once, and the download's listener hears it.
        List<String> heard = new ArrayList<>();
        // The `DownloadInfo` carries only the file row, the brand and the event id, with no path.
        // `saveBytesToFile` is overridden to return null, so nothing could be saved even if bytes
        // arrived.
        FileDownloadTask noPath = new FileDownloadTask(new DownloadInfo(missing, null, null, null, BRAND, null, "ev-missing")) {
            @Override
            protected String saveBytesToFile(byte[] fileBytes) {
                return null;
            }
        };
        noPath.setListener(new FileDownloadListener() {
            @Override
            public void onCompleted(String filePath) {
                heard.add("completed");
            }

            @Override
            public void onFailed(FileDownloadTask task, Throwable error) {
                heard.add("failed");
            }

            @Override
            public void onStart() {
                // The start hook requests the URL, as a real download would once it starts.
                noPath.requestUrl(true);
            }
        });
        // No wait follows, so the failure is expected to reach the listener before
        // `onConnectionAvailable` returns. `heard` must be exactly one `failed`: no completion and
        // no second report.
        noPath.onConnectionAvailable();
        assertEquals(List.of("failed"), heard);
    }

    /** An agent's image message with its file not yet downloaded, as the sync stores it. */
    private long storeFileMessage(String eventId, String path) {
        ConversationDialog dialog = controller().dialogs.getActiveDialog();
        // Built as an agent's image with empty text in state `RECEIVED`, from `agent-7`, in the
        // active dialog.
        ChatMessage message = new ChatMessage(dialog.getConversationId(), dialog.getDialogId(), System.currentTimeMillis(),
                "agent-7", "", ChatMessage.MessageType.AGENT_IMAGE, ChatMessage.MessageState.RECEIVED, EncryptionVersion.NONE);
        message.setEventId(eventId);
        // The third argument is passed as `false`; the returned data is the new message row id the
        // file row points at.
        long row = controller().messages.insertOrUpdateMessage(BRAND, message, false).getData();
        // The attachment has type `PNG` and the service path, but no local file yet; `addFile`
        // returns the file's row id, which the tests use to follow its load status.
        return controller().fileStore.addFile(row, new FileAttachment(null, "PNG", null, path, row)).getData();
    }
}
