/*
 * Runs the playback notification as a started foreground service, driven both by action intents
 * and by player state callbacks. onStartCommand and stateChanged route to the same handlers.
 * Playing and buffering rebuild the single notification under NOTIFICATION_ID through
 * createNotification, while stop and cancel remove it and stop the service. createNotification
 * assembles a builder in steps: channel and builder first, shared fields in setBuilder, layout
 * texts, the playing or buffering variant, then the custom views in notificationBuilder. The pause
 * button of the playing variant sends the stop action back to this same service.
 */
package ar.com.ralvonor.radiopopular.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle
import ar.com.ralvonor.radiopopular.R
import ar.com.ralvonor.radiopopular.notification.WidgetNotification.Companion.NOTIFICATION_BUFFER_ACTION
import ar.com.ralvonor.radiopopular.notification.WidgetNotification.Companion.NOTIFICATION_CANCEL_ACTION
import ar.com.ralvonor.radiopopular.notification.WidgetNotification.Companion.NOTIFICATION_MAIN_ACTION
import ar.com.ralvonor.radiopopular.notification.WidgetNotification.Companion.NOTIFICATION_PLAY_ACTION
import ar.com.ralvonor.radiopopular.notification.WidgetNotification.Companion.NOTIFICATION_STOP_ACTION
import ar.com.ralvonor.radiopopular.views.MainActivity
import com.ralvonor.playermanager.main.interfaces.PlayerStateListener
import com.ralvonor.playermanager.main.support.PlayerManager
import com.ralvonor.playermanager.main.support.PlayerState
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

@AndroidEntryPoint(Service::class)
class NotificationService : Hilt_NotificationService(), PlayerStateListener {

    /**
     * Application context injected by Hilt; only setBuilder reads it, to resolve the accent color.
     */
    @ApplicationContext
    @Inject
    lateinit var application: Context

    /**
     * Player this service listens to; the listener is added in onCreate, which runs before the
     * first onStartCommand.
     */
    @Inject
    lateinit var playerManager: PlayerManager

    companion object {

        const val NOTIFICATION_CHANNEL_ID = "com.ralvonor.lapopu"
        const val CHANNEL_NAME = "La Popu"

        /**
         * Icon level passed to setSmallIcon in the playing variant; the buffering variant uses the
         * default level.
         */
        private const val LEVEL = 2
        /**
         * Index into the builder's actions shown in the compact media view; 0 is the pause action,
         * the only action added, and only while playing.
         */
        private const val ACTION = 0
        /**
         * Shared by the content and the close PendingIntents; one targets an activity and the
         * other a service, so they do not replace each other.
         */
        private const val REQUEST_CODE = 0

        /**
         * Every startForeground call uses this id, so buffering and playing notifications replace
         * one another instead of stacking.
         */
        const val NOTIFICATION_ID = 303
        private const val TAG = "NotificationService"
    }

    override fun onCreate() {
        super.onCreate()
        // The listener stays registered until stopRadio() or onDestroy() removes it. Until then
        // every player state change rebuilds or drops the notification.
        playerManager.addPlayerStateListener(this)
    }

    override fun onDestroy() {
        playerManager.removePlayerStateListener(this)
        super.onDestroy()
    }

    /**
     * A null intent, which START_STICKY allows when the system recreates the service, falls
     * through with no effect. So does any action not listed here, such as the main action.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.action) {
                NOTIFICATION_PLAY_ACTION -> handleStartForegroundAction()
                NOTIFICATION_STOP_ACTION -> handleStopForegroundAction()
                NOTIFICATION_CANCEL_ACTION -> handleCancelAction()
                NOTIFICATION_BUFFER_ACTION -> handleBufferAction()
            }
        }
        return START_STICKY
    }

    /**
     * Shows the loading text with the progress bar and no pause action; startForeground also
     * promotes the service to the foreground if it is not there yet.
     */
    private fun handleBufferAction() {
        Log.i(TAG, "Received BUFFERING_ACTION ")
        val notificationText = getString(R.string.notify_loading)
        startForeground(NOTIFICATION_ID, createNotification(notificationText, false))
    }

    /**
     * Same as the buffering path but with isPlaying true, which swaps the progress bar for the
     * close button and adds the pause action.
     */
    private fun handleStartForegroundAction() {

        Log.i(TAG, "Received STARTFOREGROUND_ACTION Intent")
        val notificationText = getString(R.string.notify_playing)

        startForeground(NOTIFICATION_ID, createNotification(notificationText, true))
    }

    /**
     * stopForeground(true) removes the notification as well as the foreground state; stopSelf then
     * ends the service, after which onDestroy detaches the listener.
     */
    private fun handleCancelAction() {

        Log.i(TAG, "Received CANCEL_ACTION")
        stopForeground(true)
        stopSelf()
    }

