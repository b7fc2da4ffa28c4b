/*
 * Turns a back-key press on a WebView into going back a page while it has history. Otherwise the
 * event goes to default handling.
 */
package ar.com.ralvonor.radiopopular.ui.home.webview

import android.view.KeyEvent
import android.view.View
import android.webkit.WebView

class CustomBackKeyListener : View.OnKeyListener {

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        event?.let {
            if (event.action == KeyEvent.ACTION_DOWN) {
                // The listener must be attached to a WebView, or this cast throws.
                val wv = v as WebView
                if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
                    wv.goBack()
                    return true
                }
            }
        }
        return false
    }

}
