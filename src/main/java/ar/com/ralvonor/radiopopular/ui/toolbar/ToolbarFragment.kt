/*
 * Runs the app's toolbar: it binds ToolbarViewModel to the inflated layout, makes the pause button
 * stop the radio, and shows either a profile icon or a back button. Whether the profile icon shows
 * follows the profileUrl LiveData of the activity-scoped RadioWidgetViewModel. A non-null URL
 * makes a tap on the icon open that URL through MainActivity.openInternalWeb. Host code calls the
 * public methods to toggle pause, profile and back and to replace the click actions. onCreateView
 * must run first, because it sets binding and radioWidgetViewModel, which onActivityCreated and
 * the observer read.
 */
package ar.com.ralvonor.radiopopular.ui.toolbar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ar.com.ralvonor.radiopopular.R
import ar.com.ralvonor.radiopopular.databinding.FragmentToolbarBinding
import ar.com.ralvonor.radiopopular.ui.home.RadioWidgetViewModel
import ar.com.ralvonor.radiopopular.views.MainActivity
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

@AndroidEntryPoint(Fragment::class)
class ToolbarFragment : Hilt_ToolbarFragment() {

    private lateinit var binding: FragmentToolbarBinding
    private val viewModel: ToolbarViewModel by viewModels()

    private lateinit var changeProfileFilter: IntentFilter
    private lateinit var changeProfileReceiver: ChangeProfileReceiver

    private lateinit var radioWidgetViewModel: RadioWidgetViewModel
    /**
     * Last URL seen by the observer; drawViewProfile reads it, so a view rebuilt on the same
     * fragment instance gets back the previous profile state.
     */
    private var profileUrl: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentToolbarBinding.inflate(inflater, container, false)
        // Taken from the activity's ViewModelProvider rather than the fragment's, so this instance
        // is shared with other fragments of the same activity.
        radioWidgetViewModel = ViewModelProvider(requireActivity()).get(RadioWidgetViewModel::class.java)

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        binding.viewModel = viewModel
        binding.lifecycleOwner = viewLifecycleOwner

        binding.pause.setOnClickListener {
            viewModel.stopRadio()
        }

        initProfile()
        initProfileObserver()
    }

    private fun initProfileObserver() {
        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed and
        // added again with the next view.
        radioWidgetViewModel.profileUrl.observe(viewLifecycleOwner) { url ->
            this.profileUrl = url

            // A null URL only hides the icon; the click listener set by an earlier URL is left on
            // the view.
            if ( url == null )
                viewModel.showProfile(false)
            else {
                viewModel.showProfile(true)
                addOpenInternalBrowserAction(url)

                // The account drawable is set 500 ms later on the main looper, not at once.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    binding.profile.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_account))
                }, 500)
            }
        }
    }

    /**
     * Hides both profile and back whenever a matching broadcast arrives, whatever the intent
     * holds.
     */
    private inner class ChangeProfileReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            viewModel.showProfile(false)
            viewModel.showBack(false)
        }
    }

    override fun onDestroyView() {
        destroyReceivers()
        super.onDestroyView()
    }

    private fun destroyReceivers() {
        // Any exception while unregistering is logged and swallowed, so onDestroyView still
        // reaches super.onDestroyView.
        try {
            val localBroadcastManager = LocalBroadcastManager.getInstance(requireActivity())
            localBroadcastManager.unregisterReceiver(changeProfileReceiver)
            changeProfileReceiver.clearAbortBroadcast()
        } catch (e: Exception) {
            Log.e("TAG", "On destroy - Error:" + e.message)
        }
    }

    /**
     * Showing or hiding the profile always hides back as well.
     */
    fun showProfile(show: Boolean) {
        viewModel.showProfile(show)
        viewModel.showBack(false)
    }

    fun showPause(show: Boolean) {
        viewModel.showPause(show)
    }

    /**
     * Replaces the profile click listener, including one set by addOpenInternalBrowserAction; the
     * later assignment wins.
     */
    fun profileAction(action: () -> Unit) {
        MainScope().launch {
            binding.profile.setOnClickListener {
                action()
            }
        }
    }

    private fun addOpenInternalBrowserAction(url: String) {
        MainScope().launch {
            binding.profile.setOnClickListener {
                activity?.let {
                    (it as MainActivity).openInternalWeb(url)
                }
            }
        }
    }

    /**
     * Back and profile are toggled as opposites: show=true shows back and hides profile, and false
     * does the reverse.
     */
    fun showBackAction(show: Boolean, action: () -> Unit) {
        MainScope().launch {
            viewModel.showBack(show)
            viewModel.showProfile(!show)
            binding.back.setOnClickListener {
                action()
            }
        }
    }

    private fun initProfile() {
        drawViewProfile()
    }

    /**
     * Uses the cached profileUrl, not the LiveData, so on a fresh fragment it starts null and
     * hides both icons until the observer delivers a value.
     */
    private fun drawViewProfile() {
        if (profileUrl != null) {
            viewModel.showProfile(true)
            binding.profile.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_account))
        } else {
            viewModel.showProfile(false)
            viewModel.showBack(false)
        }
    }

}
