/*
 * Shows a message that contains a URL as a preview card, with title, description, site name and
 * image, above the message text. bindText tries three sources in turn. The first is an LRU cache
 * keyed by the raw data. The second is data as JSON with a "message_with_url" object. If that
 * parse fails, data is taken as plain text and a preview is fetched asynchronously through
 * LinkPreviewLoader. The PreviewCallback fills the views and caches the result under its clean
 * URL, or falls back to a plain text bubble when the result is malformed or too sparse. recycle
 * cancels the latest callback and the Picasso request and restores the loading look before the
 * holder is reused.
 */
package app.chat.viewholder;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.chat.ChatMessage;
import app.chat.menu.MessageItemHandler;
import app.common.LinkPreviewData;
import app.common.LinkPreviewLoader;
import app.common.LoadCallback;
import app.common.LruMemoryCache;
import app.R;
import logging.Logger;
import app.ui.style.ViewColors;
import app.utils.UrlUtils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ViewHolder for URL messages. Extends BaseConsumerViewHolder
 */
public class LinkPreviewViewHolder extends BaseConsumerViewHolder {
    static final String TAG = LinkPreviewViewHolder.class.getSimpleName();
    private String imageUrl;
    private String originalUrl;
    private String originalMessage;
    private long messageRowId;
    /**
     * Holds the callback of the latest fetch, so recycle can cancel it; fallbackToText replaces it
     * with each new fetch.
     */
    private LoadCallback previewCallback = new PreviewCallback();

    private ImageView previewImage;
    private ProgressBar progressBar;
    private TextView descriptionView;
    private TextView titleView;
    private TextView siteNameView;
    private LinearLayout imageContainer;

    /**
     * The progress bar starts visible until a preview or fallback hides it. Both taps and long
     * taps on the preview container go to the handlers below.
     */
    public LinkPreviewViewHolder(View itemView, ChatMessage.MessageType direction, final MessageItemHandler messageItemHandler) {
        super(itemView, direction);
        previewImage = itemView.findViewById(R.id.lpui_message_image);
        progressBar = itemView
                .findViewById(R.id.lpui_message_progress_bar_general);
        descriptionView = itemView.findViewById(R.id.lpui_message_description);
        titleView = itemView.findViewById(R.id.lpui_title_message);
        siteNameView = itemView.findViewById(R.id.lpui_message_site_name);
        imageContainer = itemView.findViewById(R.id.lpui_image_message_view);
        progressBar.setVisibility(View.VISIBLE);

        imageContainer.setOnClickListener(view -> onBubbleClick(messageItemHandler, view));
        imageContainer.setOnLongClickListener(view -> onBubbleLongClick(messageItemHandler, view));
    }

    @Override
    public void bindText(String data, boolean isLink) {
        // isLink is ignored: the text is always bound with links enabled.
        super.bindText(data, true);

        //First try to bind from cache
        LinkPreviewData previewData = LruMemoryCache.getInstance().getFromCache(data);
        // A cache hit binds the views immediately and skips both the JSON parse and the network
        // fetch.
        if (previewData != null) {
            bindParsedPreview(previewData);
            return;
        }

        //If unable to bind from cache, then try to parse JSON
        if (!TextUtils.isEmpty(data)) {
            // Any Throwable counts as "not our JSON", including a JSONException for a missing key.
            // In that case the whole data string goes to the loader as the URL source.
            try {
                bindJsonPreview(data);
            } catch (Throwable t) {//any expected errors are caught here
                fallbackToText(data);
            }
            messageTextView.setVisibility(View.VISIBLE);
        } else {
            // Empty or null data hides the text view entirely.
            messageTextView.setVisibility(View.GONE);
        }
    }

    private void fallbackToText(String data) {
        // the data is not in JSON format, probably plain text: extract url and try to parse
        LinkPreviewLoader loader = new LinkPreviewLoader();
        // A fresh callback remembers data as its fallback text, because showFallback needs it when
        // the fetch fails.
        PreviewCallback callbackForLoading = new PreviewCallback();
        previewCallback = callbackForLoading;
        callbackForLoading.setUrl(data);
        loader.fetch(previewCallback, data);
    }

