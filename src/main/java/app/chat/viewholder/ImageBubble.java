/*
 * Shows an image message sent by the consumer: a picture loaded from a local file, an optional
 * caption, a status icon, and download progress drawn by an anonymous FileDownloadState subclass.
 * applyMetadata reads the bundle into imageState, then loads the full file if its path is known
 * and otherwise the preview with a placeholder. showImage is the other entry point: it chooses
 * between a file path and a preview uri and records the matching status. A resend goes through the
 * chat controller using imageState's file row id, so the metadata must have been read first.
 */
package app.chat.viewholder;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.R;
import app.chat.ChatMessage;
import app.db.migrations.FileStatusHolder;
import chat.ChatManager;
import core.LivePersonCore;
import chat.BaseMessage;
import app.resources2.ApiClientHolder;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Consumer bubble with an image, a status icon and the download state kept in a FileDownloadState.
 */
public class ImageBubble extends BaseConsumerViewHolder {
    public ImageView imageView;
    protected ImageView statusIcon;
    /**
     * Holds filePath, previewPath, fileRowId and the statuses for this bubble. It is created once,
     * in the constructor.
     */
    protected FileDownloadState imageState;


    /**
     * Constructs a {@link ImageBubble}
     *
     * @param itemView    itemView {@link View}
     * @param messageType message type of this holder
     */
    public ImageBubble(View itemView, ChatMessage.MessageType messageType) {
        super(itemView, messageType);

        // Initialize image preview
        imageView = itemView.findViewById(R.id.lpui_message_image);
        statusIcon = itemView.findViewById(R.id.lpui_message_status_image);

        // Maps download states to visuals. Downloaded hides progress and the icon; INVISIBLE keeps
        // the icon's layout space. Not downloaded shows the download icon. Downloading shows the
        // icon together with progress.
        imageState = new FileDownloadState(itemView, messageType) {
            @Override
            protected void showDownloadedState() {
                hideProgress();
                actionIcon.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void showNotDownloadedState() {
                hideProgress();
                actionIcon.setVisibility(View.VISIBLE);
                actionIcon.setImageResource(R.drawable.lpmessaging_ui_image_download);
            }

            @Override
            protected void showDownloadingState() {
                actionIcon.setVisibility(View.VISIBLE);
                showProgress();
            }
        };
    }


    private void loadPlaceholderImage(Uri path) {
        Resources res = statusIcon.getContext().getResources();
        Resources.Theme theme = statusIcon.getContext().getTheme();

        VectorDrawableCompat placeholder = VectorDrawableCompat.create(res, R.drawable.lpmessaging_ui_image_light_large, theme);
        // fit() waits until imageView is measured. centerInside then scales the bitmap to fit
        // inside the view bounds and keeps its aspect ratio.
        Picasso.get()
                .load(new File(path.getPath()))
                .error(R.drawable.lp_messaging_ui_icon_image_broken)
                .placeholder(placeholder)
                .fit()
                .centerInside()
                .into(imageView);
    }

    /**
     * The same load without a placeholder, so the current drawable stays until the full file is
     * decoded.
     */
    private void loadImage(Uri path) {
        Picasso.get()
                .load(new File(path.getPath()))
                .error(R.drawable.lp_messaging_ui_icon_image_broken)
                .noPlaceholder()
                .fit()
                .centerInside()
                .into(imageView);
    }

    @Override
    public void applyMetadata(Bundle metaData, BaseMessage baseMessage) {
        super.applyMetadata(metaData, baseMessage);

        imageState.readBundle(metaData);

        // The full file path wins over the preview path. If both are empty, nothing is loaded and
        // the view keeps its drawable, which recycle has cleared.
        if (!TextUtils.isEmpty(imageState.filePath)) {
            loadImage(Uri.parse(imageState.filePath));
        } else if (!TextUtils.isEmpty(imageState.previewPath)) {
            loadPlaceholderImage(Uri.parse(imageState.previewPath));
        }
        // Runs last because the label reads the caption and the state text set during this bind.
        updateAccessibilityText();
    }

    @Override
    public void recycle() {
        super.recycle();
        // Without this, a reused holder would briefly show the previous message's picture.
        imageView.setImageDrawable(null);
    }

    @Override
    public void updateAccessibilityText() {
        // Builds "<you label>, <photo label>: <caption>, <timestamp> <state text>".
        String accessibilityText = ApiClientHolder.instance.getApplicationContext().getResources().
                getString(R.string.lp_accessibility_you) + ", " +
                ApiClientHolder.instance.getApplicationContext().getResources().getString(R.string.lp_accessibility_photo) +
                ": " + messageTextView.getText().toString() +
                ", " + timestampText +
                " " + stateTextView.getText().toString();

        setAccessibilityText(accessibilityText);
    }

    @Override
    protected int getResendErrorCode(BaseMessage message, ChatMessage.MessageType type) {
        // Resends the stored file identified by imageState.fileRowId under the configured brand
        // and returns the controller's error code.
        return ChatManager.getInstance().getController().resendFileMessage(
                LivePersonCore.getInstance().getConfig().getBrand(),
                message.getEventId(),
                imageState.fileRowId,
                type);
    }

    @Override
    public void bindText(String message, boolean linksClickable) {
        super.bindText(message, linksClickable);
        // An image without a caption gets no empty text bubble; GONE also removes the space the
        // bubble would take.
        if (TextUtils.isEmpty(message)) {
            messageTextView.setVisibility(View.GONE);
        } else {
            messageTextView.setVisibility(View.VISIBLE);
        }
    }

    public FileDownloadState getImageState() {
        return imageState;
    }

    public void setImageClickListener(View.OnClickListener listener) {
        // findViewById returns null if the layout lacks the id, so the listener is only attached
        // when the view exists.
        if (imageView != null) {
            imageView.setOnClickListener(listener);
        }
    }

    public void setImageLongClickListener(View.OnLongClickListener listener) {
        if (imageView != null) {
            imageView.setOnLongClickListener(listener);
        }
    }

    /**
     * filePath takes precedence over uri, and both load through the placeholder path. filePath
     * updates the file status, while uri updates the preview status. With both empty, the status
     * is set to PREVIEW_ERROR and the broken image icon is shown.
     */
    public void showImage(String filePath, String uri, FileStatusHolder.FileStatus status) {
        if (!TextUtils.isEmpty(filePath)) {
            loadPlaceholderImage(Uri.parse(filePath));
            imageState.setFileStatus(status);
        } else if (!TextUtils.isEmpty(uri)) {
            loadPlaceholderImage(Uri.parse(uri));
            imageState.setPreviewStatus(status);
        } else if (TextUtils.isEmpty(uri)) {
            imageState.setPreviewStatus(FileStatusHolder.FileStatus.PREVIEW_ERROR);
            imageView.setImageResource(R.drawable.lp_messaging_ui_icon_image_broken);
        }
    }
}
