/*
 * Inflates the radio list layout and exposes its RecyclerView. It also keeps a lifecycle owner
 * that nothing in this binding reads.
 */
package ar.com.ralvonor.radiopopular.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import ar.com.ralvonor.radiopopular.R

class FragmentRadioBinding private constructor(val root: View) {
    /**
     * Looked up once when the binding is built, so the inflated layout must contain
     * radio_items_recycler.
     */
    val radioItemsRecycler: RecyclerView = root.findViewById(R.id.radio_items_recycler)

    /** fragment_radio binds no expression, so the owner is only kept. */
    var lifecycleOwner: LifecycleOwner? = null

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentRadioBinding(inflateRoot(inflater, R.layout.fragment_radio, parent, attachToParent))
    }
}
