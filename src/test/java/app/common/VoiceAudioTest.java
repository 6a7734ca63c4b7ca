/*
 * Drives a VoiceAudio instance under Robolectric, with its media players, recorder and audio
 * manager all shadowed, and logs every callback as a string so each test can assert the exact
 * order of events. Each file comes from saveToDisk and gets a length registered through
 * ShadowMediaPlayer.addMediaInfo, because the shadow player must have MediaInfo for a data source
 * before it can prepare it. Time moves only when run advances the main looper, so every play,
 * broadcast or lookup is followed by a run before anything is checked. Music from another app is
 * faked on ShadowAudioManager, and keysPressed turns the media keys sent to it back into play and
 * pause words.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.audio.AudioPlayable;
import app.resources2.ApiClientHolder;
import app.resources2.ResponseCallback;

/**
 * Voice messages as their bubbles play them: one plays at a time, each tells its listener when it
 * starts and ends, and an unplugged headset stops them.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceAudioTest {
    /**
     * Shared log of listener and bubble events in arrival order; tests compare it whole, so an
     * extra, missing or reordered event fails.
     */
    private final List<String> heard = new ArrayList<>();
    private VoiceAudio voice;
    private String first;
    private String second;

    /** A voice message's file, saved as the download saves it; the player knows its length. */
    private String saved(int millis) {
        // The bytes are never decoded because playback is simulated, so only the returned path
        // matters; MediaInfo(millis, 0) gives that source its duration and a preparation delay of
        // 0 ms.
        String path = voice.saveToDisk(new byte[]{1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return path;
    }

    /**
     * Entries carry the duration passed to onPlaybackStarted, so "first started 3000" checks that
     * the length registered in saved reaches the listener.
     */
    private VoiceAudio.PlaybackListener listener(String name) {
        return new VoiceAudio.PlaybackListener() {
            @Override
            public void onPlaybackFinished(boolean completed, String path) {
                heard.add(name + " finished " + completed);
            }

            @Override
            public void onPlaybackStarted(String path, int duration) {
                heard.add(name + " started " + duration);
            }
        };
    }

    /**
     * Its stop only logs "<name> stopped"; the tests expect it when another playable is registered
     * or when the headset is unplugged.
     */
    private AudioPlayable playable(String name) {
        return () -> heard.add(name + " stopped");
    }

    /** What a duration or recording callback was told. */
    private <T> ResponseCallback<T, Exception> told(List<String> answers) {
        return new ResponseCallback<T, Exception>() {
            @Override
            public void onSuccess(T result) {
                answers.add("success " + result);
            }

            @Override
            public void onError(Exception error) {
                answers.add("error");
            }
        };
    }

    /** Another app's music plays; the media keys sent to it are kept. */
    private static ShadowAudioManager musicPlaying() {
        ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
        audio.setIsMusicActive(true);
        return audio;
    }

    /**
     * Only ACTION_UP events count, so a press is one entry even if a down event was also sent; any
     * key code other than KEYCODE_MEDIA_PLAY is reported as pause.
     */
    private static List<String> keysPressed(ShadowAudioManager audio) {
        return audio.getDispatchedMediaKeyEvents().stream().filter(key -> key.getAction() == KeyEvent.ACTION_UP)
                .map(key -> key.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY ? "play" : "pause").toList();
    }

    /**
     * Advances the shadowed main looper's clock by millis and runs whatever falls due, which is
     * how preparation, completion and posted callbacks fire.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void start() {
        // The context is set on ApiClientHolder before VoiceAudio is constructed and saveToDisk is
        // called; both files are saved anew for every test, at 3000 and 5000 ms.
        Application app = RuntimeEnvironment.getApplication();
        ApiClientHolder.instance.setApplicationContext(app);
        voice = new VoiceAudio();
        first = saved(3000);
        second = saved(5000);
    }

    @Test
    public void aVoiceStartedWhileAnotherPlaysStopsItAndEachTellsItsLengthAndEnd() {
        ShadowAudioManager audio = musicPlaying();
        // The tracker holds nothing yet, so registering this playable stops nothing and logs
        // nothing.
        voice.getStateTracker().addPlayingAndStopOthers(playable("first bubble"));
        voice.play(first, "m1", listener("first"));
        run(10);
        assertTrue(voice.isPlayingPath(first));

        voice.getStateTracker().addPlayingAndStopOthers(playable("second bubble"));
        voice.play(second, "m2", listener("second"));
        run(10);
        assertFalse(voice.isPlayingPath(first));
        assertTrue(voice.isPlayingPath(second));
        // The player now holds the second file, so its duration is the 5000 registered by
        // saved(5000).
        assertEquals(5000, voice.getPlayerDuration());

        // 5000 ms after the 10 already run covers the second file's whole length, so it completes
        // and reports finished true; the expected log has no "first finished", so the voice
        // stopped by the second reports no end.
        run(5000);
        assertFalse(voice.isPlayingPath(second));
        assertEquals(List.of("first started 3000", "first bubble stopped", "second started 5000", "second finished true"), heard);
        // Another app's music is paused while each voice plays and played again after each.
        assertEquals(List.of("pause", "play", "pause", "play"), keysPressed(audio));
        assertTrue(new File(first).getPath().startsWith(new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice").getPath()));

        List<Integer> lengths = new ArrayList<>();
        // Checked only after run(10), so the length may be answered from a posted callback rather
        // than during the call.
        VoiceAudio.getAudioDuration(first, new ResponseCallback<Integer, Exception>() {
            @Override
            public void onSuccess(Integer millis) {
                lengths.add(millis);
            }

            @Override
            public void onError(Exception error) {
                lengths.add(-1);
            }
        });
        run(10);
        assertEquals(List.of(3000), lengths);
    }

    @Test
    public void anUnpluggedHeadsetStopsThePlayingVoiceAndItsBubble() {
        voice.getStateTracker().addPlayingAndStopOthers(playable("bubble"));
        voice.play(first, "m1", listener("voice"));
        run(10);

        // ACTION_AUDIO_BECOMING_NOISY is the platform broadcast sent when audio is about to move
        // to the speaker, as when a headset is unplugged.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        run(10);

        assertFalse(voice.isPlayingPath(first));
        assertEquals(List.of("voice started 3000", "bubble stopped"), heard);
        // Running past the file's 3000 ms end adds nothing: a stopped voice must not later report
        // finished.
        run(5000);
        assertEquals(2, heard.size());
    }

    @Test
    public void askingAVoicesLengthReleasesItsPlayerWhetherTheFileIsReadOrNot() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer created from here on, in creation order, so
        // index 2 belongs to the third lookup.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String unreadable = new File(voice.getVoiceFolder(), "gone.m4a").getPath();
        // The file never exists; addException makes setting this data source throw the
        // IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreadable), new IOException("unreadable"));
        String broken = voice.saveToDisk(new byte[]{0});
        // A preparation delay of -1 keeps the shadow from ever finishing preparation by itself, so
        // the injected error below decides this player's outcome.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), new ShadowMediaPlayer.MediaInfo(3000, -1));
        List<String> answers = new ArrayList<>();
        VoiceAudio.getAudioDuration(first, told(answers));
        VoiceAudio.getAudioDuration(unreadable, told(answers));
        VoiceAudio.getAudioDuration(broken, told(answers));
        // The unreadable source and this injected error answer without the looper running, so both
        // errors arrive before run(10) lets the first file finish preparing with success 3000.
        players.get(2).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        run(10);

        assertEquals(List.of("error", "error", "success 3000"), answers);
        assertEquals(3, players.size());
        // State.END is the shadow state after release, so all three players, including the two
        // that failed, were released.
        players.forEach(player -> assertEquals(ShadowMediaPlayer.State.END, player.getState()));
    }

    /** A microphone whose start or stop fails: busy, or stopped before it captured anything. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Static because Robolectric creates the shadow instance itself; the test picks the
         * failing step here, and resets released since statics outlive a test.
         */
        static String failing;
        static int released;

        @Implementation
        protected void start() {
            if ("start".equals(failing)) throw new RuntimeException("start failed");
        }

        @Implementation
        protected void stop() {
            if ("stop".equals(failing)) throw new RuntimeException("stop failed");
        }

        @Implementation
        protected void release() {
            // Counts releases in place of the default shadow behaviour.
            released++;
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void aRecordingThatCannotStartOrStopIsReleasedReportedAndGivesTheMusicBack() {
        // Granted up front so the outcomes below come from the failing recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioManager audio = musicPlaying();
        FailingRecorder.released = 0;
        FailingRecorder.failing = "start";
        assertEquals(VoiceAudio.RecordingStatus.Failed, voice.startRecording("busy.m4a", 0, null));
        assertFalse(voice.isRecording());

        FailingRecorder.failing = "stop";
        assertEquals(VoiceAudio.RecordingStatus.Started, voice.startRecording("short.m4a", 0, null));
        List<String> answers = new ArrayList<>();
        // The stop failure is thrown inside the shadow; it must reach the callback as an error,
        // not the test.
        voice.stopRecording(told(answers));

        assertEquals(List.of("error"), answers);
        assertFalse(voice.isRecording());
        // Two attempts, one release each, and each paused the other app's music and played it
        // again, giving two pause/play pairs.
        assertEquals(2, FailingRecorder.released);
        assertEquals(List.of("pause", "play", "pause", "play"), keysPressed(audio));
    }
}
