/*
 * Hosts a nested navigation graph and switches it between a recommendations page and a
 * not-logged-in page whenever the current subscription session changes. The view model supplies
 * the session as LiveData, and each emission drives the companion's setupWith. setupWith reuses a
 * destination already on the nested back stack instead of stacking a new copy. A screen view is
 * tracked each time the view is created. The binding is only valid between onCreateView and
 * onDestroyView.
 */
package com.obnomex.app.online.recommendations.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavController
import com.obnomex.app.binding.FragmentRecommendationsBinding
import com.obnomex.app.externalabo.ExternalAboSession
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.online.recommendations.RecommendationsViewModel
import javax.inject.Inject
import net.netzindianer.lr.R

class RecommendationsFragment: HiltRecommendationsFragment() {

    private var _binding: FragmentRecommendationsBinding? = null

    @Inject
    lateinit var trackingManager: AnalyticsTracker2

    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!

    /**
     * The owner is the fragment itself, so the view model below is scoped to this fragment rather
     * than to its activity.
     */
    private val owner: ViewModelStoreOwner by lazy(LazyThreadSafetyMode.NONE) { this }
    /**
     * The fallback factory and empty extras are used only if the owner lacks a default factory.
     * With this fragment as owner, its own defaults are used.
     */
    private val viewModel: RecommendationsViewModel by createViewModelLazy(
        viewModelClass = RecommendationsViewModel::class,
        storeProducer = { owner.viewModelStore },
        factoryProducer = { (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory ?: defaultViewModelProviderFactory },
        extrasProducer = { (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty },
    )

    /**
     * Lazy, so the nested controller is only looked up on first use from an observer callback,
     * after the view exists, and not when the fragment is constructed.
     */
    private val navHostControllerLazy = lazy {
        navControllerFor(this, R.id.recommendations_nav_host_fragment)
    }

    private val navHostController: NavController get() = navHostControllerLazy.value


    companion object {

        const val NO_ID = 0
        private fun navControllerFor(fragment: RecommendationsFragment, @IdRes id: Int): NavController {
            return fragment.getNavController(id)
        }

        /**
         * Example: a non-null session selects fragment_recommendations. If it is already on the
         * back stack, it is popped back to with inclusive false, so it stays and anything above it
         * is removed. Otherwise the global action navigates there. A null session does the same
         * with the not-logged-in destination.
         */
        private fun setupWith(fragment: RecommendationsFragment, abo: ExternalAboSession?) {
            val actionId = if(abo != null) R.id.action_global_fragment_recommendations else R.id.action_global_fragment_not_logged_in
            val destinationId = if(abo != null) R.id.fragment_recommendations else R.id.fragment_not_logged_in
            val navController = fragment.navHostController

            // getBackStackEntry throws if the destination is not on the back stack
            val destinationExists = runCatching {
                navController.getBackStackEntry(destinationId)
            }.isSuccess

            if(destinationExists)
                fragment.navHostController.popBackStack(destinationId, false)
            else
                navController.navigate(actionId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRecommendationsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val screenName = "online_recommendation_screen"
        trackingManager.trackEpaperScreenView(screenName)
        // Bound to the view lifecycle, so the observer is removed in onDestroyView. It receives
        // the latest session again when the view is recreated.
        viewModel.currentAbo.observe(viewLifecycleOwner, Observer { abo ->
            setupWith(this@RecommendationsFragment, abo)
        })

    }


}
