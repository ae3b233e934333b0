/*
 * A web view screen whose cache key is a fixed string, the same for every instance.
 */
package com.obnomex.app.online.recommendations.ui

import com.obnomex.app.online.web.ui.WebViewFragment

class RecommendationsWebFragment: WebViewFragment() {

    private val screenName = "recommendationsWebFragment"

    override val cacheKey: String
        get() {
        return screenName
    }
}
