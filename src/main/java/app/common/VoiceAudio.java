/*
 * Records microphone audio into files in a voice folder under the app's files directory, and plays
 * audio files one at a time. Other media on the device is paused when recording or playback starts
 * and resumed when it stops. The player, recorder and record file are fields shared by all
 * methods: play replaces the player, stopPlayback releases it and drops its listener, and
 * recording runs from startRecording to stopRecording or cancelRecording. Playback listeners are
 * kept by id so that completion and prepare callbacks can find them.
 */
package app.common;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import logging.Logger;
import androidx.core.content.ContextCompat;

import app.resources2.ApiClientHolder;
import app.resources2.ResponseCallback;
import app.audio.PlayingAudioManager;

public class VoiceAudio {

    /**
     * Appended to the files directory with a "/" separator in getVoiceFolder, so "voice/" gives a
     * folder named voice.
     */
    public static String voiceFolder = "voice/";

    /**
     * The only active player, or null when nothing is loaded; play, stopPlayback and the callbacks
     * compare against it.
     */
    private TrackPlayer player;
    private MediaRecorder recorder;
    private File recordFile;
    /**
     * True only when pauseExternalAudio found other music active and sent a pause, so
     * resumeExternalAudio sends play only to undo a pause made here.
     */
    private boolean externalAudioPaused;
    private AudioManager audioManager;
    private final File baseDir;
    /**
     * Keyed by the id passed to play; entries are removed when their player stops or completes.
     */
    private final HashMap<String, PlaybackListener> playbackListeners;
    private SoundPool soundPool;
    private PlayingAudioManager stateTracker;
    /**
     * Registered in onPrepared once playback starts and unregistered in stopPlayback.
     */
    private HeadsetUnplugReceiver headsetUnplugReceiver = new HeadsetUnplugReceiver() {
        @Override
        protected void onHeadsetUnplugged() {
            stateTracker.stopAll();
            stopPlaybackIfActive();
        }
    };

