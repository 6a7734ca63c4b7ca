package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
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
    private final List<String> heard = new ArrayList<>();
    private VoiceAudio voice;
    private String first;
    private String second;

    /** A voice message's file, saved as the download saves it; the player knows its length. */
    private String saved(int millis) {
        String path = voice.saveToDisk(new byte[]{1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return path;
    }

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

    private AudioPlayable playable(String name) {
        return () -> heard.add(name + " stopped");
    }

    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        ApiClientHolder.instance.setApplicationContext(app);
        voice = new VoiceAudio();
        first = saved(3000);
        second = saved(5000);
    }

    @Test
    public void aVoiceStartedWhileAnotherPlaysStopsItAndEachTellsItsLengthAndEnd() {
        voice.getStateTracker().addPlayingAndStopOthers(playable("first bubble"));
        voice.play(first, "m1", listener("first"));
        run(10);
        assertTrue(voice.isPlayingPath(first));

        voice.getStateTracker().addPlayingAndStopOthers(playable("second bubble"));
        voice.play(second, "m2", listener("second"));
        run(10);
        assertFalse(voice.isPlayingPath(first));
        assertTrue(voice.isPlayingPath(second));
        assertEquals(5000, voice.getPlayerDuration());

        run(5000);
        assertFalse(voice.isPlayingPath(second));
        assertEquals(List.of("first started 3000", "first bubble stopped", "second started 5000", "second finished true"), heard);
        assertTrue(new File(first).getPath().startsWith(new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice").getPath()));

        List<Integer> lengths = new ArrayList<>();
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

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        run(10);

        assertFalse(voice.isPlayingPath(first));
        assertEquals(List.of("voice started 3000", "bubble stopped"), heard);
        run(5000);
        assertEquals(2, heard.size());
    }
}
