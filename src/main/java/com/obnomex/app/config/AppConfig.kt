/*
 * Exposes further Config keys as properties, each read from Config.get on every access, so
 * Config.initialize must run before any of them is used. Several names return the same value as
 * another.
 */
package com.obnomex.app.config

import com.obnomex.app.Config

/**
 * Hosts, services and switches of the online section and the sign-in services, from Config.
 */
object AppConfig {
    /**
     * toBoolean is true only for "true" in any letter case. A missing key reads as an empty string
     * and so gives false.
     */
    val ONLINE_ENABLED get() = Config.get.string("ONLINE_ENABLED").toBoolean()
    val isOnlineEnabled get() = ONLINE_ENABLED
    val hasOnlineSection get() = ONLINE_ENABLED

    val ONLINE_HOST get() = Config.get.string("ONLINE_HOST")
    val ONLINE_ARTICLE_HOST_PROD get() = Config.get.string("ONLINE_ARTICLE_HOST_PROD")
    val ONLINE_ARTICLE_HOST_STA get() = Config.get.string("ONLINE_ARTICLE_HOST_STA")
    val onlineArticlesHost get() = ONLINE_ARTICLE_HOST_PROD
    val articleHost get() = ONLINE_ARTICLE_HOST_PROD
    val extraHost get() = Config.get.string("ONLINE_EXTRA_HOST")
    val otherHost get() = Config.get.string("ONLINE_OTHER_HOST")

    val menuNavAuthToken get() = Config.get.string("MENU_NAV_AUTH_TOKEN")
    val bookmarksServerUrl get() = Config.get.string("BOOKMARKS_SERVER_URL")
    val SHARE_URL_TOKEN get() = Config.get.string("SHARE_URL_TOKEN")
    val cleverPushChannelId get() = Config.get.string("CLEVERPUSH_CHANNEL_ID")

    val ssoBaseUrl get() = Config.get.string("SSO_BASE_URL")
    val SSO_API_KEY get() = Config.get.SSO_API_KEY
    val basicAuthUser get() = Config.get.string("BASIC_AUTH_USER")
    val basicAuthPassword get() = Config.get.string("BASIC_AUTH_PASSWORD")
    val plenigoBaseUrl get() = Config.get.string("PLENIGO_BASE_URL")
    /**
     * Read once when the object is first initialized, not on each access. If Config is not
     * initialized at that moment, the first use of AppConfig fails.
     */
    @JvmField
    val token: String = Config.get.string("PLENIGO_TOKEN")
}
