/*
 * Shows the onboarding login page in a web view whose view tree can be kept in WebViewModel under
 * a fixed key and reused when the view is created again. onCreateView binds either the cached view
 * or a fresh inflation, then sets up the web view and the skip link. onViewCreated loads the URL
 * from WebViewModel only into an empty web view, onStart and onStop show and hide it, and
 * onDestroyView either caches the tree or destroys the web view. The binding field is set only
 * between onCreateView and onDestroyView, and every binding!! access relies on that window.
 */
package com.obnomex.app.main.onboarding.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity.END
import android.view.Gravity.START
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.transition.Slide
import com.obnomex.app.binding.OnBoardingWebBinding
import com.obnomex.app.main.onboarding.viewmodel.OnBoardingViewModel
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.webview.UrlOverrideClient
import com.obnomex.p4p.core.App
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import net.netzindianer.lr.R

@AndroidEntryPoint
class OnBoardingLoginFragment : HiltOnBoardingLoginFragment(), View.OnClickListener {

    @Inject
    lateinit var trackingManager: AnalyticsTracker2

    @Inject
    lateinit var loginWebViewClient: UrlOverrideClient

    private var binding: OnBoardingWebBinding? = null
    private val onBoardingViewModel by activityViewModels<OnBoardingViewModel>()
    private val webViewModel by viewModels<WebViewModel>()
    /**
     * The same key is used to read the cache in onCreateView and to write it in onDestroyView, so
     * the two must stay equal.
     */
    private val cacheKey = "onBoardingLoginFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The logo is excluded from both slides, so it stays in place while the rest of the screen
        // moves in from the end and out to the start.
        enterTransition = Slide(END).apply {
            setInterpolator(FastOutSlowInInterpolator())
            excludeTarget(R.id.on_boarding_logo, true)
        }
        exitTransition = Slide(START).apply {
            setInterpolator(FastOutSlowInInterpolator())
            excludeTarget(R.id.on_boarding_logo, true)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View = OnBoardingWebBinding.bind(webViewModel.getCachedView(cacheKey)
            ?: inflater.inflate(R.layout.fragment_on_boarding_login,
                                container,
                                false)).apply {
        binding = this
        webView.apply {
            setBackgroundColor(Color.TRANSPARENT)
            webViewClient = loginWebViewClient
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            settings.apply {
                @SuppressLint("SetJavaScriptEnabled")
                javaScriptEnabled = true

                domStorageEnabled = true
                // Appends a fixed marker to the platform's default user agent rather than
                // replacing it.
                userAgentString = "${WebSettings.getDefaultUserAgent(App.get())} webview-obnomex"
                databaseEnabled = true
                allowFileAccess = true
            }

            reloadOnLogin = false
        }
        skipButton.apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener(this@OnBoardingLoginFragment)
        }

    }.root

    override fun onDestroyView() {
        super.onDestroyView()

        // keep the web view so it can be reused when the view is created again
        if (!requireActivity().isChangingConfigurations) webViewModel.cacheView(cacheKey, binding!!.root)

        // The web view is stopped, paused and destroyed only when the whole activity is finishing.
        if (requireActivity().isFinishing) {
            binding!!.webView.apply {
                stopLoading()
                onPause()
                destroy()
            }
        }

        // From here until the next onCreateView, every binding!! access, including requireBinding,
        // throws.
        binding = null
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        trackingManager.trackLogin()

        webViewModel.resolvedUrl.observe(viewLifecycleOwner, { webUrl ->
            requireBinding.webView.apply {
                // A cached web view that already shows a page has a non-null url, so a new value
                // from resolvedUrl does not reload it; only an empty web view loads the URL.
                if (url == null) loadUrl(webUrl)
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // Hidden again in onStop, so the web view is visible only while the fragment is started.
        binding!!.webView.visibility = View.VISIBLE

        onBoardingViewModel.setHasActiveAbo(isSmartphoneUi)
    }

    override fun onStop() {
        super.onStop()

        binding!!.webView.visibility = View.INVISIBLE
    }

    override fun onClick(v: View) {
        with(binding!!) {
            when (v) {
                // Only the skip button is handled; clicks from any other view do nothing.
                skipButton -> onBoardingViewModel.navigateAfterAboCheck()
            }
        }
    }

    private val requireBinding: OnBoardingWebBinding
        get() = binding!!

    companion object {

        const val DEFAULT_VALUE = 0
    }
}
