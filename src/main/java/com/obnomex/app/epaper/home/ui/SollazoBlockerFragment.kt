/*
 * Shows a blocker screen with a single consent button. A tap on it hands the host activity and a
 * fixed id string to the injected ConsentManager's customConsent.
 */
package com.obnomex.app.epaper.home.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obnomex.app.binding.SollazoBlockerBinding
import com.obnomex.app.managers.ConsentManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class SollazoBlockerFragment: SollazoBlockerFragmentBase(), View.OnClickListener {

    private var binding: SollazoBlockerBinding? = null
    @Inject lateinit var consentManager: ConsentManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = SollazoBlockerBinding.inflate(inflater, container, false).apply {
            // The fragment is the only click listener, and this button is the only view it
            // registers.
            consentButton.setOnClickListener(this@SollazoBlockerFragment)
        }
        return binding!!.root
    }

    override fun onClick(view: View?) {
        binding!!.run {
            // Only the consent button is matched; clicks from any other view fall through with no
            // action.
            when (view) {
                // The activity is passed as it is, so it is null if the fragment is no longer
                // attached.
                consentButton -> { consentManager.customConsent(activity, "YOUR_CONSENT_ID") }
            }
        }
    }
}
