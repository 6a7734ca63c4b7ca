package app.filesharing;

import android.net.Uri;

import participant.UriAuthorizer;

import app.events.EventBus;

import chat.ChatManager;

import database.DatabaseCommand;

import app.filetask.DownloadInfo;

import logging.Logger;

import app.chat.FileAttachment;
import app.core.ChatController;
import app.messaging.request.ImageDownloadRequest;
import app.messaging.request.IncaFileUrlRequest;

import app.db.migrations.FileStatusHolder.FileStatus;

import app.network.UrlRequest;

import app.resources2.ResponseCallback;

import app.url.UrlCallback;
import app.url.UrlResponse;

/**
 * Class for handling downloads of files (images) that the client wants to show.
 */
public abstract class FileDownloadTask {

	/**
	 * fileRowId stays -1 when no file row is known; setStatus then skips the fileStore status
	 * update.
	 */
	private static final String TAG = "DownloadFileTask";

	private FileDownloadListener listener;
	private FileStatus         status          = FileStatus.NOT_STARTED;
	protected DownloadInfo      downloadInfo;

	private String filePath;
	private long fileRowId = -1;

	/**
	 * @param downloadInfo file download info
	 */
	public FileDownloadTask(DownloadInfo downloadInfo) {
		this.downloadInfo = downloadInfo;
		fileRowId = downloadInfo.getFileRowId();
	}

	/**
	 * <p>Downloads the file from swift using the given authorizer.</p>
	 * <p>Saving the downloaded bytes is implemented by each of the child classes.</p>
	 */
	private void downloadFromSwift(UriAuthorizer authorizer) {

		Logger.debug(TAG + Thread.currentThread(), "Downloading from swift..");

		setStatus(FileStatus.DOWNLOADING);
		ImageDownloadRequest downloadRequest = new ImageDownloadRequest(downloadInfo.getDomain(),
																		filePath, authorizer,
																		downloadInfo.getConnectionParams().certificates,
																		new ResponseCallback<byte[], Exception>() {
			@Override
			public void onError(Exception error) {

				// Once the task is FAILED (for example by onConnectionUnavailable), late results
				// are dropped so the listener is not notified a second time.
				if (isFailed()) {
					return;
				}

				Logger.warn(TAG, "failed to Download from swift "+error.getMessage());
				onDownloadFailed(error);
			}

			@Override
			public void onSuccess(byte[] fileBytes) {

				if (isFailed()) {
					return;
				}

				Logger.debug(TAG + Thread.currentThread(), "Downloading from swift succeeded! saving file");
				String filePath = saveBytesToFile(fileBytes);
				if (filePath == null) {
					onDownloadFailed(new Exception("failed to save the downloaded file"));
					return;
				}

				ChatManager.getInstance().getController()
							.fileStore.updateLocalPath(fileRowId, filePath)
							.setUiCallback(new DatabaseCommand.Callback<Void>() {
								@Override
								public void onResult(Void res) {
									onDownloadCompleted(filePath);
								}
							}).execute();
			}
		});
		downloadRequest.execute();
	}

	/**
	 * Used for SDK messages: asks for a URL by bare file name, then downloads with an authorizer
	 * built from the returned Uri.
	 */
	private void requestUrlFromPath() {

		setStatus(FileStatus.REQUESTING_URL);

		String relativePath = downloadInfo.getRelativePath();

		// A missing or empty path fails the task here, before any request is made.
		if (relativePath == null || relativePath.isEmpty()){
			onDownloadFailed(new Exception("missing relative path"));
			return;
		}

		String filename = relativePath;

		// Only the last segment is sent, e.g. "a/b/photo.jpg" becomes "photo.jpg"; a path without
		// "/" is sent as is.
		if(filename.contains("/")) {
			filename = filename.substring(filename.lastIndexOf("/") + 1);
		}

		IncaFileUrlRequest urlRequest =
				new IncaFileUrlRequest(ChatManager.getInstance().getController(),
				downloadInfo.getTargetId(),
				downloadInfo.getConversationId(),
				filename, new ResponseCallback<Uri, Exception>() {

			@Override
			public void onError(Exception error) {
				if (isFailed()) {
					return;
				}

				onDownloadFailed(new Exception("failed to generate url. " + error.toString()));
			}

			@Override
			public void onSuccess(Uri response) {

				// The swift path is stored before the failure check, so it is recorded even if the
				// task failed meanwhile.
				filePath = response.getPath();
				ChatManager.getInstance().getController()
						.fileStore.updateSwiftPath(fileRowId, filePath);

				if (isFailed()) {
					return;
				}

				UriAuthorizer authorizer = new UriAuthorizer(response);

				downloadFromSwift(authorizer);
			}
		});

		urlRequest.execute();
	}

