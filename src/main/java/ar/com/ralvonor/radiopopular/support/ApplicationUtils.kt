package ar.com.ralvonor.radiopopular.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

object ApplicationUtils {

    /**
     * Opens the URL in another app that takes it. False when no app does, or with no context.
     */
    fun openExternalUrl(context: Context?, url: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (context == null || intent.resolveActivity(context.packageManager) == null) {
            return false
        }
        context.startActivity(intent)
        return true
    }

    /**
     * Opens the URL in the internal browser, a Custom Tab. False when no browser offers one, or with
     * no context.
     */
    fun openInternalBrowser(context: Context?, url: String): Boolean {
        if (context == null || CustomTabsClient.getPackageName(context, null) == null) {
            return false
        }
        openInternalUrl(context, url)
        return true
    }

    /**
     * Opens a push's URL inside the app, in a Custom Tab.
     */
    fun openInternalUrl(context: Context, url: String) {
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, Uri.parse(url))
    }
}
