/*
 * Inflates the home fragment layout through inflateRoot and looks up four views once, at
 * construction: the content layout, the web view widget and the radio panel. The fourth is the
 * included loading view, which it wraps in a LoadingBinding so callers reach that view as
 * loading.root.
 */
package ar.com.ralvonor.radiopopular.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ar.com.ralvonor.radiopopular.R
import ar.com.ralvonor.radiopopular.ui.home.RadioWidget
import ar.com.ralvonor.radiopopular.ui.home.WebViewWidget

class FragmentHomeBinding private constructor(val root: View) {
    val homeContentLayout: View = root.findViewById(R.id.home_content_layout)
    val webview: WebViewWidget = root.findViewById(R.id.webview)
    val radioPanel: RadioWidget = root.findViewById(R.id.radio_panel)
    val loading = LoadingBinding(root.findViewById(R.id.loading))

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentHomeBinding(inflateRoot(inflater, R.layout.fragment_home, parent, attachToParent))
    }
}
