/*
 * The states passed to PlayerStateListener.stateChanged.
 */
package com.ralvonor.playermanager.main.support;

public enum PlayerState {
    stopped, playing, paused, buffering, playingAd
}
