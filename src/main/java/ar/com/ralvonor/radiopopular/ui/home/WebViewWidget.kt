/*
 * A LinearLayout that inflates a web view layout and drives it from a WebViewWidgetViewModel.
 * setupWebView has to be called first, because it stores the view model that the client builder
 * and the scroll callbacks read. It configures the web view, appends the current day or night mode
 * to the view model's url and loads the result. The clients built here send external links to an
 * ACTION_VIEW intent and toggle the view model's back flag. The scroll callbacks show or hide the
 * radio panel through showRadioPanel.
 */
package ar.com.ralvonor.radiopopular.ui.home

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.WebSettings
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import ar.com.ralvonor.radiopopular.databinding.FragmentWebviewBinding
import ar.com.ralvonor.radiopopular.ui.home.webview.CustomBackKeyListener
import ar.com.ralvonor.radiopopular.ui.home.webview.CustomWebChromeClient
import ar.com.ralvonor.radiopopular.ui.home.webview.CustomWebViewClient

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks
import com.github.ksoichiro.android.observablescrollview.ScrollState
import com.google.firebase.crashlytics.FirebaseCrashlytics

class WebViewWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(
    context, attrs, defStyle, defStyleRes
), ObservableScrollViewCallbacks {

    val binding: FragmentWebviewBinding
    /**
     * Set true on every touch-down and cleared by any scroll change, so it stays true only when
     * the finger was released without the content scrolling.
     */
    private var scrollUpOnTop = false

    /**
     * Assigned only in setupWebView, before the callbacks that read it are registered.
     */
    private lateinit var viewModel: WebViewWidgetViewModel

    init {
        val inflater = LayoutInflater.from(context)
        // Attaches the inflated layout directly to this widget, so binding.root is already a
        // child.
        binding = FragmentWebviewBinding.inflate(inflater, this, true)
        // A transparent background lets whatever is behind the widget show where the page paints
        // nothing.
        binding.webviewWidget.setBackgroundColor(
            ContextCompat.getColor(
                binding.webviewWidget.context,
                android.R.color.transparent
            )
        )
    }

    fun setupWebView(viewModel: WebViewWidgetViewModel) {
        this.viewModel = viewModel
        // With a null url nothing is configured or loaded, and the panel and back flags keep their
        // values.
        viewModel.url.value?.let {
            setupWebview()
            viewModel.showRadioPanel.postValue(true)
            viewModel.showBack.value = false
            // The mode is joined with '&', so the stored url is expected to carry a query already;
            // for example, a url ending in ?id=1 becomes ?id=1&mode=dark in night mode.
            val url = "$it&mode=${darkMode()}"
            binding.webviewWidget.loadUrl(url)
        }
    }

    private fun setupWebview() {
        binding.webviewWidget.setOnKeyListener(CustomBackKeyListener())
        binding.webviewWidget.webChromeClient = buildCustomWebChromeClient()
        binding.webviewWidget.webViewClient = buildCustomWebViewClient()
        binding.webviewWidget.setScrollViewCallbacks(this)
        binding.webviewWidget.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            databaseEnabled = true
            // Every load goes to the network, and the user agent is replaced entirely by the plain
            // string given below.
            cacheMode = WebSettings.LOAD_NO_CACHE
            userAgentString = "Android"
        }
    }

    private fun buildCustomWebChromeClient(): CustomWebChromeClient {
        val customWebChromeClient = CustomWebChromeClient()
        // Loading indicator is not shown
        customWebChromeClient.showSpinner = { }
        return customWebChromeClient
    }

    private fun buildCustomWebViewClient(): CustomWebViewClient {
        // The client receives the url parameter and the mode string as they are at setup time.
        val customWebViewClient = CustomWebViewClient(viewModel.urlParam, darkMode())

        // If no activity can handle the intent (for example ActivityNotFoundException), the
        // exception is recorded in Crashlytics instead of crashing the app.
        customWebViewClient.openNativeActivity = { url ->
            val intentUrl = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                context?.startActivity(intentUrl)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        customWebViewClient.showWebviewBack = { show ->
            viewModel.showBack.value = show
        }
        // The back button walks the web view's own history, while the web view client decides
        // through showWebviewBack whether the button is visible.
        binding.webviewBack.setOnClickListener { binding.webviewWidget.goBack() }

        return customWebViewClient
    }

    /**
     * Only UI_MODE_NIGHT_YES gives "dark", while NIGHT_NO and NIGHT_UNDEFINED both give "light".
     */
    private fun darkMode(): String {
        val darkModeFlag: Int =
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (darkModeFlag == Configuration.UI_MODE_NIGHT_YES) {
            "dark"
        } else {
            "light"
        }
    }


    override fun onScrollChanged(scrollY: Int, firstScroll: Boolean, dragging: Boolean) {
        scrollUpOnTop = false
    }

    override fun onDownMotionEvent() {
        scrollUpOnTop = true
    }

    /**
     * An UP state hides the panel only if a scroll change happened since the last touch-down, and
     * DOWN shows it. STOP or a null state leaves the panel unchanged.
     */
    override fun onUpOrCancelMotionEvent(scrollState: ScrollState?) {
        if ((scrollState == ScrollState.UP) && !scrollUpOnTop) {
            viewModel.showRadioPanel.postValue(false)
        } else if (scrollState == ScrollState.DOWN) {
            viewModel.showRadioPanel.postValue(true)
        }
    }
}
