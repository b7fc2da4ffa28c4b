/*
 * Inflates the toolbar layout, holds its back, pause and profile buttons, and ties each button's
 * visibility to the matching LiveData flag of a ToolbarViewModel. Setting either the view model or
 * the lifecycle owner calls bindVisibility. The ties are made only once both are set, and they
 * follow that owner's lifecycle.
 */
package ar.com.ralvonor.radiopopular.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import ar.com.ralvonor.radiopopular.R
import ar.com.ralvonor.radiopopular.ui.toolbar.ToolbarViewModel

/**
 * With both a view model and a lifecycle owner set, its visibility flags show or hide the back,
 * pause and profile buttons.
 */
class FragmentToolbarBinding private constructor(val root: View) {
    val back: ImageButton = root.findViewById(R.id.back)
    val pause: ImageButton = root.findViewById(R.id.pause)
    val profile: ImageButton = root.findViewById(R.id.profile)

    var viewModel: ToolbarViewModel? = null
        set(value) {
            field = value
            bindVisibility()
        }

    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            bindVisibility()
        }

    /**
     * Returns without observing until both properties are non-null. Each later call registers one
     * more observer for each of the three flags.
     */
    private fun bindVisibility() {
        val model = viewModel ?: return
        val owner = lifecycleOwner ?: return
        bindVisibility(model.backVisible, back, owner)
        bindVisibility(model.pauseVisible, pause, owner)
        bindVisibility(model.profileVisible, profile, owner)
    }

    private fun bindVisibility(visible: LiveData<Boolean>, view: View, owner: LifecycleOwner) {
        // Only true shows the button; false or null hides it with GONE, so it takes no space in
        // the toolbar.
        visible.observe(owner) { view.visibility = if (it == true) View.VISIBLE else View.GONE }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentToolbarBinding(inflateRoot(inflater, R.layout.fragment_toolbar, parent, attachToParent))
    }
}
