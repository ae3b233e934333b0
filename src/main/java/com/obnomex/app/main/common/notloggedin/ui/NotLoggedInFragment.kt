/*
 * Shows the not-logged-in screen and hands login and register button clicks to
 * NotLoggedInViewModel, passing a URL key and a localized title for the web view dialog it should
 * open. The view binding is created in onCreateView and released in onDestroyView, so click
 * handling depends on the view being alive.
 */
package com.obnomex.app.main.common.notloggedin.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.obnomex.app.binding.FragmentNotLoggedInBinding
import com.obnomex.app.main.common.notloggedin.viewmodel.NotLoggedInViewModel
import net.netzindianer.lr.R

class NotLoggedInFragment : NotLoggedInFragmentBase(), View.OnClickListener {

    //--- Full Class Members --------------------------------------------------------------------------------
    
    private val viewModelLazy: NotLoggedInViewModel by viewModels()
    
    /**
     * Non-null only between onCreateView and onDestroyView; the !! uses below rely on that window.
     */
    private var binding: FragmentNotLoggedInBinding? = null

    //--- Full Class Overrides --------------------------------------------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentNotLoggedInBinding.inflate(inflater, container, false)
        binding!!.registerButton.setOnClickListener(this)
        binding!!.loginButton.setOnClickListener(this)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
    
    override fun onClick(view: View) {
        when {
            // Clicks from any other view match no branch and are ignored.
            view == binding!!.loginButton -> viewModelLazy.openWebViewDialog("loginUrl", getString(R.string.login))
            view == binding!!.registerButton -> viewModelLazy.openWebViewDialog("registerUrl", getString(R.string.register))
        }
    }
}
