/*
 * Hosts a brochure WebView shown for the region from a view model shared with the grandparent
 * fragment. Each region emission configures the launcher with the activity and the current
 * WebView, then shows it. The view is inflated with a transparent WebView background, and the
 * WebView is stopped, paused and destroyed when the view is torn down.
 */
package com.obnomex.app.epaper.home.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import app.document.launcher.ProductLauncher
import com.obnomex.app.binding.FragmentEpaperHomeSollazoBinding
import com.obnomex.app.epaper.home.EpaperHomeViewModel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class SollazoFragment : SollazoFragmentBase() {
    /**
     * The owner is two fragment levels up, so this fragment must be nested at least twice.
     * Otherwise requireParentFragment throws.
     */
    private val viewModel: EpaperHomeViewModel by viewModels(ownerProducer = {
        requireParentFragment()
        .requireParentFragment()
    })

    /**
     * Set in onCreateView. setupSollazo and onDestroyView dereference it with !!, so both rely on
     * onCreateView having run first.
     */
    private var binding: FragmentEpaperHomeSollazoBinding? = null

    private fun setupSollazo(region: String) {
        ProductLauncher.forPublication().forBrochure().apply {
            setActivity(requireActivity())
            setWebView(binding!!.webView)
            setRegion(region)
            // The query string passed here is always empty.
            setQueryString(StringBuilder()
                .toString())
            show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        binding = FragmentEpaperHomeSollazoBinding.inflate(inflater, container, false)
        binding!!.webView.setBackgroundColor(Color.TRANSPARENT)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding!!.webView.apply {
            stopLoading()
            onPause()
            destroy()
        }
    }

    /**
     * Observing with viewLifecycleOwner stops region emissions once this view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupSollazo runs again on every region emission, relaunching on the same WebView.
        viewModel.regionTitle.observe(viewLifecycleOwner,
                Observer(this::setupSollazo))
    }
}
