/*
 * Shows an agent's image or document bubble. The picture comes from the local file, else the
 * preview, else a broken-image icon, and an inline FileDownloadState subclass turns each download
 * state into icon and progress visibility. setImage does the first binding from stored values.
 * applyMetadata later reads changed fields from a bundle into that state and switches to the local
 * file once a path arrives.
 */
package app.chat.viewholder;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import app.R;
import app.chat.ChatMessage;
import app.db.migrations.FileStatusHolder.FileStatus;
import chat.BaseMessage;
import sharing.FileType;

/**
 * The agent's image or document: the file (or its preview until it is downloaded) below the
 * caption, with its download state.
 */
public class ImageMessageViewHolder extends AgentBubble {
    protected ImageView imageView;
    protected FileDownloadState downloadState;

    public ImageMessageViewHolder(View itemView, ChatMessage.MessageType messageType) {
        super(itemView);
        imageView = itemView.findViewById(R.id.lpui_message_image);
        // The downloaded state hides the action icon but keeps its space (INVISIBLE). The
        // not-downloaded state shows the icon without progress, and the downloading state shows
        // both.
        downloadState = new FileDownloadState(itemView, messageType) {
            @Override
            protected void showDownloadedState() {
                hideProgress();
                actionIcon.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void showNotDownloadedState() {
                hideProgress();
                actionIcon.setVisibility(View.VISIBLE);
            }

            @Override
            protected void showDownloadingState() {
                actionIcon.setVisibility(View.VISIBLE);
                showProgress();
            }
        };
    }

    /**
     * The local file once it is downloaded, else the preview (the file the message store saved
     * from the message), else the broken-image icon.
     */
    public void setImage(String localUrl, String preview, FileStatus status, FileType fileType) {
        if (!TextUtils.isEmpty(localUrl)) {
            imageView.setImageURI(Uri.parse(localUrl));
            downloadState.setFileStatus(status);
        } else if (!TextUtils.isEmpty(preview)) {
            imageView.setImageURI(Uri.parse(preview));
            downloadState.setPreviewStatus(status);
        } else {
            imageView.setImageResource(R.drawable.lp_messaging_ui_icon_image_broken);
            // PREVIEW_ERROR is not one of the loading states, so this ends in the not-downloaded
            // state beside the broken-image icon.
            downloadState.setPreviewStatus(FileStatus.PREVIEW_ERROR);
        }
    }

    /**
     * The file's changes (its download) show as setImage shows them.
     */
    @Override
    public void applyMetadata(Bundle changes, BaseMessage message) {
        super.applyMetadata(changes, message);
        downloadState.readBundle(changes);
        // readBundle keeps the earlier path when the bundle has no local URL, so a path from an
        // earlier change keeps being shown. setImage never sets this path.
        if (!TextUtils.isEmpty(downloadState.filePath)) {
            imageView.setImageURI(Uri.parse(downloadState.filePath));
        }
    }

    public FileDownloadState getDownloadView() {
        return downloadState;
    }

    public void setImageClickListener(View.OnClickListener listener) {
        imageView.setOnClickListener(listener);
    }

    public void setImageLongClickListener(View.OnLongClickListener listener) {
        imageView.setOnLongClickListener(listener);
    }

    @Override
    public void bindText(String message, boolean linksClickable) {
        super.bindText(message, linksClickable);
        // An empty caption is GONE, so the bubble holds the image alone with no blank text row.
        messageTextView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
