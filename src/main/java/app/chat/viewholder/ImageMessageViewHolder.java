package app.chat.viewholder;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import app.R;
import app.chat.ChatMessage;
import app.db.migrations.FileStatusHolder.FileStatus;
import sharing.FileType;

/**
 * The agent's image or document: the file (or its preview until it is downloaded) below the
 * caption, with its download state.
 */
public class ImageMessageViewHolder extends AgentBubble {
    protected ImageView imageView;
    protected Message2 downloadState;

    public ImageMessageViewHolder(View itemView, ChatMessage.MessageType messageType) {
        super(itemView);
        imageView = itemView.findViewById(R.id.lpui_message_image);
        downloadState = new Message2(itemView, messageType) {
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
     * The local file once it is downloaded, else the preview (a base64 image, as the message
     * carries it), else the broken-image icon.
     */
    public void setImage(String localUrl, String preview, FileStatus status, FileType fileType) {
        if (!TextUtils.isEmpty(localUrl)) {
            imageView.setImageURI(Uri.parse(localUrl));
            downloadState.setFileStatus(status);
        } else if (!TextUtils.isEmpty(preview)) {
            byte[] bytes = Base64.decode(preview.substring(preview.indexOf(',') + 1), Base64.DEFAULT);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            downloadState.setPreviewStatus(status);
        } else {
            imageView.setImageResource(R.drawable.lp_messaging_ui_icon_image_broken);
            downloadState.setPreviewStatus(FileStatus.PREVIEW_ERROR);
        }
    }

    public Message2 getDownloadView() {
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
        messageTextView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
