/*
 * Hosts the app's screens under a bottom navigation bar driven by a NavController, and ties
 * app-wide services to the activity's lifecycle. In onCreate it wires navigation,
 * push-notification clicks, analytics, a location permission request and two observers that cache
 * web URLs from RadioWidgetViewModel. canNavigateTo reads those cached URLs to open some tabs as
 * Custom Tabs pages instead of fragments. A player-state listener keeps the playback notification
 * in step, and onDestroy stops the player, cancels the notification and unbinds every Custom Tabs
 * connection. onResume jumps back to the home tab once the reload deadline kept in nextReload has
 * passed.
 */
package ar.com.ralvonor.radiopopular.views

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupWithNavController
import ar.com.ralvonor.radiopopular.R
import ar.com.ralvonor.radiopopular.databinding.ActivityMainBinding
import ar.com.ralvonor.radiopopular.notification.WidgetNotification
import ar.com.ralvonor.radiopopular.support.ApplicationUtils
import ar.com.ralvonor.radiopopular.support.NavigationInterceptor
import ar.com.ralvonor.radiopopular.ui.home.RadioWidgetViewModel
import ar.com.ralvonor.radiopopular.ui.toolbar.ToolbarFragment
import com.ralvonor.commons.utils.AnalyticsHelper
import com.ralvonor.playermanager.main.support.PlayerManager
import com.ralvonor.playermanager.main.support.PlayerState
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * La aplicación principal que tiene todas las pantallas, llama una por una
 *
 * [playerManager] Administracion de reproduccion
 * [widgetNotification] Administracion de notificacion y widget
 *
 * Usar [NavController] como fuente de toda la navegacion
 */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity(), NavigationInterceptor {
    private lateinit var navController: NavController
    private lateinit var binding: ActivityMainBinding
    /**
     * Deadline after which onResume returns to the home tab; null until the first resume.
     */
    private var nextReload: Date? = null
    /**
     * Latest values from the view model's LiveData; while null, the matching tab navigates to its
     * fragment as usual.
     */
    private var mensajeroUrl: String? = null
    private var drawsUrl: String? = null
    /**
     * Every connection bound by openInternalWeb is kept here so onDestroy can unbind it.
     */
    private val customTabsConnections = mutableListOf<CustomTabsServiceConnection>()

    /**
     * Hilt fills these fields during super.onCreate, so they must not be read before that call.
     */
    @Inject lateinit var playerManager: PlayerManager
    private lateinit var radioWidgetViewModel: RadioWidgetViewModel

    @Inject lateinit var widgetNotification: WidgetNotification

    private val REQUEST_PERMISSION_GEO = 101
    /**
     * Passed to setLocalDispatchPeriod, which takes seconds: 30 * 60 = 1800 s, so hits are sent
     * every 30 minutes.
     */
    val ANALYTICS_PERIOD = 30 * 60

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and before the layout is inflated, so the views pick up this
        // theme.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.findNavController()
        val navView: BottomNavigationView = findViewById(R.id.bottom_nav)
        navView.setupWithNavController(navController)
        // Replaces the listener installed by setupWithNavController; returning false leaves the
        // tapped item unselected when canNavigateTo handled it by opening a web page.
        navView.setOnItemSelectedListener { item ->
            if (canNavigateTo(item.itemId)) {
                NavigationUI.onNavDestinationSelected(item, navController)
                return@setOnItemSelectedListener true
            } else {
                return@setOnItemSelectedListener false
            }
        }
        // Must be assigned before the two URL observers below subscribe to it.
        radioWidgetViewModel = ViewModelProvider(this).get(RadioWidgetViewModel::class.java)
        try {
            // With no action bar, the !! throws NullPointerException, which is caught and ignored.
            supportActionBar!!.hide()
        } catch (e: NullPointerException) {
        }
        initOneSignal()
        initTrackers()
        requestGPSPermissions()
        initMensajeroUrlObserver()
        initDrawsUrlObserver()
        // The notification follows the player: shown while it buffers or plays, gone once it stops.
        playerManager.addPlayerStateListener { state ->
            when (state) {
                PlayerState.buffering -> widgetNotification.showNotificationInBuffering()
                PlayerState.playing -> widgetNotification.showNotificationInPlaying()
                PlayerState.stopped -> widgetNotification.cancelNotification()
                else -> {}
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends playback and removes its notification together with the activity.
        playerManager.stop()
        widgetNotification.cancelNotification()
        customTabsConnections.forEach { unbindService(it) }
    }

    /**
     * Se sobreescribe para que no cierre la activity al presionar atrás
     */
    override fun onBackPressed() {
        // Sends the whole task to the background instead of finishing the activity, so it is not
        // destroyed by the back key.
        moveTaskToBack(true)
    }

    private fun initOneSignal() {
        OneSignal.initWithContext(this, getString(R.string.ONESIGNAL_APP_ID))
        // The permission prompt runs in a coroutine on the IO dispatcher, so onCreate does not
        // wait for the user's answer.
        CoroutineScope(Dispatchers.IO).launch {
            OneSignal.getNotifications().requestPermission(false)
        }
        OneSignal.getNotifications().addClickListener(object : INotificationClickListener {
            override fun onClick(event: INotificationClickEvent) {
                // A launch URL containing "open_external=1" goes to the external opener; any other
                // goes to the in-app one; with no URL the click does nothing.
                val url = event.notification.launchURL
                url?.let {
                    if (url.contains("open_external=1")) {
                        ApplicationUtils.openExternalUrl(this@MainActivity, url)
                    } else {
                        ApplicationUtils.openInternalUrl(this@MainActivity, url)
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        if (canReload()) {
            // Selecting the item goes through the listener set in onCreate, so the home fragment
            // is shown and the deadline is pushed 15 minutes ahead.
            binding.bottomNav.selectedItemId = R.id.homeFragment
            resetNextReload()
        }
    }

    /**
     * The first call only starts the deadline and returns false, so the first resume never
     * reloads.
     */
    private fun canReload(): Boolean {
        if (nextReload == null) {
            resetNextReload()
            return false
        } else {
            val diff: Long = nextReload!!.time - Calendar.getInstance().timeInMillis
            // toMinutes truncates toward zero, so a deadline 30 s past gives -30000 ms and 0
            // minutes (no reload), while 90 s past gives -1 minute (reload).
            val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)
            return minutes < 0
        }
    }

    private fun resetNextReload() {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MINUTE, FIFTEEN_MINUTES)
        nextReload = calendar.time
    }

    fun showProfile(show: Boolean) {
        // Each of these forwards to every ToolbarFragment among the top-level fragments; if none
        // is attached, the call does nothing.
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment is ToolbarFragment) {
                fragment.showProfile(show)
            }
        }
    }

    fun showPause(show: Boolean) {
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment is ToolbarFragment) {
                fragment.showPause(show)
            }
        }
    }

    fun profileAction(action: () -> Unit) {
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment is ToolbarFragment) {
                fragment.profileAction(action)
            }
        }
    }

    fun showBackAction(show: Boolean, action: () -> Unit) {
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment is ToolbarFragment) {
                fragment.showBackAction(show, action)
            }
        }
    }

    private fun initTrackers() {
        val googleAnalytics = GoogleAnalytics.getInstance(this)
        googleAnalytics.setLocalDispatchPeriod(ANALYTICS_PERIOD)
        val tracker = googleAnalytics.newTracker("UA-10675944-2")
        tracker.enableExceptionReporting(true)
        tracker.enableAdvertisingIdCollection(true)
        tracker.enableAutoActivityTracking(true)
        AnalyticsHelper.track(
            this,
            getString(R.string.EVENT_ACTION_START_APP),
            getString(R.string.EVENT_LABEL_START_APP)
        )
    }

    private fun requestGPSPermissions() {
        // Asks only when the permission is missing; if the system says a rationale should be
        // shown, the dialog explains first and its OK button makes the same request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                showPermissionsAlertDialog()
            } else {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSION_GEO)
            }
        }
    }

    private fun showPermissionsAlertDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.location_permission_message)
            .setTitle(R.string.app_name)
            .setPositiveButton(R.string.location_permission_message_ok) { _, _ ->
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSION_GEO)
            }
            .setNegativeButton(R.string.location_permission_message_cancel, null)
            .show()
    }

    fun openInternalWeb(url: String) {
        try {
            // One-slot arrays let the anonymous connection write the client and session that the
            // outer code reads.
            val client = arrayOfNulls<CustomTabsClient>(1)
            val session = arrayOfNulls<CustomTabsSession>(1)
            val connection: CustomTabsServiceConnection = object : CustomTabsServiceConnection() {
                override fun onCustomTabsServiceConnected(
                    name: ComponentName,
                    _client: CustomTabsClient
                ) {
                    client[0] = _client
                    _client.warmup(0L)
                    // Once connected, the client is warmed up and a session is created without a
                    // callback.
                    session[0] = client[0]!!.newSession(null)
                }

                override fun onServiceDisconnected(componentName: ComponentName) {
                    // Only the client slot is cleared on disconnect; the session slot keeps its
                    // value.
                    client[0] = null
                }
            }
            CustomTabsClient.bindCustomTabsService(
                this,
                "com.android.chrome",
                connection
            )
            // Unbound in onDestroy.
            customTabsConnections.add(connection)
            // The builder takes whatever session[0] holds at this point, which may be null.
            val customTabsIntent = CustomTabsIntent.Builder(
                session[0]
            )
                .setShowTitle(true)
                .build()
            customTabsIntent.launchUrl(
                this@MainActivity,
                Uri.parse(url)
            )
        } catch (e: Exception) {
            // Any failure in the Custom Tabs path is logged and the URL is handed to a plain
            // ACTION_VIEW intent instead.
            FirebaseCrashlytics.getInstance().recordException(e)
            try {
                val i = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
                // Starts the viewer in a new task, clearing any task it would join.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(i)
            } catch (ex: Exception) {
                // A failure of the fallback is only logged, so the method never throws.
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        }
    }

    private fun initMensajeroUrlObserver(){
        radioWidgetViewModel.mensajeroUrl.observe(this){
            mensajeroUrl = it
        }
    }

    private fun initDrawsUrlObserver(){
        radioWidgetViewModel.drawsUrl.observe(this){
            drawsUrl = it
        }
    }

    /**
     * For the two web-backed tabs, a known URL is opened in a Custom Tab and false is returned so
     * the fragment is not shown; with no URL yet, true lets normal navigation go on. Every other
     * destination returns true.
     */
    override fun canNavigateTo(destination: Int): Boolean {
        return when(destination){
            R.id.mensajeroFragment -> {
                mensajeroUrl?.let {
                    openInternalWeb(it)
                }
                mensajeroUrl == null
            }
            R.id.participaFragment -> {
                drawsUrl?.let {
                    openInternalWeb(it)
                }
                drawsUrl == null
            }
            else -> true
        }
    }

    companion object {
        /**
         * Minutes added to the current time by resetNextReload.
         */
        val FIFTEEN_MINUTES = 15
    }
}
