/*
 * Declares a player's operations: playing an item, an ad or a list of sources, stopping, pausing,
 * resuming, stepping tracks, and reading state and current source.
 */
package com.ralvonor.playermanager.main.interfaces;

import com.ralvonor.playermanager.main.support.PlayerItem;
import com.ralvonor.playermanager.main.support.PlayerState;

import java.util.List;

public interface PlayerInterface {
    void play(PlayerItem playerItem);

    void playAd(String uri);

    void stop();

    void pause();

    void resume();

    boolean isPaused();

    PlayerState getState();

    String getCurrentSource();

    void playList(List<String> mediaSources);

    boolean nextTrack();

    boolean previousTrack();
}
