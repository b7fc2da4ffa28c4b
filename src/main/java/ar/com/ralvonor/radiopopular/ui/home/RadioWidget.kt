package ar.com.ralvonor.radiopopular.ui.home

import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.LifecycleOwner
import ar.com.ralvonor.radiopopular.databinding.FragmentRadioBinding
import ar.com.ralvonor.radiopopular.model.RadioItem
import ar.com.ralvonor.radiopopular.ui.home.adapter.OnRadioSelectedListener
import ar.com.ralvonor.radiopopular.ui.home.adapter.RadiosAdapter

/**
 * Shows the radio list. Call loadRadioItem before anything else, because the view model is
 * lateinit and is only set there.
 */
class RadioWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    private val binding: FragmentRadioBinding = FragmentRadioBinding.inflate(LayoutInflater.from(context), this, true)

    private lateinit var viewModel: RadioWidgetViewModel

    fun loadRadioItem(viewModel: RadioWidgetViewModel) {

        this.viewModel = viewModel

        setupObservers()

        loadData()

    }

    private fun setupObservers() {

        val lifeCycleOwner : LifecycleOwner? = getLifeCycleOwner(this)
        // If no LifecycleOwner is found in the context chain, no observers are registered and the
        // list stays empty.
        lifeCycleOwner?.let { owner ->
            binding.lifecycleOwner = owner
            // The owner is the activity, so a widget of an earlier home view drops its observer.
            viewModel.radioItems.removeObservers(owner)

            // Rebuild the list whenever the radio items change
            viewModel.radioItems.observe(owner) { radioItems ->

                val clickListener : OnRadioSelectedListener = object : OnRadioSelectedListener {
                    override fun onProductSelected(radio: RadioItem) {
                        playStopRadio(radio)
                    }
                }

                // Update adapter
                val adapter = RadiosAdapter(radioItems, clickListener)
                binding.radioItemsRecycler.adapter = adapter

                // Player state updates go to the adapter built for this list, so the playing row
                // is marked in the adapter currently shown; the observer of an earlier list goes.
                viewModel.playerState.removeObservers(owner)
                viewModel.playerState.observe(owner) { playerState ->
                    adapter.updateCurrentPlayingRadio(playerState, viewModel.currentUrl.value)
                }
            }
        }

    }

    internal fun playStopRadio(radio: RadioItem) {
        viewModel.playStopRadio(radio)
    }

    private fun loadData() {
        context?.let {
            viewModel.loadRadioItem(it)
        }
    }

    /**
     * Unwraps ContextWrapper layers until one is a LifecycleOwner. Returns null if the chain ends
     * without one.
     */
    private fun getLifeCycleOwner(view: View): LifecycleOwner? {
        var context = view.context
        while (context is ContextWrapper) {
            if (context is LifecycleOwner) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

}
