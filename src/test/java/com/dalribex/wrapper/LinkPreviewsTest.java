/*
 * Robolectric tests of link bubbles on the conversation screen. Before each test a conversation is
 * opened and `ConversationActivity` is shown, and its message list is kept. A message reaches the
 * list either from the agent through `MessagingSocket.agentSays` or by typing and tapping send.
 * The tests then wait for the list's second row and read its views through `shown` and `text`.
 * `WebPages` serves a page with a title, a description and an image; the path `/pages/none` has no
 * page, so a link to it has no preview. The last test binds reused view holders directly to check
 * that a late image does not land on a bubble since rebound.
 */
package com.dalribex.wrapper;

import static com.dalribex.wrapper.Conversations.signIn;
import static com.dalribex.wrapper.Conversations.start;
import static com.dalribex.wrapper.Conversations.showConversation;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalribex.ui.MainActivity;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.R;
import app.chat.viewholder.LinkPreviewBubble;
import app.chat.viewholder.LinkPreviewViewHolder;
import app.ui.ConversationActivity;
import standin.MessagingSocket;
import standin.StandInServer;
import standin.WebPages;

/**
 * A message with a link, on the conversation screen that the hand-over opens: its bubble shows the
 * linked page's preview, and a tap on the preview opens the page.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkPreviewsTest {
    /**
     * Kept as the controller so the tests can read activities started from the screen through its
     * shadow.
     */
    private ActivityController<ConversationActivity> screen;
    /**
     * The screen's message list, whose row 0 is the welcome message.
     */
    private RecyclerView list;
    private String consumer;

    @Before
    public void openConversation() throws Exception {
        MainActivity activity = start();
        consumer = signIn(activity);
        Conversations.openConversation(consumer);
        screen = showConversation(activity);
        list = screen.get().findViewById(R.id.lpui_message_list);
    }

    @After
    public void resetSdk() {
        Conversations.resetSdk();
    }

    /** Lets the clock run until the condition holds (Picasso hands loaded images over after a delay). */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Each check in the wait is passed on together with a 25 ms step.
        Conversations.waitUntil(condition, Duration.ofMillis(25));
    }

    /** A view of the second row (after the welcome message) once it is a link bubble of the type. */
    private View shown(Class<?> bubble, int viewId) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        // `findViewHolderForAdapterPosition` gives null while the row is not laid out, and
        // `isInstance(null)` is false, so `shown` is null until the row exists as the expected
        // bubble type.
        return bubble.isInstance(row) ? row.itemView.findViewById(viewId) : null;
    }

    private String text(Class<?> bubble, int viewId) {
        // Assumes the row is already shown; callers wait on `shown` first, or the cast view would
        // be null.
        return ((TextView) shown(bubble, viewId)).getText().toString();
    }

    @Test
    public void anAgentsLinkShowsThePagesTitleDescriptionAndImageAndATapOpensThePage() throws Exception {
        // The image bytes come from the app's own logo in the source tree, read through a path
        // relative to the module folder.
        String page = WebPages.get().putPage("Cup final odds", "Prices for Saturday's final",
                Files.readAllBytes(Paths.get("src/main/res/drawable/lp_messaging_ui_brand_logo.png")));
        MessagingSocket.get().agentSays(consumer, "Have a look: " + page);
        // Two items means the welcome message plus the agent's.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // Scrolling makes sure row 1 is bound to a view holder, so `shown` can find it.
        list.scrollToPosition(1);
        // The image shows once it has loaded.
        waitUntil(() -> shown(LinkPreviewBubble.class, R.id.lpui_message_image) != null
                && shown(LinkPreviewBubble.class, R.id.lpui_message_image).getVisibility() == View.VISIBLE);
        assertEquals("Have a look: " + page, text(LinkPreviewBubble.class, R.id.lpui_message_text));
        assertEquals("Cup final odds", text(LinkPreviewBubble.class, R.id.lpui_title_message));
        assertEquals("Prices for Saturday's final", text(LinkPreviewBubble.class, R.id.lpui_message_description));

        // Tapping the preview opens the linked page with `ACTION_VIEW`.
        shown(LinkPreviewBubble.class, R.id.lpui_image_message_view).performClick();
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(page, opened.getDataString());
    }

    @Test
    public void theConsumersLinkIsALinkMessageAndWithoutAPageItsTextShowsAlone() throws Exception {
        // There is no page at this address, so the consumer's link has nothing to preview.
        String link = StandInServer.start().url() + "/pages/none";
        ((TextView) screen.get().findViewById(R.id.lpui_enter_message_text)).setText("Is this right? " + link);
        screen.get().findViewById(R.id.lpui_enter_message_send).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        list.scrollToPosition(1);
        // The consumer's bubble is a `LinkPreviewViewHolder`; with no page, its preview area ends
        // up `GONE`.
        waitUntil(() -> shown(LinkPreviewViewHolder.class, R.id.lpui_image_message_view) != null
                && shown(LinkPreviewViewHolder.class, R.id.lpui_image_message_view).getVisibility() == View.GONE);
        assertEquals("Is this right? " + link, text(LinkPreviewViewHolder.class, R.id.lpui_message_text));
    }

    @Test
    public void aLinkBubbleReusedAfterAPreviewForALinkStillLoadingNeitherShowsNorOpensThePreviewsPage() throws Exception {
        String other = StandInServer.start().url() + "/pages/none";
        // The agent's message becomes row 1, and the consumer's message with the same link becomes
        // row 2.
        MessagingSocket.get().agentSays(consumer, other);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        ((TextView) screen.get().findViewById(R.id.lpui_enter_message_text)).setText(other);
        screen.get().findViewById(R.id.lpui_enter_message_send).performClick();
        waitUntil(() -> list.findViewHolderForAdapterPosition(2) instanceof LinkPreviewViewHolder);
        LinkPreviewBubble agents = (LinkPreviewBubble) list.findViewHolderForAdapterPosition(1);
        LinkPreviewViewHolder consumers = (LinkPreviewViewHolder) list.findViewHolderForAdapterPosition(2);

        // As the list reuses the bubbles: first for a message with its preview, whose image is
        // loaded but, until the clock runs on, not yet handed over ...
        String page = WebPages.get().putPage("Cup final odds", "Prices",
                Files.readAllBytes(Paths.get("src/main/res/drawable/lp_messaging_ui_brand_logo.png")));
        // Shaped like the stored text of a message with a preview: under `message_with_url` it
        // carries the title, the description, the image URL and the original link.
        String preview = new JSONObject().put("message_with_url", new JSONObject().put("title", "Cup final odds")
                .put("description", "Prices").put("image_url", page + "/image.png").put("original_url_to_parse", page)
                .put("site_name_url_to_parse", "").put("original_message", page)).toString();
        // The number of entries in Picasso's cache before binding; growth shows that the preview's
        // image has loaded.
        int cached = Picasso.get().getSnapshot().size;
        // Each bind is preceded by `recycle`, as the list does when it reuses a row.
        agents.recycle();
        agents.bindText(preview, true);
        consumers.recycle();
        consumers.bindText(preview, true);
        // Waits only for the load, without the 25 ms clock step, so the hand-over is still pending
        // when the bubbles are rebound.
        Conversations.waitUntil(() -> Picasso.get().getSnapshot().size > cached);
        // ... then for a message with a link whose page is still loading.
        agents.recycle();
        agents.bindText(other, true);
        consumers.recycle();
        consumers.bindText(other, true);
        // Each reused bubble must open the link of its latest bind, not the page of the earlier
        // preview.
        for (RecyclerView.ViewHolder reused : List.of(agents, consumers)) {
            reused.itemView.findViewById(R.id.lpui_image_message_view).performClick();
            assertEquals(other, shadowOf(screen.get()).getNextStartedActivity().getDataString());
        }
        // The clock runs past the image's hand-over: it shows on neither.
        long later = SystemClock.uptimeMillis() + 2000;
        // Moves the clock 2000 ms past now, well beyond the image's delayed hand-over.
        waitUntil(() -> SystemClock.uptimeMillis() > later);
        assertEquals(View.GONE, agents.itemView.findViewById(R.id.lpui_message_image).getVisibility());
        assertEquals(View.GONE, consumers.itemView.findViewById(R.id.lpui_message_image).getVisibility());
    }
}
