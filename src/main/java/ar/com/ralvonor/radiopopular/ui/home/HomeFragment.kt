/*
 * Shows the home screen, made of a radio panel, a web view and a loading overlay, each driven by
 * view models. HomeViewModel and RadioWidgetViewModel are scoped to the hosting activity, so their
 * state is shared across that activity, while WebViewWidgetViewModel belongs to this fragment.
 * Once the view exists, the loaded radio item supplies the web view's URL and parameter. The web
 * view model then switches the radio panel and the activity's pause control.
 */
package ar.com.ralvonor.radiopopular.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider

import ar.com.ralvonor.radiopopular.databinding.FragmentHomeBinding
import ar.com.ralvonor.radiopopular.views.MainActivity

import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(Fragment::class)
class HomeFragment : Hilt_HomeFragment() {

    /**
     * Valid only after onCreateView has run.
     */
    lateinit var binding: FragmentHomeBinding

    private val webViewViewModel: WebViewWidgetViewModel by viewModels()

    private lateinit var viewModel: HomeViewModel
    private lateinit var radioWidgetViewModel: RadioWidgetViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentHomeBinding.inflate(inflater, container, false)

        viewModel = ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
        radioWidgetViewModel =
            ViewModelProvider(requireActivity()).get(RadioWidgetViewModel::class.java)

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so binding and viewLifecycleOwner are ready here.
        loadHomeViewData()
        hideProfile()
    }

    private fun loadHomeViewData() {
        showPause(false)
        binding.radioPanel.loadRadioItem(radioWidgetViewModel)
        // INVISIBLE rather than GONE keeps the content's layout space while loading.
        radioWidgetViewModel.loadingItem.observe(viewLifecycleOwner, { loading ->
            if (loading) {
                binding.loading.root.visibility = View.VISIBLE
                binding.homeContentLayout.visibility = View.INVISIBLE
            } else {
                binding.loading.root.visibility = View.GONE
                binding.homeContentLayout.visibility = View.VISIBLE
            }
        })

        radioWidgetViewModel.radioItem.observe(viewLifecycleOwner, { radio ->
            webViewViewModel.url.value = radio.urlHome
            webViewViewModel.urlParam = radio.urlParam
            binding.webview.setupWebView(webViewViewModel)
            // Each new radio item registers a fresh observer, so the old one is removed first to
            // stop duplicates from piling up.
            webViewViewModel.showBack.removeObservers(viewLifecycleOwner)
            webViewViewModel.showBack.observe(viewLifecycleOwner, {
                binding.webview.binding.webviewBack.visibility = if (it) View.VISIBLE else View.GONE
            })
        })
        webViewViewModel.showRadioPanel.observe(viewLifecycleOwner, { showIt ->
            if (showIt) showRadioPanel() else hideRadioPanel()
        })

    }

    private fun hideRadioPanel() {
        binding.radioPanel.visibility = View.GONE
        // The pause control is shown exactly when the radio panel is hidden.
        showPause(true)
    }

    private fun showRadioPanel() {
        binding.radioPanel.visibility = View.VISIBLE
        showPause(false)
    }

    private fun hideProfile() {
        (activity as MainActivity).showProfile(false)
    }

    private fun showPause(show: Boolean) {
        (activity as MainActivity).showPause(show)
    }
}
