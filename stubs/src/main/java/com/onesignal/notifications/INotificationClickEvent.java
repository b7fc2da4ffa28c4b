package com.onesignal.notifications;

/** Stand-in for the OneSignal push SDK: a tap on a push. */
public interface INotificationClickEvent {
    INotification getNotification();
}
