/*
 * Moves the four UTM values between SavedStateHandle, Bundle and UTMParameters, keyed by the
 * resource strings in UTMParameters' companion. setUTMParameters stores them, and
 * Bundle.getUTMParameters reads without changing anything. getAndClearUTMParameters reads each
 * stored value once and blanks it, so a second call returns empty values until they are set again.
 */
@file:JvmName("UTMParametersKt")

package com.obnomex.app.util.web.model

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle

/**
 * Will get all the UTM parameters values and clear the stored values
 */
fun SavedStateHandle.getAndClearUTMParameters(): UTMParameters {
    var source = ""
    var medium = ""
    var campaign = ""
    var term = ""
    if(contains(UTMParameters.UTM_SOURCE)) {
        // A key that is mapped to null reads as empty. The entry is overwritten with an empty
        // string rather than removed, so contains stays true afterwards.
        source = get(UTMParameters.UTM_SOURCE) ?: ""
        set(UTMParameters.UTM_SOURCE, "")
    }
    if(contains(UTMParameters.UTM_MEDIUM)) {
        medium = get(UTMParameters.UTM_MEDIUM) ?: ""
        set(UTMParameters.UTM_MEDIUM, "")
    }
    if(contains(UTMParameters.UTM_CAMPAIGN)) {
        campaign = get(UTMParameters.UTM_CAMPAIGN) ?: ""
        set(UTMParameters.UTM_CAMPAIGN, "")
    }
    if(contains(UTMParameters.UTM_TERM)) {
        term = get(UTMParameters.UTM_TERM) ?: ""
        set(UTMParameters.UTM_TERM, "")
    }
    return UTMParameters(
        source,
        medium,
        campaign,
        term
    )
}

fun Bundle.getUTMParameters(): UTMParameters {
    // getString with a default returns "" when a key is missing or holds null, so every field is
    // non-null.
    return UTMParameters(
        getString(UTMParameters.UTM_SOURCE, ""),
        getString(UTMParameters.UTM_MEDIUM, ""),
        getString(UTMParameters.UTM_CAMPAIGN, ""),
        getString(UTMParameters.UTM_TERM, "")
    )
}

fun SavedStateHandle.setUTMParameters(utmParameters: UTMParameters) {
    set(UTMParameters.UTM_SOURCE, utmParameters.utm_source)
    set(UTMParameters.UTM_MEDIUM, utmParameters.utm_medium)
    set(UTMParameters.UTM_CAMPAIGN, utmParameters.utm_campaign)
    set(UTMParameters.UTM_TERM, utmParameters.utm_term)
}
