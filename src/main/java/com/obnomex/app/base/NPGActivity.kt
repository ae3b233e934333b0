/*
 * A shared base activity for the app's screens. It clears focus from a text input when the user
 * touches outside it, and passes each attached fragment to a listener registry that is emptied in
 * onDestroy. It ties media browser binding, audio connection and tracking to the lifecycle
 * callbacks, and runs the storage monitor hooks on an IO coroutine. Subclasses supply
 * navHostFragment, get a controller from findNavController, and pass ConsumableEvent values to
 * handleNavigationEvent, which starts activities, navigates, follows deep links or notifies the
 * current fragment of a reselect.
 */
package com.obnomex.app.base

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.annotation.IdRes
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.ActivityNavigator
import androidx.navigation.NavController
import androidx.navigation.NavDeepLinkRequest
import androidx.navigation.NavHostController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.textfield.TextInputEditText
import com.obnomex.app.engine.audio.device.bindMediaBrowser
import com.obnomex.app.engine.audio.device.connectAudio
import com.obnomex.app.engine.audio.device.disconnectAudio
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.FragmentListenerRegistry
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.util.ui.FragmentListener
import com.obnomex.app.util.ui.ReselectListener
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.netzindianer.lr.R

open class NPGActivity : Hilt_NPGActivity(), FragmentListenerRegistry.RegistryOwner, FragmentListener {

    @Inject
    lateinit var trackingManager: AnalyticsTracker2

    private val navigationDelegate = FragmentListenerRegistry()

    companion object {

        // Returns extras that start the target in a fresh task and clear the existing one, so back
        // cannot return to this activity. The transition is suppressed, and activity options are
        // applied only when animOptions is non-null.
        fun buildNavOptions(animOptions: ActivityOptionsCompat?): ActivityNavigator.Extras {
            val navOptionsBuilder = ActivityNavigator.Extras.Builder()
            if (animOptions != null) {
                navOptionsBuilder.setActivityOptions(animOptions)
            }
            navOptionsBuilder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            navOptionsBuilder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            navOptionsBuilder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            navOptionsBuilder.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            return navOptionsBuilder.build()
        }
    }

