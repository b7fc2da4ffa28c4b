package com.onesignal;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.onesignal.notifications.INotification;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OneSignal push SDK, whose service can't be had here: it keeps the app's click
 * listeners, and {@link Notifications#openedFromPush} is what the service does when a push is
 * tapped.
 */
public class OneSignal {
    private static Notifications notifications = new Notifications();
    private static Context appContext;

    /** The SDK's state belongs to the app it was started for: another app starts it afresh. */
    public static void initWithContext(Context context, String appId) {
        if (appContext != context.getApplicationContext()) {
            appContext = context.getApplicationContext();
            notifications = new Notifications();
        }
    }

    public static Notifications getNotifications() {
        return notifications;
    }

    public static class Notifications {
        private final List<INotificationClickListener> clickListeners = new CopyOnWriteArrayList<>();

        /** No prompt can be shown here: answers whether the app may post notifications. */
        public boolean requestPermission(boolean fallbackToSettings) {
            return appContext != null && NotificationManagerCompat.from(appContext).areNotificationsEnabled();
        }

        public void addClickListener(INotificationClickListener listener) {
            clickListeners.add(listener);
        }

        public void openedFromPush(String launchURL) {
            INotification notification = () -> launchURL;
            INotificationClickEvent event = () -> notification;
            for (INotificationClickListener listener : clickListeners) {
                listener.onClick(event);
            }
        }
    }
}
