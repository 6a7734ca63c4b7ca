package app.chat.viewholder;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.R;
import app.chat.ChatMessage;
import app.db.migrations.FileStatusHolder.FileStatus;

/**
 * The download state of a bubble's file: its action icon and progress, its full and preview
 * paths and its file row. The bubble says how each state looks.
 */
public abstract class FileDownloadState {
    protected ImageView actionIcon;
    protected ProgressBar progressBar;
    protected ChatMessage.MessageType messageType;
    protected String filePath;
    protected String previewPath;
    protected long fileRowId = -1;

    public FileDownloadState(View itemView, ChatMessage.MessageType messageType) {
        this.messageType = messageType;
        actionIcon = itemView.findViewById(R.id.lpui_message_action_icon);
        progressBar = itemView.findViewById(R.id.lpui_message_progress);
    }

    protected abstract void showDownloadedState();

    protected abstract void showNotDownloadedState();

    protected abstract void showDownloadingState();

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void setRowId(long fileRowId) {
        this.fileRowId = fileRowId;
    }

    /**
     * The file cannot be had now (no connection and no local copy).
     */
    public void showUnavailable() {
        hideProgress();
        Toast.makeText(actionIcon.getContext(), R.string.lpmessaging_ui_file_unavailable, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads FileAttachment.toBundle's keys.
     */
    public void readBundle(Bundle bundle) {
        filePath = bundle.getString("EXTRA_LOCAL_URL", filePath);
        previewPath = bundle.getString("EXTRA_PREVIEW", previewPath);
        fileRowId = bundle.getLong("EXTRA_FILE_ROW_ID", fileRowId);
        if (bundle.containsKey("EXTRA_LOAD_STATUS")) {
            FileStatus status = FileStatus.values()[bundle.getInt("EXTRA_LOAD_STATUS")];
            // The local copy decides (EXTRA_FULL_IMAGE_EXISTS is left out when it came with
            // this change).
            if (!TextUtils.isEmpty(filePath)) {
                setFileStatus(status);
            } else {
                setPreviewStatus(status);
            }
        }
    }

    /**
     * The full file's status.
     */
    public void setFileStatus(FileStatus status) {
        if (status == FileStatus.COMPLETED) {
            showDownloadedState();
        } else if (isLoading(status)) {
            showDownloadingState();
        } else {
            showNotDownloadedState();
        }
    }

    /**
     * Only the preview is here: the full file still has to be downloaded.
     */
    public void setPreviewStatus(FileStatus status) {
        if (isLoading(status)) {
            showDownloadingState();
        } else {
            showNotDownloadedState();
        }
    }

    private static boolean isLoading(FileStatus status) {
        return status == FileStatus.PROCESSING || status == FileStatus.REQUESTING_URL
                || status == FileStatus.UPLOADING || status == FileStatus.DOWNLOADING;
    }
}
