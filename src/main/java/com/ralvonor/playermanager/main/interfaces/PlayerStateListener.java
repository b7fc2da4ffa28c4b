/*
 * Callback that receives each PlayerState a player reports.
 */
package com.ralvonor.playermanager.main.interfaces;

import com.ralvonor.playermanager.main.support.PlayerState;

public interface PlayerStateListener {
    void stateChanged(PlayerState state);
}
