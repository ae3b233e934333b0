package com.obnomex.app.main.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.obnomex.app.binding.SplashFragmentBinding

/**
 * The splash graph's start screen: logo and title while the app starts.
 */
class SplashFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        SplashFragmentBinding.inflate(inflater, container, false).root
}
