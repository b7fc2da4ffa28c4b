/*
 * Shows the spinner only during the first load while progress is below 99. Once progress reaches
 * 99, every later update hides it.
 */
package ar.com.ralvonor.radiopopular.ui.home.webview

import android.webkit.WebChromeClient
import android.webkit.WebView

class CustomWebChromeClient : WebChromeClient() {

    private val MINIMUM_LOADING_PERCENTAGE = 99

    /**
     * Must be set before the first progress update.
     */
    lateinit var showSpinner: (Boolean) -> Unit

    private var firstTime = true

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        if (newProgress < MINIMUM_LOADING_PERCENTAGE && firstTime) {
            showSpinner(newProgress < MINIMUM_LOADING_PERCENTAGE)
        } else {
            firstTime = false
            showSpinner(false)
        }
    }

}
