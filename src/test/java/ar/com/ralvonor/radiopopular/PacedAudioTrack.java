package ar.com.ralvonor.radiopopular;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's speaker: plays what it is given at the pace of the clock, where Robolectric's own
 * track plays everything the moment it is written (and ExoPlayer then starves and rebuffers).
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long playingSinceMs = -1;

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (playingSinceMs < 0) {
            playingSinceMs = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playingSinceMs = -1;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long played = playingSinceMs < 0 ? 0
                : (SystemClock.uptimeMillis() - playingSinceMs) * track.getSampleRate() / 1000;
        return (int) Math.min(super.getPlaybackHeadPosition(), played);
    }
}
