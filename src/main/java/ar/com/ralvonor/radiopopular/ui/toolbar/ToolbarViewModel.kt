/*
 * Holds three flags as LiveData, all starting false, that the toolbar binding observes: whether
 * the profile, back and pause buttons show. Callers set each flag, or stop the radio through the
 * injected PlayerManager.
 */
package ar.com.ralvonor.radiopopular.ui.toolbar

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralvonor.playermanager.main.support.PlayerManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * Which of the toolbar's profile, back and pause buttons show; all start hidden.
 */
@HiltViewModel
class ToolbarViewModel @Inject constructor(private val playerManager: PlayerManager) : ViewModel() {

    /**
     * The mutable holders stay private, so only the show methods change them. The public
     * properties expose them as read-only LiveData.
     */
    private val _profileVisible = MutableLiveData(false)
    val profileVisible: LiveData<Boolean>
        get() = _profileVisible

    private val _backVisible = MutableLiveData(false)
    val backVisible: LiveData<Boolean>
        get() = _backVisible

    private val _pauseVisible = MutableLiveData(false)
    val pauseVisible: LiveData<Boolean>
        get() = _pauseVisible

    /**
     * Sets the LiveData value directly, so it must be called on the main thread. The same holds
     * for the other two show methods.
     */
    fun showProfile(show: Boolean) {
        _profileVisible.value = show
    }

    fun showBack(show: Boolean) {
        _backVisible.value = show
    }

    fun showPause(show: Boolean) {
        _pauseVisible.value = show
    }

    fun stopRadio() {
        playerManager.stop()
    }
}
