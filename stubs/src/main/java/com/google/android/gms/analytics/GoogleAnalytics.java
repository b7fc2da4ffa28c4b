package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics, whose implementation this registry doesn't serve and whose
 * service can't be had: it makes the app's trackers, and the first one made takes the events of
 * the maker's AnalyticsHelper.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private Tracker defaultTracker;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Nothing is queued here: a tracker writes each hit at once. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        if (defaultTracker == null) {
            defaultTracker = tracker;
        }
        return tracker;
    }

    public synchronized Tracker getDefaultTracker() {
        return defaultTracker;
    }
}
