package com.ralvonor.commons.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's library (com.ralvonor.commons): hands an event on to the app's Google
 * Analytics tracker, if the app has made one.
 */
public class AnalyticsHelper {

    public static void track(Context context, String action, String label) {
        Tracker tracker = GoogleAnalytics.getInstance(context).getDefaultTracker();
        if (tracker != null) {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "event");
            hit.put("&ea", action);
            hit.put("&el", label);
            tracker.send(hit);
        }
    }
}