	private void generateUrl() {

		setStatus(FileStatus.REQUESTING_URL);

		Logger.debug(TAG + Thread.currentThread(), "generateUrlRunnable");

		EventBus.getInstance().post(new UrlRequest(ChatManager.getInstance().getController(),
				downloadInfo.getTargetId(),
				downloadInfo.getRelativePath(),
				new UrlCallback() {
					@Override
					public void onFailure(String message) {
						if (isFailed()) {
							return;
						}

						onDownloadFailed(new Exception("failed to generate url." + message));
					}

					@Override
					public void onSuccess(UrlResponse urlResponse) {

						Logger.debug(TAG + Thread.currentThread(), "URL ready!!" + urlResponse.url);

						// As in requestUrlFromPath, the URL is stored before the failure check.
						filePath = urlResponse.url;
						ChatManager.getInstance().getController()
								.fileStore.updateSwiftPath(fileRowId, filePath);

						if (isFailed()) {
							return;
						}

						downloadFromSwift(urlResponse.authorizer);
					}

				}));
	}

	/**
	 * Saves the bytes as a file, according to the specific implementation of each concrete download task.
	 *
	 * @param fileBytes the file bytes we want to save
	 *
	 * @return the file path; null if failed
	 */
	protected abstract String saveBytesToFile(byte[] fileBytes);

	/**
	 * Runs on every status change, so the message of this file is shown again each time.
	 */
	private void persistStatus() {

		ChatController controller = ChatManager.getInstance().getController();
		FileAttachment file = controller.fileStore.getFileByRowId(downloadInfo.getFileRowId());
		if (file != null) {
			controller.messages.updateMessageFile(downloadInfo.getEventId(), file.getRelatedMessageRowId());
		}
	}

	private void onDownloadFailed(Throwable error) {

		Logger.debug(TAG, "onDownloadFailed. " + error.getMessage());

		// Status is set before the listener runs, so isFailed() is already true inside onFailed.
		setStatus(FileStatus.FAILED);

		if (listener != null) {
			listener.onFailed(this, error);
		}
	}

	private void onDownloadCompleted(String filePath) {

		setStatus(FileStatus.COMPLETED);

		if (listener != null) {
			listener.onCompleted(filePath);
		}
	}

	public boolean isFailed() {
		return status == FileStatus.FAILED;
	}

	/**
	 * Called when network connection is available. Marks a task that was not started yet as processing
	 * and tells the listener to start it.
	 */
	public void onConnectionAvailable() {
		Logger.debug(TAG + Thread.currentThread(), "onConnectionAvailable");

		// Only a NOT_STARTED task starts; repeated calls or calls in any later state do nothing.
		// The listener must be set first.
		if (status == FileStatus.NOT_STARTED) {

			setStatus(FileStatus.PROCESSING);

			listener.onStart();

		}
	}

	/**
	 * May arrive at any stage; setting FAILED makes any pending callback drop its result.
	 */
	public void onConnectionUnavailable() {
		//connection is not available, send failure event
		onDownloadFailed(new Exception("Failed to Download. connection unavailable"));
	}

	public void setListener(FileDownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * Each change is written to the fileStore (when the row id is known) and shown through the message store.
	 */
	public void setStatus(FileStatus status) {
		this.status = status;

		Logger.debug(TAG + Thread.currentThread(), "set file status: " + status + " fileRowId = " + fileRowId);
		if(fileRowId != -1){
			ChatManager.getInstance().getController().fileStore.updateStatus(fileRowId,
					this.status);
		}

		persistStatus();
	}

	/**
	 * true: bare file name and IncaFileUrlRequest; false: full relative path posted as a
	 * UrlRequest on the EventBus.
	 */
	public void requestUrl(boolean isMsgFromSdk){

		if(isMsgFromSdk){
			requestUrlFromPath();
		}
		else{
			generateUrl();
		}
	}
}
