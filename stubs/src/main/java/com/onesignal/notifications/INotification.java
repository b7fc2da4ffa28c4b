package com.onesignal.notifications;

/** Stand-in for the OneSignal push SDK: a received push. */
public interface INotification {
    String getLaunchURL();
}
