/*
 * Environment listener whose apiKey setup always throws AvoException and whose environment-change
 * callback does nothing.
 */
package com.obnomex.app.managers

class ApiKeyEnvironment internal constructor(tracker: AnalyticsTracker2) : EnvironmentListener {
    fun makeWithApiKey(env: Environment2, apiKey: String?) {
        throw AvoException("Make with apiKey is not implemented")
    }

    override fun onEnvironmentChanged(env: Environment2) { }
}
