package com.obnomex.app.base

import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.obnomex.app.epaper.EpaperActivity
import com.obnomex.app.main.base.MainActivity
import com.obnomex.app.managers.FragmentListenerRegistry.FragmentListener
import com.obnomex.app.managers.FragmentListenerRegistry.RegistryOwner
import com.obnomex.app.online.OnlineActivity
import com.obnomex.app.util.Section
import com.obnomex.p4p.core.P4PFragment

/**
 * Base for content screens. getNavController casts without a check, so the id must name a
 * NavHostFragment in the given manager, or the call throws.
 */
open class BaseFragment : P4PFragment() {
    /**
     * Get the section to which currently shown content is associated.
     * @return  The section to which currently shown content is associated, or
     *          `null`, if the current content is not associated to a section.
     */
    protected val currentSection: Section?
        get() {
            // Derived only from the host activity's type, so any other activity, or no activity
            // while detached, yields null.
            return when (activity) {
                is EpaperActivity -> Section.EPAPER
                is OnlineActivity -> Section.ONLINE
                else -> null
            }
        }

    /**
     * Get the main activity on which this content is associated, if any.
     * @return  The main activity on which this content is associated, if any.
     */
    protected val mainActivity: MainActivity?
        get() {
            // Null when the fragment is hosted elsewhere or not attached, so callers must handle
            // the missing activity.
            return activity as? MainActivity
        }

    /**
     * Get a reference to a child [NavController].
     * @param index The `NavHostFragment` index to resolve a referenced `NavController` for.
     * @return      A reference to a child [NavController].
     */
    protected fun getNavController(@IdRes index: Int) =
            getNavController(childFragmentManager, index)

    /**
     * Registers a [FragmentListener] with the hosting activity's registry, if it provides one.
     * @param listener  The listener to be added.
     */
    protected fun registerOnActivityFragmentAttachedListener(listener: FragmentListener) {
        (activity as? RegistryOwner)?.registry?.addListener(listener)
    }

    /**
     * Removes a [FragmentListener] previously added via [registerOnActivityFragmentAttachedListener].
     * @param listener  The listener to be removed.
     */
    protected fun unregisterOnActivityFragmentAttachedListener(listener: FragmentListener) {
        (activity as? RegistryOwner)?.registry?.removeListener(listener)
    }

    /**
     * Get a reference to a [NavController] for a child [NavHostFragment].
     * @param fragmentManager   A reference to the current screen's `FragmentManager`.
     * @param index             The `NavHostFragment` index to resolve a referenced `NavController` for.
     * @return                  A reference to a child [NavController].
     */
    protected fun getNavController(fragmentManager: FragmentManager, @IdRes index: Int): NavController =
            (fragmentManager.findFragmentById(index) as NavHostFragment).navController
}
