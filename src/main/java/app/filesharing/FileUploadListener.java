/*
 * Callbacks reporting an upload task's completion, its failure with an error, or cancellation.
 */
package app.filesharing;

import app.filetask.FileTask;

public interface FileUploadListener {

	public void onCompleted(FileTask task);

	public void onFailed(FileTask task, Throwable error);

    public void onCancelled();
}