    /**
     * All six keys are required: getString throws if any is missing, and bindText then falls back
     * to a fetch.
     */
    private void bindJsonPreview(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        JSONObject unwrapped = jsonObject.getJSONObject("message_with_url");
        String title = unwrapped.getString("title");
        String description = unwrapped.getString("description");
        imageUrl = unwrapped.getString("image_url");
        originalMessage = unwrapped.getString("original_message");
        originalUrl =
                unwrapped.getString("original_url_to_parse");
        String siteName =
                unwrapped.getString("site_name_url_to_parse");
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (!imageUrl.isEmpty()) {
            showPreviewImage();
        } else {
            hideImage();
        }

        descriptionView.setText(Html.fromHtml(description));
        titleView.setText(Html.fromHtml(title));
        siteNameView.setText(Html.fromHtml(siteName));
        // Rebinding with original_message replaces the raw JSON that bindText first placed in the
        // text view.
        super.bindText(originalMessage, true);
    }

    /**
     * loadImage is posted to the image view so it runs on the UI thread after the current pass.
     * The Handler for the empty case uses the current thread's looper.
     */
    private void showPreviewImage() {
        Handler handler = new Handler();
        if (imageUrl.isEmpty()) {
            handler.post(this::hideImage);
        } else {
            previewImage.post(this::loadImage);
        }
    }

    /**
     * originalUrl comes from the cached clean URL, so a tap on the card opens it.
     */
    private void bindParsedPreview(LinkPreviewData data) {
        //bind the views with the cached data
        descriptionView.setText(Html.fromHtml(data.getDescription()));
        titleView.setText(Html.fromHtml(data.getTitle()));
        siteNameView.setText(Html.fromHtml(data.getSiteName()));
        imageContainer.setVisibility(View.VISIBLE);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        originalUrl = data.getCleanUrl();
        imageUrl = data.getImageUrl();
        if (!imageUrl.isEmpty()) {
            showPreviewImage();
        } else {
            hideImage();
        }
    }

    private void loadImage() {
        // The image URL is resolved against originalUrl before loading. An empty result skips
        // loading, and the image view keeps whatever visibility it had.
        imageUrl = UrlUtils.resolveImageUrl(originalUrl, imageUrl);
        if (!imageUrl.isEmpty()) {
            // centerInside with resize(250, 250) scales the image to fit within 250x250 and keeps
            // its aspect ratio. On failure the broken-image drawable is set, but onError then
            // hides the view.
            Picasso.get()
                    .load(imageUrl)
                    .error(R.drawable.lp_messaging_ui_icon_image_broken)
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

    /**
     * Turns the card into a plain text bubble. The container is hidden, and the text takes
     * wrap-content width and its current height. recycle restores full width and the URL bubble
     * background.
     */
    private void showFallback(String data) {
        super.bindText(data, true);
        progressBar.setVisibility(View.GONE);
        imageContainer.setVisibility(View.GONE);
        messageTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                messageTextView.getHeight()));
        Drawable bubble = ResourcesCompat.getDrawable(imageContainer.getResources(), R.drawable.lpmessaging_ui_consumer_bubble_background, null);
        messageTextView.setBackground(bubble);
    }

