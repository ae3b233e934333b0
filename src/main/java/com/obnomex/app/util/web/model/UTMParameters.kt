/*
 * Holds the four UTM tracking values for an article, each defaulting to empty. They can be
 * iterated as key/value pairs whose keys are string resources looked up through App.
 */
package com.obnomex.app.util.web.model

import com.obnomex.p4p.core.App
import net.netzindianer.lr.R

data class UTMParameters (
    val utm_source: String = "",
    val utm_medium: String = "",
    val utm_campaign: String = "",
    val utm_term: String = ""
) {
    companion object {
        /**
         * Lazy, so the string-resource lookup through App.get() happens on first access rather than
         * when the class loads.
         */
        val UTM_SOURCE by lazy { App.get().getString(R.string.key_article_utm_source) }
        val UTM_MEDIUM by lazy { App.get().getString(R.string.key_article_utm_medium) }
        val UTM_CAMPAIGN by lazy { App.get().getString(R.string.key_article_utm_campaign) }
        val UTM_TERM by lazy { App.get().getString(R.string.key_article_utm_term) }
    }

    /**
     * Supports for ((key, value) in params). It always yields four pairs, in source, medium,
     * campaign, term order, including empty values.
     */
    operator fun iterator(): Iterator<Pair<String, String>> = listOf(
        Pair(UTM_SOURCE, utm_source),
        Pair(UTM_MEDIUM, utm_medium),
        Pair(UTM_CAMPAIGN, utm_campaign),
        Pair(UTM_TERM, utm_term)
    ).iterator()
}
