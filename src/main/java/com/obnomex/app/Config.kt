/*
 * Loads config.properties from the app's assets into a Properties object and exposes its keys as
 * getters that look the key up on every access. initialize must run, with App.get() available,
 * before Config.get is read; reading get earlier throws because it is lateinit.
 */
package com.obnomex.app

import com.obnomex.p4p.core.App
import java.util.Properties

/**
 * The build's settings, read once from the asset config.properties by initialize(); Config.get
 * holds them.
 */
class Config private constructor(private val values: Properties) {

    /**
     * A missing key gives an empty string, so the getters built on this never return null.
     */
    private fun value(key: String): String = values.getProperty(key, "")

    val APP_VERSION get() = value("APP_VERSION")
    val APPLICATION_ID get() = value("APPLICATION_ID")
    val PLATFORM_BASE_URL_PROD get() = value("PLATFORM_BASE_URL_PROD")
    val P4P_APP_DATA_URL_PATH get() = value("P4P_APP_DATA_URL_PATH")
    val HTTP_USERNAME get() = value("HTTP_USERNAME")
    val HTTP_PASSWORD get() = value("HTTP_PASSWORD")
    val GENERAL_MODEL_PASSWORD get() = value("GENERAL_MODEL_PASSWORD")
    val ACCESS_MODEL_PASSWORD get() = value("ACCESS_MODEL_PASSWORD")
    val USER_ID_MODEL_PASSWORD get() = value("USER_ID_MODEL_PASSWORD")
    val CACHE_PASSWORD get() = value("CACHE_PASSWORD")
    val GOOGLE_PUBLIC_KEY get() = value("GOOGLE_PUBLIC_KEY")
    val CMP_PROPERTY_ID get() = value("CMP_PROPERTY_ID")
    val PROPERTY_NAME get() = value("PROPERTY_NAME")
    val PM_ID get() = value("PM_ID")
    val PM_ID_WITH_REJECT_ALL get() = value("PM_ID_WITH_REJECT_ALL")
    val SSO_API_KEY get() = value("SSO_API_KEY")
    /**
     * Unlike the other getters, this one gives null when the key is absent.
     */
    val PLENIGO_APP_GROUP_ID: String? get() = values.getProperty("PLENIGO_APP_GROUP_ID")

    internal fun string(key: String): String = value(key)

    companion object {
        @JvmStatic
        lateinit var get: Config
            private set

        @JvmStatic
        fun initialize() {
            val values = Properties()
            // use closes the asset stream even when load throws. If the asset cannot be opened or
            // read, get stays unset.
            App.get().assets.open("config.properties").use { values.load(it) }
            get = Config(values)
        }
    }
}
