package com.ralvonor.playermanager.main.support;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

/**
 * Turns ExoPlayer's events into PlayerManager's states: buffering, playing, paused, and stopped
 * when playback ends, goes idle or fails.
 */
public class PlayerEventListener implements Player.Listener {
    private final PlayerManager playerManager;

    public PlayerEventListener(PlayerManager playerManager) {
        this.playerManager = playerManager;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        notifyState();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Only a ready player turns playing or paused; an idle one is not stopped anew.
        if (playerManager.getPlayer().getPlaybackState() == Player.STATE_READY) {
            notifyState();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        playerManager.notifyPlayerStateChanged(PlayerState.stopped);
    }

    private void notifyState() {
        Player player = playerManager.getPlayer();
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                playerManager.notifyPlayerStateChanged(PlayerState.buffering);
                break;
            case Player.STATE_READY:
                playerManager.notifyPlayerStateChanged(player.getPlayWhenReady() ? PlayerState.playing : PlayerState.paused);
                break;
            default:
                playerManager.notifyPlayerStateChanged(PlayerState.stopped);
        }
    }
}
