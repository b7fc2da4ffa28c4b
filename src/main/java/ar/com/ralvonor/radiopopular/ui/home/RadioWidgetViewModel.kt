/*
 * Loads the list of radio stations by fetching a property-list document with Volley, parses it,
 * and publishes the stations, the first station and three menu URLs as LiveData. The listener
 * class gets the response and hands the parsed document to updateRadioContent. When the request
 * fails, the parse fails or the list comes back empty, a delayed UpdateFailTask calls
 * loadRadioItem again. The class also registers itself with the injected PlayerManager for its
 * lifetime and turns the player's states into three values on playerState. playStopRadio starts
 * and stops stations through that player.
 */
package ar.com.ralvonor.radiopopular.ui.home

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ar.com.ralvonor.radiopopular.R
import ar.com.ralvonor.radiopopular.config.RADIO_PLIST_URL
import ar.com.ralvonor.radiopopular.model.RadioItem
import ar.com.ralvonor.radiopopular.model.RadioItemsRepository
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.ralvonor.commons.support.StringResponseListener
import com.ralvonor.commons.support.VolleyFragment
import com.ralvonor.commons.support.VolleySingleton
import com.ralvonor.commons.utils.XMLPropertyListNoValidateConfiguration
import com.ralvonor.playermanager.main.interfaces.PlayerStateListener
import com.ralvonor.playermanager.main.support.PlayerItem
import com.ralvonor.playermanager.main.support.PlayerManager
import com.ralvonor.playermanager.main.support.PlayerState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.StringReader
import javax.inject.Inject
import org.apache.commons.configuration.ConfigurationException

