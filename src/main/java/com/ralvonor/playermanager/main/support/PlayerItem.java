/*
 * Immutable value holding what one playback needs: a title and a source, plus an event string and
 * an action string to track its play and its stop. Each field is set once in the constructor and
 * only read through getters. Nulls are stored as given.
 */
package com.ralvonor.playermanager.main.support;

/**
 * What PlayerManager plays: the title and source, and the analytics action and label that mark
 * its play and its stop.
 */
public class PlayerItem {
    private final String title;
    private final String playEventTracking;
    private final String playActionTracking;
    private final String stopEventTracking;
    private final String stopActionTracking;
    private final String source;

    /**
     * Arguments come in this order: title, play event, play action, stop event, stop action, and
     * source last.
     */
    public PlayerItem(String title, String playEventTracking, String playActionTracking,
                      String stopEventTracking, String stopActionTracking, String source) {
        this.title = title;
        this.playEventTracking = playEventTracking;
        this.playActionTracking = playActionTracking;
        this.stopEventTracking = stopEventTracking;
        this.stopActionTracking = stopActionTracking;
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public String getPlayEventTracking() {
        return playEventTracking;
    }

    public String getPlayActionTracking() {
        return playActionTracking;
    }

    public String getStopEventTracking() {
        return stopEventTracking;
    }

    public String getStopActionTracking() {
        return stopActionTracking;
    }

    public String getSource() {
        return source;
    }
}
