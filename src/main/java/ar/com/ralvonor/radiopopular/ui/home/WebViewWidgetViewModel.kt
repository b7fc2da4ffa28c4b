/*
 * Holds the url to load, an extra url parameter and the panel and back flags, with back starting
 * false.
 */
package ar.com.ralvonor.radiopopular.ui.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class WebViewWidgetViewModel : ViewModel() {
    val url = MutableLiveData<String>()
    var urlParam = ""
    val showRadioPanel = MutableLiveData<Boolean>()
    val showBack = MutableLiveData<Boolean>()

    init {
        showBack.value = false
    }
}