    /**
     * Reached from the pause button, from WidgetNotification and from a stopped player state; the
     * notification goes first, then the player is stopped.
     */
    private fun handleStopForegroundAction() {
        Log.i(TAG, "Received STOPFOREGROUND_ACTION")
        handleCancelAction()
        stopRadio()
    }

    /**
     * Looks the player up through getInstance instead of the injected field, then detaches this
     * listener so later state changes no longer rebuild the notification.
     */
    private fun stopRadio() {
        PlayerManager.getInstance(this.applicationContext).stop()
        PlayerManager.getInstance(this.applicationContext).removePlayerStateListener(this)
    }

    /**
     * Binding is not supported; clients talk to this service only through startService intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * status is the visible text; isPlaying chooses between the playing variant (close button,
     * pause action) and the buffering variant (progress bar).
     */
    private fun createNotification(status: String, isPlaying: Boolean): Notification {
        val pendingIntent = getPendingIntent()

        val remoteNormalViews = RemoteViews(packageName, R.layout.status_bar)
        val remoteBigViews = RemoteViews(packageName, R.layout.status_bar_expanded)

        val largeIcon = getBitmap()

        // On Android 8.0 and later a notification must name a channel, so the channel is created
        // on every call; creating it again with the same id leaves an existing channel's
        // importance unchanged.
        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationRadioManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
                .apply {
                    // Removes the channel sound, so the high importance does not make each rebuild
                    // audible.
                    this.setSound(null, null)
                }
            notificationRadioManager.createNotificationChannel(notificationChannel)
            // Before 8.0 the channel-less constructor is used, and the priority set later in
            // notificationBuilder decides how prominent the notification is.
            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        } else NotificationCompat.Builder(this)

        val mediaStyle = getMediaStyle(notificationBuilder)

        // Order matters: builderRemoteViews runs after this and calls setStyle again, and the
        // builder keeps only the most recent style.
        setBuilder(status, pendingIntent, largeIcon, notificationBuilder, mediaStyle)

        // The same title and status go into both the collapsed and the expanded layout, since
        // either may be shown.
        remoteNormalViews.setTextViewText(
            R.id.status_bar_title,
            getString(R.string.app_name)
        )
        remoteNormalViews.setTextViewText(
            R.id.status_bar_status,
            status
        )
        remoteBigViews.setTextViewText(
            R.id.status_bar_expand_title,
            getString(R.string.app_name)
        )
        remoteBigViews.setTextViewText(
            R.id.status_bar_expand_status,
            status
        )

        builderRemoteViews(isPlaying, remoteNormalViews, remoteBigViews, notificationBuilder)

