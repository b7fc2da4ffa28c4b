/*
 * Drives the PlayerManager obtained for the application: how audio focus changes, a becoming-noisy
 * broadcast and ducking act on playback, and how a playlist is walked. focus() plays the system's
 * part by calling the listener of the last focus request Robolectric's AudioManager recorded, so
 * it works only after playRadio() has started playback and made that request. Ducking is checked
 * on the main looper's clock, advanced with idleFor. Playlist entries add ?n= suffixes to one
 * stream so each source can be told apart.
 */
package com.ralvonor.playermanager.main.support;

import static ar.com.ralvonor.radiopopular.StationRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import ar.com.ralvonor.radiopopular.StationRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {
    private static final String STREAM = "https://www.station.example/app/stream.wav";

    @Rule
    public StationRule station = new StationRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerManager manager;

    @Before
    public void setUp() {
        manager = PlayerManager.getInstance(app);
    }

    private void playRadio() {
        manager.play(new PlayerItem("Radio", "Play", "Play", "Stop", "Stop", STREAM));
        waitFor(() -> manager.getState() == PlayerState.playing);
    }

    /**
     * getLastAudioFocusRequest is null until the player has asked for focus, so calling this
     * before playback throws.
     */
    private void focus(int change) {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    @Test
    public void fullFocusLossStops() {
        playRadio();
        focus(AudioManager.AUDIOFOCUS_LOSS);
        waitFor(() -> manager.getState() == PlayerState.stopped);
        // A full loss stops the player and clears its source to the empty string.
        assertEquals("", manager.getCurrentSource());
    }

    @Test
    public void transientLossPausesAndTheNextGainResumes() {
        playRadio();
        // A transient loss only pauses, and the next gain resumes playback.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor(() -> manager.getState() == PlayerState.paused);

        focus(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> manager.getState() == PlayerState.playing);
    }

    @Test
    public void duckingLowersTheVolumeAndPausesAfter750Milliseconds() {
        playRadio();
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // The volume drops to 0.2 at once while play continues.
        assertEquals(0.2f, manager.getPlayer().getVolume(), 0.001f);
        // Traced on the looper clock: at 740 ms the player still plays; 10 ms more, 750 ms in all,
        // runs the delayed pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(740));
        assertTrue(manager.getPlayer().getPlayWhenReady());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertFalse(manager.getPlayer().getPlayWhenReady());
        assertTrue(manager.isPaused());
    }

    @Test
    public void becomingNoisyPausesAndAGainDoesNotResume() {
        playRadio();
        // The broadcast goes to the receiver the player registered for the headphones being
        // unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(() -> manager.getState() == PlayerState.paused);

        // Unlike a pause from transient loss, a gain after this pause must not restart play.
        focus(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.getPlayer().getPlayWhenReady());
    }

    @Test
    public void playingAfterAPauseIsNotPausedAndDucks() {
        playRadio();
        manager.pause();
        // A second play after pause clears the paused flag, so a later duck lowers the volume
        // again.
        playRadio();
        assertFalse(manager.isPaused());
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, manager.getPlayer().getVolume(), 0.001f);
    }

    @Test
    public void playListWalksForwardAndBackAndStopsPastEitherEnd() {
        manager.playList(Arrays.asList(STREAM + "?n=1", STREAM + "?n=2", STREAM + "?n=3"));
        assertEquals(STREAM + "?n=1", manager.getCurrentSource());
        // Trace: n=1 to n=2 to n=3, back to n=2, on to n=3; a next from the last entry returns
        // false, stops the player and ends playlist mode.
        assertTrue(manager.nextTrack());
        assertTrue(manager.nextTrack());
        assertEquals(STREAM + "?n=3", manager.getCurrentSource());
        assertTrue(manager.previousTrack());
        assertEquals(STREAM + "?n=2", manager.getCurrentSource());
        assertTrue(manager.nextTrack());
        assertFalse(manager.nextTrack());
        waitFor(() -> manager.getState() == PlayerState.stopped);
        assertFalse(manager.isPlayList());

        manager.playList(Arrays.asList(STREAM + "?n=1", STREAM + "?n=2"));
        waitFor(() -> manager.getState() == PlayerState.playing);
        // On a fresh two-entry list, previous from the first entry returns false and stops the
        // player.
        assertFalse(manager.previousTrack());
        waitFor(() -> manager.getState() == PlayerState.stopped);
    }
}