    /**
     * Exposes the same instance that onAttachFragment notifies and onDestroy clears, so listeners
     * added through the owner interface follow this activity's lifecycle.
     */
    override val registry: FragmentListenerRegistry get() = navigationDelegate

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Clear focus from a text input when touching outside of it
        val v: View? = currentFocus
        // Only TextInputEditText loses focus this way; other focused views are left alone.
        if (v is TextInputEditText) {
            val outRect = Rect()
            v.getGlobalVisibleRect(outRect)
            if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                v.clearFocus()
            }
        }
        // The event is always passed on, so clearing focus never swallows the touch that caused
        // it.
        return super.dispatchTouchEvent(ev)
    }

    override fun onFragmentSelected(fragment: Fragment) {
        // Reaches only the direct children of the nav host; with the default null host, nothing is
        // notified.
        navHostFragment?.childFragmentManager?.fragments?.forEach { childFragment ->
            if (childFragment is FragmentListener) {
                childFragment.onFragmentSelected(fragment)
            }
        }
    }

    /**
     * Subclasses override this to expose their host; onFragmentSelected depends on it.
     */
    open val navHostFragment: NavHostFragment? get() = null

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        navigationDelegate.notifyFragment(fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binding happens once per creation with the saved state, while connect and disconnect
        // below follow start and stop.
        bindMediaBrowser(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        navigationDelegate.clearListeners()
    }

    override fun onStart() {
        super.onStart()
        // trackingManager is injected before onStart and is started again on every start.
        trackingManager.startTracking(this)
        connectAudio()
    }

    override fun onStartStorageMonitor() {
        // The super call runs on the IO dispatcher and this method returns before it finishes;
        // lifecycleScope cancels it if the activity is destroyed first.
        lifecycleScope.launch(Dispatchers.IO) {
            super.onStartStorageMonitor()
        }
    }

    override fun onStop() {
        super.onStop()
        disconnectAudio()
    }

    override fun onStopStorageMonitor() {
        lifecycleScope.launch(Dispatchers.IO) {
            super.onStopStorageMonitor()
        }
    }

    /**
     * Throws if the host's controller is not a NavHostController.
     */
    protected fun findNavController(@IdRes navHostFragmentId: Int): NavController =
        // navigation 2.7's host no longer hands the activity's back dispatcher to its controller
        (findNavHostFragment(navHostFragmentId).navController as NavHostController)
            .apply { setOnBackPressedDispatcher(onBackPressedDispatcher) }

    /**
     * Throws if no fragment has this id or it is not a NavHostFragment.
     */
    protected fun findNavHostFragment(@IdRes navHostFragmentId: Int): NavHostFragment =
        supportFragmentManager.findFragmentById(navHostFragmentId) as NavHostFragment

    protected fun handleNavigationEvent(
        event: ConsumableEvent,
        navController: NavController,
        fragment: NavHostFragment? = null
    ) {
        when (event) {
            is ConsumableEvent.IntentEvent -> {
                // Launch failures are swallowed, so a missing handler leaves the screen unchanged.
                event.consumeIntent()?.let {
                    try {
                        startActivity(it)
                    } catch (t: Throwable) {
                        // Most likely ActivityNotFoundException
                    }
                }
            }

            is ConsumableEvent.ConsumableValue<*> -> {
                // An Int is read as an action id or a destination id, a Uri as a deep link, and
                // anything else goes to onUnhandledEvent.
                when (val navEventData = event.consumeValue()) {
                    is Int -> {
                        // resolve the action's destination from the current back stack entry
                        val backQueue = navController.currentBackStack.value
                        // With an empty back stack, the action is looked up on the graph itself.
                        val destination =
                            if (backQueue.isEmpty()) {
                                navController.graph
                            } else {
                                backQueue.last().destination
                            }
                        // If action A leads to destination D, the target is D; if no action has
                        // this id, the Int is taken as a destination id itself. A target equal to
                        // the current destination triggers a reselect instead of stacking the same
                        // screen again.
                        val targetDestinationId =
                            destination.getAction(navEventData)?.destinationId ?: navEventData
                        if (navController.currentDestination?.id != targetDestinationId) {
                            try {
                                if (
                                    navEventData == R.id.action_global_epaper_activity ||
                                    navEventData == R.id.action_global_online_activity
                                ) {
                                    // Turns off this activity's transition animation for these two
                                    // global actions only.
                                    overridePendingTransition(0, 0)
                                }

                                // Navigates with the original id, not targetDestinationId, so an
                                // action's own options still apply.
                                navController.navigate(
                                    navEventData,
                                    event.bundle,
                                    event.navigation,
                                    event.navOptions
                                )
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            }
                        } else {
                            // already at the target destination
                            val reselectListener = fragment?.childFragmentManager
                                ?.primaryNavigationFragment
                                ?.let { it as? ReselectListener }
                            // The listener receives event.bundle, which may be null.
                            reselectListener?.onReselected(event.bundle)
                        }
                    }

                    is Uri -> {
                        try {
                            // Only the URI is used for matching. With no match, the method returns
                            // and nothing happens.
                            val deepLinkRequest = NavDeepLinkRequest(navEventData, null, null)
                            val deepLinkMatch =
                                navController.graph.matchDeepLink(deepLinkRequest) ?: return

                            if (navController.currentDestination?.id != deepLinkMatch.destination.id) {
                                try {
                                    navController.navigate(navEventData)
                                } catch (t: Throwable) {
                                    t.printStackTrace()
                                }
                            } else if (fragment != null) {
                                // already at the target destination
                                val reselectListener =
                                    fragment.childFragmentManager
                                        .primaryNavigationFragment
                                        ?.let { it as? ReselectListener }

                                // Reuses the event's bundle when present, so that bundle is
                                // changed in place. The full URI string is stored under the
                                // fallback key, which lets the reselected screen read it.
                                val bundle =
                                    (event.bundle ?: Bundle()).apply {
                                        putString(
                                            WebViewModel.articleIdFallbackKey,
                                            navEventData.toString()
                                        )
                                    }
                                reselectListener?.onReselected(bundle)
                            }
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }

                    else -> {
                        // Subclasses see these values through onUnhandledEvent.
                        onUnhandledEvent(navEventData)
                    }
                }
            }
            else -> {
                // no-op
            }

        }
    }

    /**
     * Hook for values the navigation handler does not recognize; the default ignores them.
     */
    open fun onUnhandledEvent(data: Any?) {
        // no-op
    }

}