        return notificationBuilder(
            remoteNormalViews,
            remoteBigViews,
            notificationBuilder
        )
    }

    private fun getPendingIntent(): PendingIntent {
        // Tapping the notification opens MainActivity with the main action; REORDER_TO_FRONT
        // brings an existing instance forward instead of stacking a new one.
        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.action = NOTIFICATION_MAIN_ACTION
        notificationIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

        // Android 12 requires every PendingIntent to declare mutability, hence IMMUTABLE there;
        // UPDATE_CURRENT refreshes the extras of a matching existing intent.
        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
             PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
             PendingIntent.FLAG_UPDATE_CURRENT
        }

        return PendingIntent.getActivity(
            this,
            REQUEST_CODE,
            notificationIntent,
            pendingFlags
        )
    }

    /**
     * Decodes the launcher icon and scales it to the large-icon dimensions. getDimension gives
     * pixels as a float and toInt truncates, so 64.8 becomes 64; filter false scales without
     * smoothing.
     */
    private fun getBitmap(): Bitmap {
        val bit = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
        return Bitmap.createScaledBitmap(
            bit,
            resources.getDimension(R.dimen.notification_large_icon_width).toInt(),
            resources.getDimension(
                R.dimen.notification_large_icon_height
            ).toInt(), false
        )
    }

    private fun getMediaStyle(builder: NotificationCompat.Builder): MediaStyle {
        // The type argument picks Kotlin's apply over MediaStyle's own apply(accessor).
        return MediaStyle()
            .apply<MediaStyle> {
                setBuilder(builder)
                setShowCancelButton(true)
                setShowActionsInCompactView(ACTION)
            }
    }

    private fun setBuilder(
            status: String,
            pendingIntent: PendingIntent,
            largeIcon: Bitmap,
            notificationBuilder: NotificationCompat.Builder,
            mediaStyle: MediaStyle
    ) {
        // Fields common to both variants; setOngoing(true) and setAutoCancel(false) keep the
        // notification in place when it is swiped or tapped.
        notificationBuilder
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getString(R.string.app_name))
                .setLargeIcon(largeIcon)
                .setContentText(status)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(mediaStyle)
                .setColor(
                        ContextCompat.getColor(
                        application,
                        R.color.panels_background
                        )
                )
    }

    private fun builderRemoteViews(
            isPlaying: Boolean,
            remoteNormalViews: RemoteViews,
            remoteBigViews: RemoteViews,
            notificationBuilder: NotificationCompat.Builder
    ) {
        val pcloseIntent = getPendingIntentClose()

        // Each variant sets the small icon, a BigTextStyle and the visibility of the progress bar
        // and close button in both layouts.
        if (isPlaying) {
            setupPlayingNotificationUI(
                    remoteNormalViews,
                    remoteBigViews,
                    notificationBuilder,
                    pcloseIntent
            )
        } else {
            setupBuferingNotificationUI(
                    remoteNormalViews,
                    remoteBigViews,
                    notificationBuilder
            )
        }
    }

    private fun setupPlayingNotificationUI(
            remoteNormalViews: RemoteViews,
            remoteBigViews: RemoteViews,
            notificationBuilder: NotificationCompat.Builder,
            pcloseIntent: PendingIntent
    ) {
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default, LEVEL)
        // This is action index 0, the one the compact media view shows; it sends
        // NOTIFICATION_STOP_ACTION to this service, which stops the radio.
        notificationBuilder.addAction(
                NotificationCompat.Action(
                        R.drawable.ic_pause,
                        getString(R.string.srt_pause),
                        pcloseIntent
                )
        )
        notificationBuilder.setStyle(
            NotificationCompat
                .BigTextStyle()
                .bigText(getString(R.string.notify_playing))
        )

        // Hides the spinner and shows the close button in both layouts; the close button carries
        // the same one-shot stop intent as the pause action.
        remoteNormalViews.setViewVisibility(R.id.status_bar_progressbar, View.GONE)
        remoteNormalViews.setViewVisibility(R.id.status_bar_close, View.VISIBLE)
        remoteNormalViews.setOnClickPendingIntent(R.id.status_bar_close, pcloseIntent)

        remoteBigViews.setViewVisibility(R.id.status_bar_expand_progressbar, View.GONE)
        remoteBigViews.setViewVisibility(R.id.status_bar_expand_close, View.VISIBLE)
        remoteBigViews.setOnClickPendingIntent(R.id.status_bar_expand_close, pcloseIntent)
    }

    private fun setupBuferingNotificationUI(
            remoteNormalViews: RemoteViews,
            remoteBigViews: RemoteViews,
            notificationBuilder: NotificationCompat.Builder
    ) {
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default)
        notificationBuilder.setStyle(
            NotificationCompat
                .BigTextStyle()
                .bigText(getString(R.string.notify_loading))
        )
        // Mirror of the playing case: spinner visible, close button hidden, and no click handler
        // or action attached.
        remoteNormalViews.setViewVisibility(R.id.status_bar_progressbar, View.VISIBLE)
        remoteNormalViews.setViewVisibility(R.id.status_bar_close, View.GONE)

        remoteBigViews.setViewVisibility(R.id.status_bar_expand_progressbar, View.VISIBLE)
        remoteBigViews.setViewVisibility(R.id.status_bar_expand_close, View.GONE)
    }

    private fun getPendingIntentClose(): PendingIntent {
        // Targets this service itself with the stop action, so a tap runs
        // handleStopForegroundAction.
        val stopIntent = Intent(this, NotificationService::class.java)
        stopIntent.action = NOTIFICATION_STOP_ACTION

        // FLAG_ONE_SHOT lets the intent fire only once; IMMUTABLE is added where Android 12
        // demands a mutability flag.
        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_ONE_SHOT
        }

        return PendingIntent.getService(
            this,
            REQUEST_CODE,
            stopIntent,
            pendingFlags
        )
    }

    private fun notificationBuilder(
            remoteNormalViews: RemoteViews,
            remoteBigViews: RemoteViews,
            notificationBuilder: NotificationCompat.Builder
    ): Notification {
        // Priority only matters on Android 7.1 and earlier; from 8.0 on, the channel importance
        // governs.
        notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
        // From 8.0 on, the expanded view reuses the collapsed layout; older versions get the
        // dedicated expanded layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setCustomBigContentView(remoteNormalViews)
        } else {
            notificationBuilder.setCustomBigContentView(remoteBigViews)
        }

        // Collapsed custom view, set on every version.
        notificationBuilder.setContent(remoteNormalViews)

        return notificationBuilder.build()
    }

    /**
     * Player callbacks reuse the intent handlers, so the notification follows the player even when
     * no intent is sent.
     */
    override fun stateChanged(playerState: PlayerState) {
        when (playerState) {
            // Any state other than playing or buffering stops the player and detaches this
            // listener; stopped also removes the notification and stops the service, so the next
            // start creates a service that listens again.
            PlayerState.playing -> handleStartForegroundAction()
            PlayerState.stopped -> handleStopForegroundAction()
            PlayerState.buffering -> handleBufferAction()
            else -> stopRadio()
        }
    }
}
