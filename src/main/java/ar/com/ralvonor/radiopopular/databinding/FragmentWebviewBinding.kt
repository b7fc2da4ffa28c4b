/*
 * Inflates the web view layout and holds its scroll-observable web view and its back button. Both
 * are looked up once, when the binding is built.
 */
package ar.com.ralvonor.radiopopular.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import ar.com.ralvonor.radiopopular.R
import com.github.ksoichiro.android.observablescrollview.ObservableWebView

class FragmentWebviewBinding private constructor(val root: View) {
    val webviewWidget: ObservableWebView = root.findViewById(R.id.webview_widget)
    val webviewBack: ImageButton = root.findViewById(R.id.webview_back)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentWebviewBinding(inflateRoot(inflater, R.layout.fragment_webview, parent, attachToParent))
    }
}
