package com.onesignal.notifications;

/** Stand-in for the OneSignal push SDK: told of each tap on a push. */
public interface INotificationClickListener {
    void onClick(INotificationClickEvent event);
}
