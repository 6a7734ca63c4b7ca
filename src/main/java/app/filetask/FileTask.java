/*
 * Base for an upload: a subclass supplies the file's bytes, thumbnail and parameters, and sets
 * uploadCommand. runCommand binds the task to that command and starts it. The command reports back
 * through onTaskCompleted or onTaskFailed, which forward to the listener if one is set.
 */
package app.filetask;

import app.command.ServerImageUpload;
import app.filesharing.FileUploadListener;
import logging.Logger;

/**
 * A file on its way up: the task prepares the file, its upload command sends it and reports back.
 */
public abstract class FileTask {
    protected ServerImageUpload uploadCommand;
    protected String dialogId;
    private final Integer retryCount;
    private FileUploadListener listener;

    public FileTask(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public void setListener(FileUploadListener listener) {
        this.listener = listener;
    }

    protected void runCommand() {
        // Binding first lets the command read this task's data and report its results back while
        // it runs.
        uploadCommand.setTask(this);
        uploadCommand.execute();
    }

    public void onTaskCompleted() {
        if (listener != null) {
            listener.onCompleted(this);
        }
    }

    public void onTaskFailed(Exception error) {
        Logger.warn("FileTask", "file task failed: " + error);
        if (listener != null) {
            listener.onFailed(this, error);
        }
    }

    protected abstract byte[] getFullImageBytes();

    public abstract int getRetryCount();

    public abstract String getThumbnailBase64();

    protected abstract ImageTaskParams getParams();

    public byte[] fullImageBytes() {
        return getFullImageBytes();
    }
}
