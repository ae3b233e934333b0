// Stands in for Sourcepoint's CMP library: one consent library instance, as makeConsentLib builds it.
package com.sourcepoint.cmplibrary

import android.view.View
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents

interface SpConsentLib {
    fun loadMessage(authId: String)
    fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType)
    fun customConsentGDPR(
        vendors: List<String>,
        categories: List<String>,
        legIntCategories: List<String>,
        success: (SPConsents?) -> Unit
    )
    fun showView(view: View)
    fun removeView(view: View)
    fun dispose()
}
