/*
 * Decides where each link a WebView tries to follow goes. Both shouldOverrideUrlLoading overloads
 * call processUrl. URLs matching a social or external marker go to the openNativeActivity
 * callback. URLs lacking urlParam go to ApplicationUtils.openExternalUrl, then
 * openInternalBrowser; if neither accepts them, they reload with urlParam and a mode flag. URLs
 * already containing urlParam load normally. Each page start reports through showWebviewBack
 * whether the WebView can go back.
 */
package ar.com.ralvonor.radiopopular.ui.home.webview

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ar.com.ralvonor.radiopopular.support.ApplicationUtils

class CustomWebViewClient(private val urlParam: String, private val darkMode: String) : WebViewClient() {

    companion object {
        const val FACEBOOK = "https://www.facebook.com"
        const val TWITTER = "https://twitter.com"
        const val WHATSAPP = "whatsapp://"
        const val OPEN_EXTERNAL = "open_external=1"
        val OPEN_NATIVE_APP = arrayOf(FACEBOOK, TWITTER, WHATSAPP, OPEN_EXTERNAL)
    }

    var openNativeActivity: ((String) -> Unit)? = null

    var showWebviewBack: ((Boolean) -> Unit)? = null

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        showWebviewBack?.invoke(view?.canGoBack() ?: false)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return processUrl(request?.url.toString(), view)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        url?.let {
            return processUrl(url, view)
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    private fun processUrl(url: String, view: WebView?) = when {
        isSocialNetworkURL(url) -> {
            openNativeActivity(url)
            true
        }
        else -> isCustomEvent(url, view)
    }

    private fun isCustomEvent(
        url: String,
        view: WebView?
    ): Boolean {
        if (!url.contains(urlParam)) {
            //No trae queryparams
            //Link externo, sino webview
            if (!ApplicationUtils.openExternalUrl(view?.context, url) && !ApplicationUtils.openInternalBrowser(view?.context, url)) {
                //Enviar params
                val newUrl = url + (if (url.contains("?")) "&" else "?") + urlParam + "&mode=$darkMode"
                view?.loadUrl(newUrl)
            }
            return true
        }
        // Returning false lets the WebView itself load URLs that already carry urlParam.
        return false
    }

    /**
     * This is a substring match, so a marker anywhere in the URL counts, including open_external=1
     * inside a query.
     */
    private fun isSocialNetworkURL(url: String) =
        OPEN_NATIVE_APP.map { url.contains(it) }.contains(true)

    private fun openNativeActivity(url: String) {
        openNativeActivity?.invoke(url)
    }

}
