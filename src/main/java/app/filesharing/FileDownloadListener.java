/*
 * Callbacks a download task fires on start, completion with path, or failure.
 */
package app.filesharing;

public interface FileDownloadListener {
	
	public void onCompleted(String filePath);
	
	public void onFailed(FileDownloadTask task, Throwable error);

	public void onStart();
}
