/*
 * Robolectric tests of the AudioSample fragment and the static PlayAudioManager it drives. Before
 * each test the sample is registered with ShadowMediaPlayer as a 60-second stream, and a new
 * AudioSample is added to a bare FragmentActivity. The tests then click the button, move the seek
 * bar or remove the fragment, and check the player's playing flag, position and duration. The
 * player state is static, so teardown stops playback to keep sound from carrying into the next
 * test.
 */
package com.pridatec.android.sdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.helpers.PlayAudioManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * J27: the audio sample's button plays and pauses the sample, a thread moves the seek bar, and
 * leaving the screen stops the sound (Robolectric's MediaPlayer shadow stands in for the stream).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSampleTest {

    /**
     * ShadowMediaPlayer only plays data sources registered with addMediaInfo, so this string is
     * registered during set-up.
     */
    private static final String SAMPLE = "https://www.learningcontainer.com/wp-content/uploads/2020/02/Kalimba.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private FragmentActivity host;
    private AudioSample sample;

    @Before
    public void showSample() {
        // MediaInfo(60_000, 0) gives a duration of 60000 ms and no preparation delay, hence the
        // seek bar maximum of 60000 asserted later.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SAMPLE)),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        sample = new AudioSample();
        // commitNow attaches the fragment and creates its view before any test reaches button() or
        // seekBar().
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, sample).commitNow();
    }

    @After
    public void stopPlaying() {
        PlayAudioManager.stopIfPlaying();
    }

    private FloatingActionButton button() {
        // Looked up in the current view on every call, so after recreateView the new button is the
        // one found.
        return sample.getView().findViewById(R.id.button);
    }

    private SeekBar seekBar() {
        return sample.getView().findViewById(R.id.seekbar);
    }

    @Test
    public void buttonPlaysAndPausesWhileTheBarFollowsAndLeavingStops() throws Exception {
        button().performClick();
        assertTrue(PlayAudioManager.isPlaying());
        assertEquals(60_000, seekBar().getMax());

        // Five seconds of playback: the progress thread moves the bar on its next tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Polled because the bar is moved by the progress thread, not by the main looper that
        // idleFor advances.
        assertTrue(SdkTestSupport.waitFor(() -> seekBar().getProgress() >= 5_000, 5_000));

        button().performClick();
        assertFalse(PlayAudioManager.isPlaying());
        // Pausing keeps the 5000 ms the looper played.
        assertEquals(5_000, PlayAudioManager.getCurrentPosition());

        button().performClick();
        assertTrue(PlayAudioManager.isPlaying());

        // Removing the fragment must stop playback and release the player, so its duration then
        // reads 0.
        host.getSupportFragmentManager().beginTransaction().remove(sample).commitNow();
        assertFalse(PlayAudioManager.isPlaying());
        assertEquals(0, PlayAudioManager.getDuration());
    }

    @Test
    public void draggingTheBarWhilePausedResumesThereAndTheEndReleasesThePlayer() {
        // Play, then pause, so the drag happens while playback is paused.
        button().performClick();
        button().performClick();
        assertFalse(PlayAudioManager.isPlaying());

        seekBar().setProgress(20_000);
        // setProgress alone does not end a drag. Calling onStopTrackingTouch through the shadow's
        // listener does the seek and resumes playback.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar());
        assertTrue(PlayAudioManager.isPlaying());
        // Lets the seek complete on the main looper before the position is read: 20000.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20_000, PlayAudioManager.getCurrentPosition());

        button().performClick();
        // Moving the bar to the 60000 ms end finishes the sample: the bar is back at 0 and the
        // released player reports a duration of 0.
        seekBar().setProgress(60_000);
        assertEquals(0, seekBar().getProgress());
        assertEquals(0, PlayAudioManager.getDuration());
    }

    @Test
    public void theButtonOfARecreatedViewPlays() {
        // The recreated view must have its new button wired to the player again.
        SdkTestSupport.recreateView(sample);
        button().performClick();
        assertTrue(PlayAudioManager.isPlaying());
    }
}