    private void hideImage() {
        previewImage.setVisibility(View.GONE);
        previewImage.setImageDrawable(null);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * This returns a reused holder to the loading look: progress shown, image cleared, container
     * visible, texts empty and no link.
     */
    @Override
    public void recycle() {
        super.recycle();
        // The cast holds because only PreviewCallback instances are ever assigned here. Cancelling
        // makes a late onResult ignore this holder's views.
        if (previewCallback != null) {
            ((PreviewCallback) previewCallback).setCancelled(true);
        }
        // Nor can the previous message's image load or link show on or open from the new one.
        Picasso.get().cancelRequest(previewImage);
        // Clearing originalUrl makes a tap before the next bind open the message text instead of
        // the old link.
        originalUrl = null;
        previewImage.setImageDrawable(null);
        previewImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        messageTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        Drawable bubble = ResourcesCompat.getDrawable(imageContainer.getResources(), R.drawable.lpmessaging_ui_consumer_url_bubble_button_background, null);
        messageTextView.setBackground(bubble);
        imageContainer.setVisibility(View.VISIBLE);
        titleView.setText("");
        descriptionView.setText("");
        siteNameView.setText("");
    }

    /**
     * In selection mode a tap toggles selection through the handler, keyed by the row id cast to
     * int; otherwise it opens the link.
     */
    private void onBubbleClick(MessageItemHandler messageItemHandler, View view) {
        if (messageItemHandler.isSelectionMode()) {
            handleClick(messageItemHandler.createClickListener(((int) (messageRowId)), this, null));
        } else {
            //open the original url, or the message text when there is none
            String url = TextUtils.isEmpty(originalUrl) ? messageTextView.getText().toString() : originalUrl;
            messageItemHandler.getActionListener().openFile(url);
        }
    }

    private boolean onBubbleLongClick(MessageItemHandler messageItemHandler, View view) {
        return handleLongClick(messageItemHandler.createLongClickListener(((int) (messageRowId)), this, null));
    }

    /**
     * Set the URL message db message row id
     *
     * @param messageRowId URL message row id
     */
    public void setMessageRowId(long messageRowId) {
        this.messageRowId = messageRowId;
    }

    /**
     * Get the text of the URL message
     *
     * @return the URL message text
     */
    @Override
    public String getMessageText() {
        return messageTextView.getText().toString();
    }

    /**
     * An inner class, so onResult writes straight into the views of the holder that created it,
     * unless it has been cancelled.
     */
    private class PreviewCallback implements LoadCallback {
        boolean cancelled = false;
        private String url;

        /**
         * Adds 1 for each non-empty field and subtracts 1 for each empty one, so at least two of
         * the four must be present. For example, title and site name only give +1 +1 -1 -1 = 0,
         * which is enough; a title alone gives -2, which is not.
         */
        private boolean hasSufficientData(LinkPreviewData lpd) {
            int conditions = 0;
            conditions = lpd.getSiteName().isEmpty() ? --conditions : ++conditions;
            conditions = lpd.getDescription().isEmpty() ? --conditions : ++conditions;
            conditions = lpd.getTitle().isEmpty() ? --conditions : ++conditions;
            conditions = lpd.getImageUrl().isEmpty() ? --conditions : ++conditions;
            Logger.debug(TAG, "**** URL Conditions url = " + lpd.getUrl() + " Site = " + (!lpd.getSiteName().isEmpty()) +
                    " Description = " + (!lpd.getDescription().isEmpty()) + " Title = " + (!lpd.getTitle().isEmpty()) + " Images = " + (!lpd.getImageUrl().isEmpty()) + " TOTAL = " + (conditions >= 0));
            return conditions >= 0;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onResult(LinkPreviewData data, boolean malformed) {
            // A cancelled result is only logged, so a reused holder never shows another message's
            // preview.
            if (cancelled) {
                Logger.debug(TAG, "onPos - cancelled " + data.getUrl());
            } else {
                // An empty URL is treated like a malformed result: both show the text that setUrl
                // stored.
                if (!malformed && !data.getUrl().equals("")) {
                    if (hasSufficientData(data)) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        imageUrl = data.getImageUrl();
                        titleView.setText(Html.fromHtml(data.getTitle()));
                        descriptionView.setText(Html.fromHtml(data.getDescription()));
                        siteNameView.setText(Html.fromHtml(data.getSiteName()));
                        // Both fields become the clean URL, which is also the cache key. A later
                        // bindText whose data equals that URL then hits the cache.
                        originalMessage = originalUrl = data.getCleanUrl();
                        if (imageUrl.isEmpty()) {
                            hideImage();
                        } else {
                            showPreviewImage();
                        }
                        LruMemoryCache.getInstance().addToCache(originalMessage, data);
                    } else {
                        Logger.error(TAG, "not null but insufficient to parse");
                        showFallback(url);
                    }
                } else {
                    Logger.error(TAG, "Could not parse malformed JSON nor from history");
                    showFallback(url);    //do not display images, simply show fallback
                }
            }
        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Adds the preview card's colours on top of the base bubble style, and applies the link colour
     * again.
     */
    @Override
    public void applyBubbleStyle() {
        super.applyBubbleStyle();
        ViewColors.setTextColor(descriptionView, R.color.consumer_bubble_link_preview_description_text_color);
        ViewColors.setLinkTextColor(messageTextView, R.color.consumer_bubble_message_link_text_color);
        ViewColors.setTextColor(titleView, R.color.consumer_bubble_link_preview_title_text_color);
        ViewColors.setGradientStroke(imageContainer, R.color.consumer_bubble_link_preview_background_stroke_color, R.dimen.consumer_bubble_link_preview_background_stroke_width);
        ViewColors.setGradientFill(imageContainer, R.color.consumer_bubble_link_preview_background_color);
    }
}