    /**
     * ApiClientHolder.instance must already hold an application context, which supplies the files
     * directory and the audio service.
     */
    public VoiceAudio() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The pool allows five streams at once; before Lollipop the legacy constructor puts
            // them on the voice-call stream.
            soundPool = new SoundPool.Builder().setMaxStreams(5).build();
        } else {
            soundPool = new SoundPool(5, AudioManager.STREAM_VOICE_CALL, 0);
        }

        playbackListeners = new HashMap<>();
        baseDir = ApiClientHolder.instance.getApplicationContext().getFilesDir();
        stateTracker = new PlayingAudioManager();
        audioManager = (AudioManager) ApiClientHolder.instance.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        externalAudioPaused = false;
    }

    /**
     * A media key is sent as a down event followed by an up event, imitating a button press. The
     * flag is left set, so each further call while it is true sends another play press.
     */
    private void resumeExternalAudio() {
        if (externalAudioPaused) {
            Logger.debug("LPAudioUtils", "continueExternalAudio: Replaying other audi");
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
            audioManager.dispatchMediaKeyEvent(downEvent);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
            audioManager.dispatchMediaKeyEvent(upEvent);
        }

    }

    /**
     * Children are deleted before their directory, because File.delete removes a directory only
     * when it is empty.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            Logger.debug("LPAudioUtils", "deleteRecursive: deleting directory: " + fileOrDirectory.getAbsolutePath());
            for (File child : fileOrDirectory.listFiles()) {
                Logger.debug("LPAudioUtils", "deleteRecursive: deleting file: " + child.getAbsolutePath());
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public static String generateFileName() {
        // The ".m4a" extension matches the MPEG-4 container and AAC encoder set in createRecorder.
        return IdGenerator.randomId() + ".m4a";
    }

    /**
     * Delivers the duration in milliseconds, asynchronously, once the file is prepared. A null
     * callback returns without any work. An empty path reports onError. The player is released
     * once it has answered.
     */
    public static void getAudioDuration(final String path, final ResponseCallback<Integer, Exception> callback) {
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(path)) {
            callback.onError(new Exception("file path is empty"));
            return;
        }

        // Independent of the player field. prepareAsync reports back through one of the two
        // listeners, and each releases the player before calling back.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnPreparedListener((mp) -> {
                int duration = mp.getDuration();
                mp.release();
                callback.onSuccess(duration);
            });
            player.setOnErrorListener((mp, what, extra) -> {
                mp.release();
                callback.onError(new Exception("cannot prepare file " + path));
                return true;
            });
            player.prepareAsync();
        } catch (IOException e) {
            Logger.warn("LPAudioUtils", "getDuration: error getting duration of file " + path);
            player.release();
            callback.onError(e);
        }
    }

    /**
     * Releases the previous player without clearing the field; the caller assigns the returned
     * player to it.
     */
    private TrackPlayer createPlayer(final String id, final String path, final MediaPlayer.OnCompletionListener listener) {
        if (player != null) {
            player.release();
        }

        TrackPlayer result = new TrackPlayer(id, path);
        result.setOnCompletionListener(listener);
        return result;
    }

    private MediaRecorder createRecorder() {
        if (recorder != null) {
            recorder.release();
        }

        // MediaRecorder needs setAudioSource before setOutputFormat and setOutputFormat before
        // setAudioEncoder, or it throws IllegalStateException. The result records mono AAC at 16
        // kHz in MPEG-4.
        MediaRecorder result = new MediaRecorder();
        result.setAudioChannels(1);
        result.setAudioSource(MediaRecorder.AudioSource.MIC);
        result.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        result.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        result.setAudioSamplingRate(16000);
        return result;
    }

    private void pauseExternalAudio() {
        // isMusicActive reports any music playing on the device. When none is playing the flag is
        // cleared, so a later resume sends nothing.
        if (audioManager.isMusicActive()) {
            externalAudioPaused = true;
            Logger.debug("LPAudioUtils", "pauseExternalAudio: other audio is playing. Pausing it...");
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
            audioManager.dispatchMediaKeyEvent(downEvent);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
            audioManager.dispatchMediaKeyEvent(upEvent);
        } else {
            externalAudioPaused = false;
        }

    }

    private void stopPlayback() {
        // The field is cleared before the old player is stopped, so the self == player and player
        // == mp checks in the callbacks treat it as gone.
        TrackPlayer stopped = player;
        player = null;
        if (stopped != null) {
            stopped.stop();
            stopped.release();
            resumeExternalAudio();
            try {
                // Throws IllegalArgumentException when the receiver was never registered, for
                // example when playback is stopped before onPrepared ran.
                ApiClientHolder.instance.getApplicationContext().unregisterReceiver(headsetUnplugReceiver);
            } catch (IllegalArgumentException e) {
                Logger.warn("LPAudioUtils", "cleanupPlayback: receiver is not registered");
            }

            // Dropping the listener means the stopped track never gets onPlaybackFinished.
            playbackListeners.remove(stopped.getId());
        }
    }

    public RecordingStatus startRecording(final String fileName, final int maxDuration, final RecordingCallback callback) {
        Logger.debug("LPAudioUtils", "startRecording: start recording with max duration (ms) : " + maxDuration);
        // Without the RECORD_AUDIO permission, nothing is created and PermissionDenied is
        // returned.
        if (ContextCompat.checkSelfPermission(ApiClientHolder.instance.getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return RecordingStatus.PermissionDenied;
        }

        RecordingStatus result = RecordingStatus.Failed;
        recordFile = new File(getVoiceFolder(), fileName);
        recorder = createRecorder();
        if (recorder == null) return result;

        recorder.setOutputFile(recordFile.getPath());
        // maxDuration is in milliseconds; with 60000 the recorder reports MAX_DURATION_REACHED
        // after one minute and this listener stops the recording itself.
        recorder.setMaxDuration(maxDuration);
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    Logger.debug("LPAudioUtils", "onInfo: maximum recoding time reached. Stop the recording and call the callback");
                    // The callback passed to startRecording is used only on this automatic stop;
                    // it gets the file path, or null when stopping failed.
                    stopRecording(new ResponseCallback<String, Exception>() {
                        @Override
                        public void onError(Exception exception) {

                            // call the callback with null as the file path
                            if (callback != null) {
                                callback.onComplete(null);
                            }
                        }

                        @Override
                        public void onSuccess(String filePath) {

                            // call the callback with the file path
                            if (callback != null) {
                                callback.onComplete(filePath);
                            }
                        }
                    });
                }
            }
        });

        boolean success = true;
        try {
            // Other media is paused before prepare and start so that it is quiet when recording
            // begins. On any Throwable the recorder is released, both fields are cleared so
            // isRecording() is false, and the paused media is resumed.
            pauseExternalAudio();
            recorder.prepare();
            recorder.start();
        } catch (Throwable t) {
            t.printStackTrace();
            success = false;
            Logger.error("LPAudioUtils", "failed to stop audio record");
            recorder.release();
            recorder = null;
            recordFile = null;
            resumeExternalAudio();
        }

        // Only a successful start returns Started and sends the local started broadcast.
        if (success) {
            result = RecordingStatus.Started;
            BroadcastSender.sendBroadcast("AUDIO_RECORDING_STARTED_BROADCAST");
        }

        return result;
    }

    public void stopPlaybackIfActive() {
        if (player != null) {
            stopPlayback();
        }
    }

    /**
     * The callback gets the file path on success, and onError when nothing is being recorded or
     * stop throws (as it does when no data was captured yet); the recorder is released either way.
     * The finally block clears both fields, so isRecording() is false afterwards.
     */
    public void stopRecording(ResponseCallback<String, Exception> callback) {
        Logger.debug("LPAudioUtils", "stopRecording: stop recording");
        if (!isRecording() || recordFile == null || recorder == null) {
            if (callback != null) {
                callback.onError(new Exception("missing recorded file"));
            }
        } else {
            String result = recordFile.getPath();
            Logger.debug("LPAudioUtils", "stopRecording: recording file path: " + result);
            try {
                recorder.stop();
                recorder.release();
                resumeExternalAudio();
                if (callback != null) callback.onSuccess(result);
                // The stopped broadcast is sent only on a clean stop, after the callback has run.
                BroadcastSender.sendBroadcast("AUDIO_RECORDING_STOPPED_BROADCAST");
            } catch (RuntimeException e) {
                Logger.error("LPAudioUtils", "failed to stop audio record");
                recorder.release();
                resumeExternalAudio();
                if (callback != null) callback.onError(e);
            } finally {
                recorder = null;
                recordFile = null;
            }
        }
    }

    /**
     * Replaces any listener stored for the id; onPrepared and completion look listeners up by id
     * when they fire, so the newest one is told.
     */
    public void putPlaybackListener(String id, PlaybackListener listener) {
        playbackListeners.put(id, listener);
    }


    public void cancelRecording(final ResponseCallback<Boolean, Exception> callback) {
        Logger.debug("LPAudioUtils", "cancelAndDeleteRecording: canceling the recording");
        // Stops the recording and then deletes its file. A stop error reaches the callback's
        // onError. onSuccess(true) is called only when the delete succeeds; if it fails, neither
        // callback method runs.
        stopRecording(new ResponseCallback<String, Exception>() {
            @Override
            public void onError(Exception e) {
                resumeExternalAudio();
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onSuccess(String path) {
                resumeExternalAudio();
                File audioFile = new File(path);
                boolean success = audioFile.delete();
                Logger.debug("LPAudioUtils", "onSuccess: file " + path + (success ? " deleted" : " not deleted"));
                if (success && callback != null) callback.onSuccess(success);
            }
        });
    }

    public void deleteVoiceFolder() {
        // getVoiceFolder creates the folder first when it is missing, and it is then deleted
        // together with its contents.
        File voiceFolder = new File(getVoiceFolder());
        Logger.debug("LPAudioUtils", "deleteVoiceFolder: Trying to delete the voice folder: " + voiceFolder.getAbsolutePath());
        deleteRecursive(voiceFolder);
    }

    public int getPlayerDuration() {
        // Returns -1 unless a player exists and is playing, so a loaded but not yet started track
        // also gives -1.
        return player != null && player.isPlaying() ? player.getDuration() : -1;
    }

    public int getPlayerPosition() {
        // Returns 0 under the same condition that makes getPlayerDuration return -1.
        return player != null && player.isPlaying() ? player.getCurrentPosition() : 0;
    }

    public PlayingAudioManager getStateTracker() {
        return stateTracker;
    }

    public String getVoiceFolder() {
        // With a files directory of /data/files this gives /data/files/voice; File drops the
        // trailing slash. Null means the folder neither existed nor could be created.
        File result = new File(baseDir + "/" + voiceFolder);
        if (!result.exists() && !result.mkdirs()) {
            Logger.error("LPAudioUtils", "getVoiceFolder: Image folder could not be created");
            return null;
        }
        return result.getPath();
    }

    public boolean isPlayingPath(final String path) {
        // True only while that file is actually playing, not while it is loaded but stopped.
        return player != null && player.isPlayingFile(path);
    }

    public boolean isRecording() {
        // Both fields are set together in startRecording and cleared together on failure or stop.
        return recordFile != null && recorder != null;
    }

    public void play(
            final String path, final String id, final PlaybackListener listener) {

        if (listener == null) {
            return;
        }

        // The same file already playing is left alone. The same file loaded but not playing is
        // started again in place, with other media paused and onPlaybackStarted sent.
        if (player != null) {
            if (player.isPlayingFile(path)) {
                return;
            } else if (player.getPath().equals(path)) {
                pauseExternalAudio();
                player.start();
                listener.onPlaybackStarted(path, player.getDuration());
                return;
            }

            // A different file was requested, so the old player is stopped and released (its
            // listener dropped, the media it paused resumed) before a new one is created.
            stopPlayback();
        }

        // An empty path is reported as not completed. A path to a missing file returns with no
        // callback.
        if (TextUtils.isEmpty(path)) {
            listener.onPlaybackFinished(false, path);
            return;
        }

        if (player != null) {
            if (player.isPlaying()) {
                return;
            } else if (player.isPlayingFile(path)) {
                player.start();
                return;
            }

            listener.onPlaybackFinished(false, path);
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        // The listener is stored before the player exists, so the prepare and completion callbacks
        // can find it by id.
        playbackListeners.put(id, listener);
        player = createPlayer(id, path, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion arrives as a MediaPlayer; only a TrackPlayer carries the id and path
                // needed here.
                if (!(mp instanceof TrackPlayer)) {
                    return;
                }

                TrackPlayer self = (TrackPlayer) mp;
                // The listener is removed first so that it is notified at most once, even though
                // stopPlayback also removes by the same id.
                PlaybackListener listener = playbackListeners.remove(self.getId());
                String path = self.getPath();
                // A player replaced by a newer play call was stopped and lost its listener; it
                // leaves the current player alone.
                if (self == player) {
                    stopPlayback();
                    path = self.getPath();
                    Logger.debug("LPAudioUtils", "Playback completed: " + path);
                }

                if (listener != null) {
                    listener.onPlaybackFinished(true, path);
                }
            }

        });

        if (player == null) {
            return;
        }

        try {
            player.setDataSource(path);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // A later play call may have replaced this player while it prepared; only the
                    // current one starts, pauses other media and registers the receiver.
                    if (player == mp) {
                        pauseExternalAudio();
                        player.start();
                        Logger.debug("LPAudioUtils", "onPrepared: Registering to detect unplugged headset");
                        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                        // ACTION_AUDIO_BECOMING_NOISY is sent when output is about to move to the
                        // speaker, as when headphones are unplugged, which triggers
                        // headsetUnplugReceiver.
                        ApiClientHolder.instance.getApplicationContext().registerReceiver(headsetUnplugReceiver, filter);
                        PlaybackListener listener = playbackListeners.get(player.getId());
                        if (listener != null) {
                            listener.onPlaybackStarted(path, mp.getDuration());
                        }
                    }
                }
            });

            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a byte array to disk in the voice folder.
     *
     * @param data Binary content to store
     * @return Absolute path of the file, or null if it could not be opened, written or closed
     */
    public String saveToDisk(byte[] data) {
        // The file gets a fresh name from generateFileName inside the voice folder.
        File file = new File(getVoiceFolder(), generateFileName());
        Logger.debug("LPAudioUtils", "saveByteArrayToDisk: filePath: " + file.getAbsolutePath());

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            output.write(data);

        } catch (FileNotFoundException e) {
            Logger.exception("saveByteArrayToDisk: File not found", e);
            return null;
        } catch (IOException e) {
            Logger.exception("LPAudioUtils", e);
            return null;
        } finally {
            // A return from this finally block takes over from any value returned earlier in the
            // method.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Logger.exception("saveByteArrayToDisk: error closing file", e);
                    return null;
                }
            }
        }

        Logger.debug("LPAudioUtils", "saveByteArrayToDisk: file absolute path: " + file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /**
     * Extends MediaPlayer so that the completion callback, which receives only a MediaPlayer, can
     * find the track's id and path.
     */
    private class TrackPlayer extends MediaPlayer {
        private final String id;
        private final String path;

        public TrackPlayer(final String id, final String path) {
            super();
            this.id = id;
            this.path = path;
        }

        public String getId() {
            return id;
        }

        public String getPath() {
            return path;
        }

        public boolean isPlayingFile(final String otherPath) {
            // False while paused or stopped, and for a null or empty path.
            return isPlaying() && !TextUtils.isEmpty(otherPath) && otherPath.equals(path);
        }

    }

    /**
     * startRecording returns only PermissionDenied, Failed or Started.
     */
    public enum RecordingStatus {
        PermissionDenied, Failed, Started, Finished
    }

    /**
     * Gets the recorded path, or null, when the maximum duration stops a recording.
     */
    public interface RecordingCallback {
        void onComplete(String path);
    }

    public interface PlaybackListener {
        /**
         * completed is true when a track plays to its end and false when play is given an empty
         * path.
         */
        void onPlaybackFinished(boolean completed, String path);

        void onPlaybackStarted(final String path, final int duration);
    }

}