@HiltViewModel
class RadioWidgetViewModel @Inject constructor(private val playerManager: PlayerManager,
                                               @ApplicationContext val application: Context)
    : ViewModel(), PlayerStateListener {

    private val TAG = "RadioViewModel"

    /**
     * Handler() binds to the looper of the thread that creates the view model, so retry tasks run
     * on that thread.
     */
    private val updatePanelHandler = Handler()
    /**
     * Retry delay in milliseconds, so 15000 is fifteen seconds between failed attempts.
     */
    private val RETRY_DELAY = 15000L

    private val _radioItem = MutableLiveData<RadioItem>()
    val radioItem: LiveData<RadioItem>
        get() = _radioItem

    private val _profileUrl = MutableLiveData<String>()
    val profileUrl: LiveData<String>
        get() = _profileUrl

    private val _mensajeroUrl = MutableLiveData<String>()
    val mensajeroUrl: LiveData<String>
        get() = _mensajeroUrl

    private val _drawsUrl = MutableLiveData<String>()
    val drawsUrl: LiveData<String>
        get() = _drawsUrl

    private val _radioItems = MutableLiveData<List<RadioItem>>()
    val radioItems: LiveData<List<RadioItem>>
        get() = _radioItems

    /**
     * True only while a load is running and no radio item has been loaded yet.
     */
    private val _loadingItem = MutableLiveData<Boolean>()
    val loadingItem: LiveData<Boolean>
        get() = _loadingItem

    /**
     * Holds the URL being played, or an empty string after a stop; the widget passes it to the
     * adapter along with playerState.
     */
    private val _currentUrl = MutableLiveData<String>()
    val currentUrl: LiveData<String>
        get() = _currentUrl

    private val _playerState = MutableLiveData<PlayerState>()
    val playerState: LiveData<PlayerState>
        get() = _playerState


    /**
     * Replaced on every loadRadioItem call, so each request gets a listener bound to that call's
     * context.
     */
    private lateinit var updateRadioListListener: UpdateRadioListListener
    private var updateFailTask: UpdateFailTask? = null

    /**
     * Registering here and seeding playerState with the current state means observers get a value
     * before the player reports any change.
     */
    init {
        playerManager.addPlayerStateListener(this)
        stateChanged(playerManager.state)
    }

    /**
     * Also drops a pending retry, so the handler does not call back into a cleared view model.
     */
    override fun onCleared() {
        playerManager.removePlayerStateListener(this)
        updateFailTask?.let { updatePanelHandler.removeCallbacks(it) }
    }

    fun loadRadioItem(context: Context) {
        // A reload after a successful load keeps loadingItem false, so content already shown is
        // not replaced by a loading state.
        if (_radioItem.value == null ) {
            _loadingItem.postValue(true)
        } else {
            _loadingItem.postValue(false)
        }

        // The retry task calls loadRadioItem again, so failures repeat every RETRY_DELAY with no
        // limit. A retry still pending is dropped, so one chain runs.
        updateFailTask?.let { updatePanelHandler.removeCallbacks(it) }
        updateFailTask = UpdateFailTask(this, context )
        updateRadioListListener = UpdateRadioListListener(this, context)

        // The request is tagged with TAG, and both outcomes reach updateRadioListListener.
        val updateRadioRequest = StringRequest(Request.Method.GET,
                RADIO_PLIST_URL,
                VolleyFragment.ResponseListenerInternal(updateRadioListListener),
                VolleyFragment.ResponseErrorListenerInternal(updateRadioListListener))
        updateRadioRequest.tag = TAG
        VolleySingleton.getInstance(context).addToRequestQueue(updateRadioRequest)
    }

    /**
     * Takes the station list built from the parsed document; a null or empty result schedules a
     * retry instead of publishing anything.
     */
    private fun updateRadioContent(radioPlistXML: XMLPropertyListNoValidateConfiguration, context: Context) {
        val newRadioItemsList: List<RadioItem>? = RadioItemsRepository.buildRadioContentFromPlist(radioPlistXML, context)
        if (newRadioItemsList != null && newRadioItemsList.isNotEmpty()) {
            _loadingItem.postValue(false)
            // The first station in document order becomes radioItem.
            _radioItem.postValue(newRadioItemsList[0])
            _radioItems.postValue(newRadioItemsList)
            updateMenusUrl(radioPlistXML)

            //Estado para actualizar botones reproducción en interfaz
            stateChanged(playerManager.state)
        } else {
            updateFailTask?.let {
                updatePanelHandler.postDelayed(it, RETRY_DELAY)
            }
        }
    }

    private class UpdateRadioListListener(private val radioViewModel: RadioWidgetViewModel, private val context: Context): StringResponseListener {
        override fun onSuccess(response: String?) {
            val radioPlistXML = XMLPropertyListNoValidateConfiguration()

            try {
                // A ConfigurationException from loading schedules a retry, the same as a network
                // failure; other exceptions are not caught here.
                radioPlistXML.load(StringReader(response))

                radioViewModel.updateRadioContent(radioPlistXML, context)

            } catch (e: ConfigurationException) {
                radioViewModel.updateFailTask?.let {
                    radioViewModel.updatePanelHandler.postDelayed(it, radioViewModel.RETRY_DELAY)
                }
            }
        }

        override fun onFailure(error: VolleyError) {
            radioViewModel.updateFailTask?.let {
                radioViewModel.updatePanelHandler.postDelayed(it, radioViewModel.RETRY_DELAY)
            }
        }
    }

    private class UpdateFailTask(private val radioViewModel: RadioWidgetViewModel, private val context: Context) : Runnable {
        override fun run() {
            radioViewModel.loadRadioItem(context)
        }

    }

    /**
     * get the WebViews URLs for Menu
     *
     * @param response
     */
    private fun updateMenusUrl(response: XMLPropertyListNoValidateConfiguration) {
        try {
            // Uses the root's child at index 1 as the node that holds the menu entries; a root
            // with no children leaves the URLs unchanged.
            val configurationRoot = if (response.root.hasChildren()) response.root.getChild(1) else null
            if (configurationRoot != null) {
                val mobileConf = configurationRoot.children

                // Reset all values
                _profileUrl.postValue(null)
                _mensajeroUrl.postValue(null)
                _drawsUrl.postValue(null)

                // Add new Values
                for (node in mobileConf) {
                    // Names are matched exactly; if a name repeats, the last node's value is
                    // posted last.
                    if (node.name == "profileUrl") {
                        _profileUrl.postValue(node.value as String?)
                    }
                    if (node.name == "mensajeroUrl") {
                        _mensajeroUrl.postValue(node.value as String?)
                    }
                    if (node.name == "drawsUrl") {
                        _drawsUrl.postValue(node.value as String?)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure while reading the menu node is only logged, and the URLs posted so far
            // stay as they are.
            Log.e(TAG, "updateProfileUrl: ", e)
        }
    }

    /**
     * Hace play o stop de la radio indicada
     *
     */
    fun playStopRadio(radio: RadioItem) {
        // For example, tapping the playing station stops it; tapping another one while playing
        // stops the current station and starts the new one; in any other state, such as buffering
        // or stopped, the tapped station starts.
        if (playerManager.state == PlayerState.playing) {
            if (playerManager.getCurrentSource() == radio.url) {
                // setValue must run on the main thread, so playStopRadio must be called from it.
                _currentUrl.value = ""
                playerManager.stop()
            } else {
                _currentUrl.value = ""
                playerManager.stop()
                playItem(radio)
            }
        } else {
            playItem(radio)
        }
    }

    /**
     * Construye el PlayerItem y le indica a playerManager que lo reproduzca
     * que deberia reproducirse
     */
    private fun playItem(radio: RadioItem) {
        val playerItem = PlayerItem(radio.title,
                radio.playEventTracking,
                application.getString(R.string.EVENT_LABEL_PLAY),
                radio.stopEventTracking,
                application.getString(R.string.EVENT_LABEL_STOP),
                radio.url)

        // playerState is set to buffering at once, so the row shows feedback before the player
        // reports its own state.
        _currentUrl.value = radio.url
        _playerState.value = PlayerState.buffering
        playerManager.play(playerItem)
    }

    /**
     * Método del PlayerStateListener, se llama para avisarle del cambio de estados
     */
    override fun stateChanged(state: PlayerState?) {
        // Reduces the player's states to stopped, buffering and playing; null and any other state
        // count as stopped.
        when (state) {
            PlayerState.stopped, PlayerState.paused -> _playerState.value = PlayerState.stopped
            PlayerState.playingAd, PlayerState.buffering -> _playerState.value = PlayerState.buffering
            PlayerState.playing -> _playerState.value = PlayerState.playing
            else -> _playerState.value = PlayerState.stopped
        }
    }

}
