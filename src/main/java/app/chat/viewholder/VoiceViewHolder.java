/*
 * Shows a voice message sent by the consumer, with a play/pause button, duration, progress bar and
 * a download icon for when the audio is not stored locally. bindVoice takes one of two paths. With
 * a local path it loads the duration, wires play/pause and sets the file status; otherwise it
 * wires the download tap and sets the preview status. The FileDownloadState subclass switches
 * between the action icon and the play button. Playback goes through the controller's shared voice
 * player, whose state tracker records the playing holder; starting one stops the others. A linear
 * ValueAnimator drives the progress bar. restorePlayback reattaches a rebound holder to audio that
 * is already playing.
 */
package app.chat.viewholder;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.R;
import app.audio.AudioPlayable;
import app.chat.ChatMessage;
import app.common.DateTimeUtils;
import app.common.VoiceAudio;
import app.resources2.ApiClientHolder;
import app.resources2.ResponseCallback;
import app.db.migrations.FileStatusHolder;
import sharing.FileType;
import logging.Logger;
import chat.BaseMessage;
import chat.ChatManager;
import core.LivePersonCore;
import app.resources.AppStringIds;

/**
 * ViewHolder for Voice messages. Extends BaseConsumerViewHolder
 */
public class VoiceViewHolder extends BaseConsumerViewHolder implements AudioPlayable {

    private static final String TAG = "AmsConsumerVoiceViewHolder";

    private TextView durationView;
    private String previewUri;
    private ImageView statusImage;

    /**
     * -1 until set by setFileRowId or the Bundle; sent with a resend request.
     */
    private long fileRowId = -1;
    /**
     * Reset to false by recycle. applyMetadata rebinds local audio only while it is false.
     */
    private boolean isVoiceLoaded = false;
    /**
     * Null until playback starts or is restored; setPlayingUi checks for null before cancelling
     * it.
     */
    private ValueAnimator playbackAnimator;
    private ProgressBar playbackProgressBar;
    private ImageView playPauseButton;
    /**
     * Changed only by setPlayingUi and recycle; it decides whether a tap stops or starts playback.
     */
    private boolean isPlaying = false;
    private VoiceAudio voicePlayer;
    private FileDownloadState downloadState;

