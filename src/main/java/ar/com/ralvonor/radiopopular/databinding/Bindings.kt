package ar.com.ralvonor.radiopopular.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * The layout bindings are written by hand, as no data-binding compiler runs in this build: each
 * inflates its layout and holds the views that the code uses. This inflates a binding's root and
 * attaches it to the parent when asked, as a generated binding does.
 */
internal fun inflateRoot(inflater: LayoutInflater, layout: Int, parent: ViewGroup?, attachToParent: Boolean): View {
    val root = inflater.inflate(layout, parent, false)
    if (attachToParent) {
        parent?.addView(root)
    }
    return root
}
