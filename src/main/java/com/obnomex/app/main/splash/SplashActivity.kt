package com.obnomex.app.main.splash

import android.os.Bundle
import androidx.activity.viewModels
import com.obnomex.app.base.NPGActivity
import com.obnomex.app.binding.ActivitySplashBinding
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.managers.AppStartupManager
import com.obnomex.app.managers.ConsentManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import net.netzindianer.lr.R

/**
 * Launcher screen. Shows the splash until the app data is loaded, then opens the screen the
 * AppStartupManager chooses: the consent message, onboarding, the e-paper or the online section.
 */
@AndroidEntryPoint(NPGActivity::class)
class SplashActivity : Hilt_SplashActivity() {

    @Inject
    lateinit var consentManager: ConsentManager

    private val viewModel by viewModels<SplashViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivitySplashBinding.inflate(layoutInflater).root)

        // A null event means no screen is chosen yet.
        viewModel.onAppInitDoneEvent.observe(this, SplashActivityObserver { event: Any? ->
            (event as? ConsumableEvent)?.let {
                handleNavigationEvent(it, findNavController(R.id.splash_nav_host_fragment))
            }
        })
    }

    /**
     * The consent step carries no action: the consent message is shown here, and its answer
     * (evConsentChanged) lets the AppStartupManager choose the next screen.
     */
    override fun onUnhandledEvent(data: Any?) {
        if (data == AppStartupManager.InitDirection.CONSENT) {
            consentManager.loadMessage(this)
        }
    }

    companion object {
        const val INITIAL_VALUE = 0
    }
}
