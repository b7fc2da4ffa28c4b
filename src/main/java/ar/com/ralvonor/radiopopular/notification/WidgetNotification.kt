/*
 * Sends action intents that drive NotificationService, giving callers one object to show, update
 * and remove the playback notification. Each show, stop or cancel method builds an explicit intent
 * with one action constant and calls startService; the service maps that action to its handler.
 * The action strings in the companion are the contract between the two classes. The context is
 * nullable and is cleared by destroyNotification.
 */
package ar.com.ralvonor.radiopopular.notification

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Nullable so destroyNotification can drop it; every other method dereferences it with !!, so
 * calling them afterwards throws NullPointerException.
 */
class WidgetNotification(private var mContext: Context?) {

    companion object {
        private const val TAG = "WidgetNotification"
        const val NOTIFICATION_PLAY_ACTION = "ar.com.ralvonor.radiopopular.action.play"
        const val NOTIFICATION_STOP_ACTION = "ar.com.ralvonor.radiopopular.action.stop"
        const val NOTIFICATION_BUFFER_ACTION = "ar.com.ralvonor.radiopopular.action.buffering"
        const val NOTIFICATION_CANCEL_ACTION = "ar.com.ralvonor.radiopopular.action.cancel"
        const val NOTIFICATION_MAIN_ACTION = "ar.com.ralvonor.radiopopular.action.main"
    }

    /**
     * Stop action: the service removes its notification, stops itself and stops the player.
     */
    fun stopAndRemoveNotification() {
        val serviceIntent = Intent(mContext, NotificationService::class.java)
        serviceIntent.action = NOTIFICATION_STOP_ACTION
        mContext!!.startService(serviceIntent)
        Log.d(TAG, "stopAndRemoveNotification")
    }

    fun showNotificationInBuffering() {

        val serviceIntent = Intent(mContext, NotificationService::class.java)
        serviceIntent.action = NOTIFICATION_BUFFER_ACTION
        mContext!!.startService(serviceIntent)

        Log.d(TAG, "showNotificationInBuffering")
    }

    fun showNotificationInPlaying() {

        val serviceIntent = Intent(mContext, NotificationService::class.java)
        serviceIntent.action = NOTIFICATION_PLAY_ACTION
        mContext!!.startService(serviceIntent)

        Log.d(TAG, "showNotificationInPlaying")
    }

    /**
     * Unlike the other senders, this one catches failures of startService and reports them to
     * Crashlytics instead of letting them propagate. On Android 8.0 and later, starting a service
     * from the background can throw IllegalStateException.
     */
    fun cancelNotification() {

        val serviceIntentCancel = Intent(mContext, NotificationService::class.java)
        serviceIntentCancel.action = NOTIFICATION_CANCEL_ACTION
        try {
            mContext!!.startService(serviceIntentCancel)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        Log.d(TAG, "cancelNotification")
    }

    /**
     * Stops the service outright without an action intent, then clears the context; a second call
     * finds it null and only logs.
     */
    fun destroyNotification() {

        if (mContext != null) {
            val serviceIntentDestroy = Intent(mContext, NotificationService::class.java)
            mContext!!.stopService(serviceIntentDestroy)
            mContext = null
        }

        Log.d(TAG, "destroyNotification")
    }
}
