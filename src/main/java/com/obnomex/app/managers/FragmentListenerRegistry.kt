/*
 * Keeps fragment-change listeners behind weak references and passes each fragment to every
 * listener still reachable. Collected listeners are skipped, but their references stay in the set
 * until removed or cleared.
 */
package com.obnomex.app.managers

import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

class FragmentListenerRegistry {
    interface FragmentListener {
        fun onFragmentChanged(fragment: Fragment?)
    }
    interface RegistryOwner {
        val registry: FragmentListenerRegistry
    }

    private val listeners: MutableSet<WeakReference<FragmentListener>> = HashSet()

    fun notifyFragment(fragment: Fragment) {
        for (ref in listeners) {
            val listener = ref.get()
            listener?.onFragmentChanged(fragment)
        }
    }

    fun clearListeners() {
        listeners.clear()
    }

    fun addListener(listener: FragmentListener) {
        // WeakReference compares by identity, so adding the same listener twice stores two
        // entries, and removeListener drops only one.
        listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: FragmentListener) {
        var nullLink: WeakReference<FragmentListener>? = null
        for (ref in listeners) {
            val existingListener = ref.get()
            if (existingListener == listener) {
                nullLink = ref
                break
            }
        }
        if (nullLink != null) listeners.remove(nullLink)
    }
}