    /**
     * Voice view holder c'tor
     *
     * @param itemView   the view of the voice message
     * @param previewUri Voice preview path
     */
    public VoiceViewHolder(View itemView, ChatMessage.MessageType direction, String previewUri) {
        super(itemView, direction);
        playPauseButton = itemView.findViewById(R.id.lpui_voice_play_pause_button);
        playbackProgressBar = itemView.findViewById(R.id.lpui_voice_play_progress_bar);
        durationView = itemView.findViewById(R.id.lpui_voice_duration_text_view);
        // The file state's icon: the download icon that is tapped to download.
        statusImage = itemView.findViewById(R.id.lpui_message_action_icon);
        this.previewUri = previewUri;
        // The player comes from the controller, so all voice holders share it.
        voicePlayer = ChatManager.getInstance().getController().getVoicePlayer();
        // Each state override swaps the action icon and the play button. INVISIBLE keeps their
        // layout space, so the bubble size does not jump.
        downloadState = new FileDownloadState(itemView, direction) {
            @Override
            protected void showDownloadedState() {
                hideProgress();
                actionIcon.setVisibility(View.INVISIBLE);
                playPauseButton.setVisibility(View.VISIBLE);
            }

            @Override
            protected void showNotDownloadedState() {
                hideProgress();
                actionIcon.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.INVISIBLE);
                actionIcon.setImageResource(R.drawable.lpmessaging_ui_voice_download);
            }

            @Override
            protected void showDownloadingState() {
                actionIcon.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.INVISIBLE);
                showProgress();
            }
        };
    }

    /**
     * Bind the voice image status from load status.
     *
     * @param localPath voice local path
     * @param previewUri    voice path on the file service
     * @param eventId       the message's event id
     * @param fileRowId     the file's row in the file store
     * @param loadStatus    network load status
     * @param dialogId      the message's dialog
     */
    public void bindVoice(
            String localPath,
            String previewUri,
            String eventId,
            long fileRowId,
            FileStatusHolder.FileStatus loadStatus,
            String dialogId) {
        // The duration stays hidden until loadDuration's callback fills it, so a reused view does
        // not show the previous message's duration.
        durationView.setVisibility(View.INVISIBLE);

        // A local path means the file can be played; otherwise only the download tap is wired.
        if (!TextUtils.isEmpty(localPath)) {
            Logger.debug(TAG, statusImage.hashCode() + " localPath available loadStatus = " + loadStatus);
            playPauseButton.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.lp_messaging_ui_ic_voice_play));
            loadDuration(localPath);
            bindPlayPauseClick(localPath);
            downloadState.setFileStatus(loadStatus);
        } else {
            Logger.debug(TAG, statusImage.hashCode() + " previewUri available loadStatus = " + loadStatus);
            bindDownloadClick(previewUri, eventId, fileRowId);
            downloadState.setPreviewStatus(loadStatus);
        }
    }

    @Override
    public void applyMetadata(Bundle state, BaseMessage messageData) {
        super.applyMetadata(state, messageData);
        // If the Bundle has no row id, the current fileRowId is kept.
        downloadState.readBundle(state);
        fileRowId = state.getLong("EXTRA_FILE_ROW_ID", fileRowId);
        String localPath = state.getString("EXTRA_LOCAL_URL", null);
        if (!isVoiceLoaded && !TextUtils.isEmpty(localPath)) {
            loadDuration(localPath);
            bindPlayPauseClick(localPath);
        }
        updateAccessibilityText();
    }

    /**
     * Set the voice message db row id
     *
     * @param fileRowId the db row id
     */
    public void setFileRowId(long fileRowId) {
        this.fileRowId = fileRowId;
    }

    @Override
    public void recycle() {
        super.recycle();
        Logger.debug(TAG, "recycle: recycling AmsConsumerVoiceViewHolder");
        // Only a playing holder has an animator and tracker entry to undo. The shared player
        // itself is not stopped here.
        if (isPlaying) {
            playbackAnimator.cancel();
            playbackProgressBar.setProgress(0);
            voicePlayer.getStateTracker().removePlaying(this);
        }
        isVoiceLoaded = false;
        isPlaying = false;
    }

    /**
     * Unregisters this holder before stopping the player, then resets the button and progress.
     */
    @Override
    public void stop() {
        Logger.debug(TAG, "stopPlaying: stop playing audio file");
        voicePlayer.getStateTracker().removePlaying(this);
        voicePlayer.stopPlaybackIfActive();
        setPlayingUi(false);
    }

    @Override
    public void updateAccessibilityText() {
        ApiClientHolder holder = ApiClientHolder.instance;
        String name = holder.getApplicationContext().getResources().getString(R.string.lp_accessibility_you);
        // Unlike the base class, the text holds the "you" and voice labels and the timestamp, but
        // no state text.
        String msg = name + ", " + holder.getApplicationContext().getResources().getString(R.string.lp_accessibility_voice) + ": " + timestampText;
        setAccessibilityText(msg);
    }

    @Override
    protected int getResendErrorCode(BaseMessage messageData, ChatMessage.MessageType messageType) {
        Logger.debug(TAG, "resend: resending message: " + messageData.getText());
        // Retries as a file message, so fileRowId must already be set from setFileRowId or the
        // Bundle.
        return ChatManager.getInstance().getController().resendFileMessage(LivePersonCore.getInstance().getConfig().getBrand(), messageData.getEventId(), fileRowId, messageType);
    }

    /**
     * The duration arrives asynchronously. formatMinutesSeconds formats the milliseconds, and on
     * error the view shows "00:00".
     */
    private void loadDuration(String fileUri) {
        VoiceAudio.getAudioDuration(fileUri, new ResponseCallback<Integer, Exception>() {
            @Override
            public void onSuccess(Integer mills) {
                Logger.debug(TAG, "onSuccess: set the duration string from milliseconds: " + mills);
                durationView.setVisibility(View.VISIBLE);
                durationView.setText(DateTimeUtils.formatMinutesSeconds(mills));
            }

            @Override
            public void onError(Exception error) {
                Logger.warning(TAG, "onError: error getting the voice file duration. Set 00:00");
                durationView.setVisibility(View.VISIBLE);
                durationView.setText("00:00");
            }
        });
    }

    private void onDownloadClick(String previewUri, String eventId, long fileRowId, View view) {
        // The readiness check and the first two URI arguments use the constructor's previewUri
        // field; the bindVoice parameter goes in as the fourth argument.
        if (ChatManager.getInstance().getController().connectionManager.isConnectionReady(this.previewUri)) {
            Logger.debug(TAG, "onClick: Download voice file " + previewUri);
            ChatManager.getInstance().getController().downloadFile(FileType.VOICE, this.previewUri, this.previewUri, previewUri, fileRowId, eventId, false);
        } else {
            Logger.debug(TAG, "onClick: Socket not ready, play fail animation");
            // No download is started when the connection is not ready; the state only shows as
            // unavailable.
            downloadState.showUnavailable();
        }
    }

    private void bindDownloadClick(String previewUri, String eventId, long fileRowId) {
        statusImage.setOnClickListener(v -> onDownloadClick(previewUri, eventId, fileRowId, v));
    }

    private void onPlayPauseClick(String url, View view) {
        if (isPlaying) {
            Logger.debug(TAG, "Play/pause button clicked. Stop playing");
            stop();
        } else {
            Logger.debug(TAG, "Play/pause button clicked. Start playing file: " + url);
            playVoiceMessage(url);
        }
    }

    private void bindPlayPauseClick(String url) {
        playPauseButton.setOnClickListener(v -> onPlayPauseClick(url, v));
    }

    /**
     * Sets the icon and content description for play or pause. Leaving the playing state also
     * stops the animator and returns the progress bar to 0.
     */
    private void setPlayingUi(boolean isPlaying) {
        this.isPlaying = isPlaying;
        Drawable pauseDrawable;
        if (isPlaying) {
            pauseDrawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.lp_messaging_ui_ic_voice_pause);
            playPauseButton.setContentDescription(itemView.getContext().getString(AppStringIds.lp_acessibility_audio_pause_button));
        } else {
            pauseDrawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.lp_messaging_ui_ic_voice_play);
            playPauseButton.setContentDescription(itemView.getContext().getString(AppStringIds.lp_accessibility_audio_play_button));
            // Playback can end (or be stopped) before it started: no animator then.
            if (playbackAnimator != null) {
                playbackAnimator.cancel();
            }
            playbackProgressBar.setProgress(0);
        }
        playPauseButton.setImageDrawable(pauseDrawable);
    }

    /**
     * Used by restorePlayback's animator; playVoiceMessage's listener has its own copy.
     */
    private void updateProgress(ValueAnimator animation) {
        int progress = (int) animation.getAnimatedValue();
        playbackProgressBar.setProgress(progress);
    }

    /**
     * Play the voice message.
     *
     * @param filePath file source that is passed to the media player
     */
    public void playVoiceMessage(String filePath) {
        Logger.debug(TAG, "playVoiceMessage: play audio file: " + filePath);
        // This holder is registered and the others stopped before any active playback stops and
        // the new file starts.
        voicePlayer.getStateTracker().addPlayingAndStopOthers(this);
        voicePlayer.stopPlaybackIfActive();
        // filePath fills both of play's first two arguments; restorePlayback later attaches its
        // listener by the same path.
        voicePlayer.play(filePath, filePath, new VoiceAudio.PlaybackListener() {
            private void updateProgress(ValueAnimator animation) {
                playbackProgressBar.setProgress((int) animation.getAnimatedValue());
            }

            @Override
            public void onPlaybackStarted(String key, int duration) {
                setPlayingUi(true);
                // Runs from 0 to duration over duration milliseconds with a linear curve, so the
                // progress equals the elapsed time. For a 5000 ms clip it reads 2500 at 2.5 s.
                playbackAnimator = ValueAnimator.ofInt(0, duration);
                playbackAnimator.setDuration(duration);
                playbackAnimator.setInterpolator(new LinearInterpolator());
                playbackProgressBar.setMax(duration);
                playbackAnimator.addUpdateListener(animation -> updateProgress(animation));
                playbackAnimator.start();
            }

            @Override
            public void onPlaybackFinished(boolean success, String key) {
                // success is ignored: both ends unregister this holder and reset the UI.
                Logger.debug(TAG, "onPlaybackCompleted: audio playback reached end of file");
                voicePlayer.getStateTracker().removePlaying(VoiceViewHolder.this);
                setPlayingUi(false);
            }
        });
    }

    /**
     * Bind currently playing file.
     *
     * @param audioPath   the audio file that is currently being played.
     * @param currentPos  the current position of the audio being played.
     * @param maxDuration the duration of the file
     */
    public void restorePlayback(String audioPath, int currentPos, int maxDuration) {
        // Resumes the progress display from currentPos. For example, 3000 of 10000 ms animates
        // from 3000 to 10000 over the remaining 7000 ms. currentPos must not exceed maxDuration,
        // or setDuration is given a negative value.
        Logger.debug(TAG, "setCurrentPlaying: binding currently playing file. " +
                "FilePath = " + audioPath + ", " +
                "Location = " + currentPos + ", " +
                "Duration = " + maxDuration);
        setPlayingUi(true);
        voicePlayer.getStateTracker().addPlayingAndStopOthers(this);
        Logger.debug(TAG, "setCurrentPlaying: current location: " + voicePlayer.getPlayerPosition());
        playbackAnimator = ValueAnimator.ofInt(currentPos, maxDuration);
        playbackAnimator.setDuration(maxDuration - currentPos);
        playbackAnimator.setInterpolator(new LinearInterpolator());
        playbackProgressBar.setMax(maxDuration);
        playbackAnimator.addUpdateListener(this::updateProgress);
        playbackAnimator.start();
        // Only the end of playback matters here, because playback is already running; the start
        // callback is left empty.
        voicePlayer.putPlaybackListener(audioPath, new VoiceAudio.PlaybackListener() {
            @Override
            public void onPlaybackFinished(boolean success, String key) {
                Logger.debug(TAG, "onPlaybackCompleted: audio playback reached end of file");
                voicePlayer.getStateTracker().removePlaying(VoiceViewHolder.this);
                setPlayingUi(false);
            }

            @Override
            public void onPlaybackStarted(String key, int duration) {
            }
        });
    }
}
