package com.obnomex.app.util.ui

import androidx.fragment.app.Fragment

/**
 * Listener to when we change fragments
 */
interface FragmentListener {
    /**
     * Receives the fragment that has just become selected.
     */
    fun onFragmentSelected(fragment: Fragment)
}
