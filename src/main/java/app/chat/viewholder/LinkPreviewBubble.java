/*
 * Shows an agent message that contains a link, with a preview card holding a title, a description,
 * a site name and an image. bindText finds preview data in this order: the LRU memory cache keyed
 * by the message text, then the message parsed as a JSON preview payload, then LinkPreviewLoader,
 * whose result reaches LinkPreviewListener. The listener either fills the card or falls back to
 * plain text. imageUrl, originalUrl and messageKey are shared by these paths and by the click
 * handler. recycle cancels pending work and resets the views to the loading look, so a reused
 * holder starts clean.
 */
package app.chat.viewholder;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.R;
import app.chat.menu.MessageItemHandler;
import app.common.LinkPreviewData;
import app.common.LinkPreviewLoader;
import app.common.LoadCallback;
import app.common.LruMemoryCache;
import logging.Logger;
import app.ui.style.ViewColors;
import app.utils.UrlUtils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkPreviewBubble extends AgentBubble {
    static String LOG_TAG = LinkPreviewBubble.class.getSimpleName();
    private LinearLayout previewContainer;
    private ProgressBar progressBar;
    private ImageView previewImage;
    private TextView titleView;
    private TextView descriptionView;
    private TextView siteNameView;
    /**
     * Passed to the selection handlers as an int, so values above Integer.MAX_VALUE wrap.
     */
    private long messageIndex;
    // URL of image to display in preview. can be empty
    private String imageUrl;
    /**
     * Replaced on each loader fetch. recycle cancels the current one so that a late result cannot
     * change the next message's views. Only LinkPreviewListener instances are ever stored here,
     * which makes the casts below safe.
     */
    private LoadCallback parseListener = new LinkPreviewListener();
    private MessageItemHandler messageItemHandler;
    /**
     * The link a click opens. It is null after recycle until a preview supplies a clean URL.
     */
    private String originalUrl;

    /**
     * The text shown by showMessage, and the key under which the listener caches a result.
     */
    private String messageKey;

    /**
     * Constructs a {@link LinkPreviewBubble}
     * @param itemView {@link View}
     */
    public LinkPreviewBubble(View itemView, MessageItemHandler messageItemHandler) {
        super(itemView);
        LOG_TAG = LinkPreviewBubble.class.getSimpleName() + hashCode();
        previewImage = itemView.findViewById(R.id.lpui_message_image);
        progressBar = itemView.findViewById(R.id.lpui_message_progress_bar_general);
        descriptionView = itemView.findViewById(R.id.lpui_message_description);
        titleView = itemView.findViewById(R.id.lpui_title_message);
        previewContainer = itemView.findViewById(R.id.lpui_image_message_view);
        siteNameView = itemView.findViewById(R.id.lpui_message_site_name);
        progressBar.setVisibility(View.VISIBLE);
        this.messageItemHandler = messageItemHandler;
        previewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a tap toggles selection instead of opening the link.
                if (messageItemHandler.isSelectionMode()) {
                    handleClick(messageItemHandler.createClickListener((int) messageIndex, LinkPreviewBubble.this, null));
                } else {
                    // With no clean URL (for example, the loader has not answered yet), the
                    // displayed text itself, such as "example.com", is opened.
                    String linkUrl = TextUtils.isEmpty(originalUrl) ? messageTextView.getText().toString() : originalUrl;
                    messageItemHandler.getActionListener().openFile(linkUrl);
                }
            }
        });

        previewContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return handleLongClick(messageItemHandler.createLongClickListener((int) messageIndex, LinkPreviewBubble.this, null));
            }
        });
    }

    /**
     * Clearing the drawable also frees the bitmap. The spinner is hidden because no image will
     * arrive.
     */
    private void hidePreviewImage() {
        previewImage.setVisibility(View.GONE);
        previewImage.setImageDrawable(null);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Calls AgentBubble.bindText directly, so this does not start another preview lookup. It hides
     * the card and swaps the text background to a standalone bubble; recycle later restores the
     * top-of-card background.
     */
    private void showPlainText(String pText) {
        super.bindText(pText, true);
        progressBar.setVisibility(View.GONE);
        previewContainer.setVisibility(View.GONE);
        messageTextView.setBackground(ResourcesCompat.getDrawable(previewContainer.getResources(), R.drawable.lpinfra_ui_chat_bubble_start, null));
    }

    /**
     * Fills the card from cached data. Html.fromHtml decodes markup and entities, so "Tom &amp;
     * Jerry" shows as "Tom & Jerry". getImageUrl must not be null, because isEmpty is called on
     * it.
     */
    private void bindParsedPreview(LinkPreviewData pParsedData) {
        descriptionView.setText(Html.fromHtml(pParsedData.getDescription()));
        titleView.setText(Html.fromHtml(pParsedData.getTitle()));
        siteNameView.setText(Html.fromHtml(pParsedData.getSiteName()));
        previewContainer.setVisibility(View.VISIBLE);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        originalUrl = pParsedData.getCleanUrl();
        imageUrl = pParsedData.getImageUrl();
        if (!imageUrl.isEmpty()) {
            loadPreviewImage();
        } else {
            hidePreviewImage();
        }
    }

    /**
     * Uses a new loader and a new listener for every fetch. The listener keeps the original
     * message so that a failed or weak result can show it as plain text.
     */
    private void parseFallback(String message) {
        LinkPreviewLoader linkPreviewLoader = new LinkPreviewLoader();
        parseListener = new LinkPreviewListener();
        ((LinkPreviewListener) parseListener).setPlainText(message);
        linkPreviewLoader.fetch(parseListener, message);
    }

    /**
     * Expects {"message_with_url": {"title", "description", "image_url", "original_url_to_parse",
     * "site_name_url_to_parse", "original_message"}}, all strings. A missing key throws
     * JSONException, and bindText then falls back to the loader. imageUrl and originalUrl may
     * already be overwritten when a later key is missing.
     */
    private void parseJsonPreview(String text) throws JSONException {
        JSONObject fullResponse = new JSONObject(text);
        // getJSONObject and getString throw on a missing key. getString also turns non-string
        // values into text.
        JSONObject response = fullResponse.getJSONObject("message_with_url");

        String title = response.getString("title");
        String description = response.getString("description");
        this.imageUrl = response.getString("image_url");
        this.originalUrl = response.getString("original_url_to_parse");
        String siteName = response.getString("site_name_url_to_parse");
        messageKey = response.getString("original_message");

        // The spinner is hidden before the image branch, which hides or shows the image area on
        // its own.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (!imageUrl.isEmpty()) {
            loadPreviewImage();
        } else {
            hidePreviewImage();
        }
        descriptionView.setText(Html.fromHtml(description));
        titleView.setText(Html.fromHtml(title));
        siteNameView.setText(Html.fromHtml(siteName));

        // Rebinds the text with the original message instead of the JSON.
        showMessage();
    }

    /**
     * Both branches post to previewImage, so the work runs later on that view's UI thread instead
     * of inside the caller.
     */
    private void loadPreviewImage() {
        if (imageUrl.isEmpty()) {
            previewImage.post(new Runnable() {
                @Override
                public void run() {
                    hidePreviewImage();
                }
            });
            return;
        }

        previewImage.post(new Runnable() {
            @Override
            public void run() {

                // The resolved URL overwrites imageUrl. An empty result skips the load and leaves
                // the image area unchanged.
                imageUrl = UrlUtils.resolveImageUrl(originalUrl, imageUrl);
                if (!imageUrl.isEmpty()) {
                    // Scaled to fit inside 250 by 250 pixels, so a 1000 by 500 image becomes 250
                    // by 125. The view becomes visible only after a successful load.
                    Picasso.get()
                            .load(imageUrl)
                            .resize(250, 250)
                            .centerInside()
                            .into(previewImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    previewImage.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    previewImage.setVisibility(View.GONE);
                                }
                            });
                }
            }
        });
    }

    private void showMessage() {
        // Binds original_message through AgentBubble.bindText, so the JSON payload is never shown
        // and no new preview lookup starts.
        super.bindText(messageKey, true);
    }

    public void setMessageIndex(long messageIndex) {
        this.messageIndex = messageIndex;
    }

    @Override
    public String getMessageText() {
        // Returns the text on screen, which after a JSON payload is original_message, not the raw
        // JSON.
        return messageTextView.getText().toString();
    }

    @Override
    public void recycle() {
        super.recycle();
        if (parseListener != null) {
            ((LinkPreviewListener) parseListener).setCancelled(true);
        }
        // Nor can the previous message's image load (in flight, or posted: it resolves against no
        // page) or link show on or open from the new one.
        Picasso.get().cancelRequest(previewImage);
        originalUrl = null;
        previewImage.setImageDrawable(null);
        previewImage.setVisibility(View.GONE);
        // Puts the spinner, the full-width text layout, the top-of-card background and the visible
        // card back to the state a fresh holder has.
        progressBar.setVisibility(View.VISIBLE);
        messageTextView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        messageTextView.setBackground(ResourcesCompat.getDrawable(previewContainer.getResources(), R.drawable.lpinfra_ui_chat_url_bubble_top_start, null));
        previewContainer.setVisibility(View.VISIBLE);
        titleView.setText("");
        descriptionView.setText("");
        siteNameView.setText("");
    }

    @Override
    public void applyStyle() {
        // Agent colors are applied first, then the preview colors. AgentBubble.bind calls this
        // through the override.
        super.applyStyle();
        ViewColors.setTextColor(descriptionView, R.color.agent_bubble_link_preview_description_text_color);
        ViewColors.setTextColor(titleView, R.color.agent_bubble_link_preview_title_text_color);
        ViewColors.setGradientStroke(previewContainer, R.color.agent_bubble_link_preview_background_stroke_color, R.dimen.agent_bubble_link_preview_background_stroke_width);
        ViewColors.setGradientFill(previewContainer, R.color.agent_bubble_link_preview_background_color);
    }

    @Override
    public void bindText(String message, boolean linksClickable) {
        // Links are always clickable here, whatever linksClickable is.
        super.bindText(message, true);
        // The listener stores results under the clean URL, so a cache hit needs the message text
        // to equal that URL exactly.
        LinkPreviewData data = LruMemoryCache.getInstance().getFromCache(message);
        if (data != null) {
            // The preview was already generated and is kept in the LRU memory cache.
            bindParsedPreview(data);
        } else if (!TextUtils.isEmpty(message)) {
            // Throwable is caught, so any failure while parsing or filling the card, not only
            // JSONException, sends the message to the loader.
            try {
                // If JSONException is caught in this method, then the message may either contain data that can't be parsed into JSON,
                // or simply the raw URL (e.g. google.com)
                parseJsonPreview(message);
            } catch (Throwable e) {
                parseFallback(message);
            }
            // The text stays visible whichever path ran. Only an empty or null message hides it.
            messageTextView.setVisibility(View.VISIBLE);
        } else {
            messageTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a loader result unless recycle has cancelled it. Invalid, empty or network-failed
     * results fall back to the remembered plain text.
     */
    private class LinkPreviewListener implements LoadCallback {
        boolean cancelled = false;
        private String plainText;

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onResult(LinkPreviewData result, boolean networkFailure) {
            if (cancelled) {
                return;
            }
            // An empty result URL counts as a failure, like a network failure. result is
            // dereferenced, so it must not be null.
            if (!networkFailure && !result.getUrl().equals("")) {
                if (isPreviewValid(result)) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    imageUrl = result.getImageUrl();
                    titleView.setText(Html.fromHtml(result.getTitle()));
                    descriptionView.setText(Html.fromHtml(result.getDescription()));
                    siteNameView.setText(Html.fromHtml(result.getSiteName()));
                    // messageKey becomes the clean URL too, which makes the cache entry below
                    // findable by a later bindText with that URL as text.
                    messageKey = originalUrl = result.getCleanUrl();
                    if (imageUrl.isEmpty()) {
                        hidePreviewImage();
                    } else {
                        loadPreviewImage();
                    }
                    LruMemoryCache.getInstance().addToCache(messageKey, result);
                } else {
                    Logger.warn(LOG_TAG, "not null but insufficient to parse: " + messageKey);
                    showPlainText(plainText);
                }
            } else {
                Logger.warn(LOG_TAG, "Could not parse malformed JSON nor from history");
                showPlainText(plainText);
            }
        }

        void setCancelled(boolean pCancelled) {
            cancelled = pCancelled;
        }

        /**
         * Each of site name, description, title and image URL adds 1 when present and subtracts 1
         * when empty. A score of 0 or more means at least two are present: a title and an image
         * only gives -1-1+1+1 = 0, which is valid; a title alone gives -2, which is not.
         */
        private boolean isPreviewValid(LinkPreviewData result) {
            int score = 0;
            score = result.getSiteName().isEmpty() ? score - 1 : score + 1;
            score = result.getDescription().isEmpty() ? score - 1 : score + 1;
            score = result.getTitle().isEmpty() ? score - 1 : score + 1;
            score = result.getImageUrl().isEmpty() ? score - 1 : score + 1;

            Logger.debug(LOG_TAG, "**** URL Conditions " +
                    "Site = " + !result.getSiteName().isEmpty() +
                    " Description = " + !result.getDescription().isEmpty() +
                    " Title = " + !result.getTitle().isEmpty() +
                    " Images = " + !result.getImageUrl().isEmpty());

            return score >= 0;

        }

        public void setPlainText(String pPlainText) {
            this.plainText = pPlainText;
        }
    }
}
