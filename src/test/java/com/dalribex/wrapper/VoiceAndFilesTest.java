/*
 * Opens a conversation screen through the Conversations helpers before each test, then feeds files
 * in through the messaging socket and file sharing endpoints. It follows each file through the
 * list rows and the controller's file store: voice messages downloaded and played, a sent image
 * with its caption, a tapped file downloaded and then opened. The row helper scrolls rows into
 * sight before reading them. The file helper maps the n-th file event to its stored record, so the
 * download state and local path can be checked.
 */
package com.dalribex.wrapper;

import static com.dalribex.wrapper.Conversations.BRAND;
import static com.dalribex.wrapper.Conversations.controller;
import static com.dalribex.wrapper.Conversations.signIn;
import static com.dalribex.wrapper.Conversations.start;
import static com.dalribex.wrapper.Conversations.showConversation;
import static com.dalribex.wrapper.Conversations.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalribex.ui.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import app.R;
import app.chat.ChatMessage;
import app.chat.FileAttachment;
import app.db.migrations.FileStatusHolder.FileStatus;
import app.ui.ConversationActivity;
import standin.FileSharingEndpoints;
import standin.MessagingSocket;

/**
 * Files in the conversation screen that the hand-over opens: voice messages downloaded and played,
 * a tapped file downloaded, shown and opened.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceAndFilesTest {
    /**
     * screen, list and consumer are set by openConversation before each test and read by the
     * helpers.
     */
    private ActivityController<ConversationActivity> screen;
    private RecyclerView list;
    private String consumer;

    @Before
    public void openConversation() throws Exception {
        // signIn returns the consumer whose conversation is opened and then shown, so these calls
        // run in this order.
        MainActivity activity = start();
        consumer = signIn(activity);
        Conversations.openConversation(consumer);
        screen = showConversation(activity);
        list = screen.get().findViewById(R.id.lpui_message_list);
    }

    @After
    public void resetSdk() {
        // Resets the messaging SDK, and the animator scale that the voice test sets to 0, so later
        // tests start with normal animations.
        Conversations.resetSdk();
        ValueAnimator.setDurationScale(1);
    }

    /** The row's view, scrolled into sight. */
    private View row(int position, int id) {
        // RecyclerView binds only rows in sight, so the row is scrolled to and the looper idled
        // before its holder is looked up. A null result means the row is not bound yet, which the
        // waitUntil conditions rely on.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView.findViewById(id);
    }

    /** The file of the dialog's n-th file message, as the file store keeps it. */
    private FileAttachment file(int n) {
        try {
            // Keeps only this consumer's events whose payload category is hosted/file, so n counts
            // files in the socket's order and not all messages.
            List<JSONObject> files = new ArrayList<>();
            for (JSONObject event : MessagingSocket.get().events(consumer)) {
                if ("hosted/file".equals(event.getJSONObject("payload").optString("category"))) {
                    files.add(event);
                }
            }
            // The event ID leads to the stored message, and its row ID leads to the file record
            // holding the load status and local path.
            ChatMessage message = controller().messages.getMessageByEventId(files.get(n).getString("eventId")).getData();
            return controller().fileStore.getFileByMessageRowId(message.getRowId());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a blank RGB image of the given size as PNG through ImageIO, so its width can be read
     * back from the decoded drawable.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static String preview() throws Exception {
        // Every file's preview is a 10x10 PNG data URI, which is why an image not yet downloaded
        // reports width 10.
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png(10, 10));
    }

    @Test
    public void voiceMessagesFromAnotherDeviceDownloadShowTheirLengthAndPlayOneAtATime() throws Exception {
        // The shadow player decodes nothing: here every voice file lasts 65 s. Idling runs an
        // animation to its end and moves the clock with it: the progress bar's would end the voice.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        ValueAnimator.setDurationScale(0);
        // Each file's bytes are its own name, so a downloaded file can be compared byte for byte.
        for (String name : new String[]{"first.m4a", "second.m4a"}) {
            MessagingSocket.get().fileSent(consumer, "CONSUMER", FileSharingEndpoints.get().putFile(consumer, name, name.getBytes()), preview());
        }
        // After the welcome message, the two voices, each with its download icon.
        waitUntil(() -> list.getAdapter().getItemCount() == 3 && row(2, R.id.lpui_message_action_icon) != null);
        // Rows 1 and 2 are the voices; before download their play buttons are invisible, and the
        // action icon starts the download.
        for (int position = 1; position <= 2; position++) {
            assertEquals(View.INVISIBLE, row(position, R.id.lpui_voice_play_pause_button).getVisibility());
            row(position, R.id.lpui_message_action_icon).performClick();
        }
        // 65000 ms from the media info provider is shown as 01:05, one minute and five seconds.
        waitUntil(() -> file(0).getLoadStatus() == FileStatus.COMPLETED && file(1).getLoadStatus() == FileStatus.COMPLETED
                && "01:05".equals(((TextView) row(1, R.id.lpui_voice_duration_text_view)).getText().toString())
                && "01:05".equals(((TextView) row(2, R.id.lpui_voice_duration_text_view)).getText().toString()));
        assertArrayEquals("first.m4a".getBytes(), Files.readAllBytes(new File(file(0).getLocalUrl()).toPath()));
        assertEquals(View.VISIBLE, row(1, R.id.lpui_voice_duration_text_view).getVisibility());

        row(1, R.id.lpui_voice_play_pause_button).performClick();
        waitUntil(() -> controller().getVoicePlayer().isPlayingPath(file(0).getLocalUrl())
                && "Pause".contentEquals(row(1, R.id.lpui_voice_play_pause_button).getContentDescription()));
        // Starting the second voice must stop the first, whose button returns to Play.
        row(2, R.id.lpui_voice_play_pause_button).performClick();
        waitUntil(() -> controller().getVoicePlayer().isPlayingPath(file(1).getLocalUrl())
                && "Pause".contentEquals(row(2, R.id.lpui_voice_play_pause_button).getContentDescription()));
        assertEquals("Play", row(1, R.id.lpui_voice_play_pause_button).getContentDescription().toString());
    }

    @Test
    public void aSentImageShowsInItsBubbleWithItsCaption() throws Exception {
        File picked = new File(screen.get().getCacheDir(), "slip.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A 2000x1000 JPEG in the cache directory is sent with the caption my slip, so the list
        // grows from the welcome message to two rows.
        controller().sendImage(BRAND, Uri.fromFile(picked), picked.getPath(), "jpg", "image/jpeg", "my slip");
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && row(1, R.id.lpui_message_image) != null
                && "my slip".equals(((TextView) row(1, R.id.lpui_message_text)).getText().toString())
                && ((ImageView) row(1, R.id.lpui_message_image)).getDrawable() != null);
    }

    @Test
    public void aTappedFileIsDownloadedAndShownAndOnceDownloadedOpened() throws Exception {
        byte[] photo = png(40, 30);
        MessagingSocket.get().fileSent(consumer, "ASSIGNED_AGENT", FileSharingEndpoints.get().putFile(consumer, "menu.png", photo), preview());
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && row(1, R.id.lpui_message_image) != null);
        // A file from the agent is not downloaded on arrival, and its row shows the 10 px preview.
        assertEquals(FileStatus.NOT_STARTED, file(0).getLoadStatus());
        // Its preview (10 px wide) until it is downloaded.
        assertEquals(10, ((ImageView) row(1, R.id.lpui_message_image)).getDrawable().getIntrinsicWidth());

        // The first tap downloads the file; completion hides the action icon and swaps the preview
        // for the 40 px image.
        row(1, R.id.lpui_message_image).performClick();
        waitUntil(() -> file(0).getLoadStatus() == FileStatus.COMPLETED
                && row(1, R.id.lpui_message_action_icon).getVisibility() == View.INVISIBLE);
        assertArrayEquals(photo, Files.readAllBytes(new File(file(0).getLocalUrl()).toPath()));
        assertEquals(40, ((ImageView) row(1, R.id.lpui_message_image)).getDrawable().getIntrinsicWidth());

        // Once the file is downloaded a tap opens it. The started intent carries a VIEW intent in
        // EXTRA_INTENT, as a chooser intent does, and that intent's data path ends with the local
        // file's name.
        row(1, R.id.lpui_message_image).performClick();
        waitUntil(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        Intent view = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString(), view.getData().getPath().endsWith(new File(file(0).getLocalUrl()).getName()));
    }
}
