// Stands in for Sourcepoint's CMP library: the settings of a consent library instance.
package com.sourcepoint.cmplibrary.model.exposed

import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.model.MessageLanguage

data class SpConfig(
    val accountId: Int,
    val propertyName: String,
    val campaigns: List<SpCampaign>,
    val messageLanguage: MessageLanguage,
    val messageTimeout: Long,
    val campaignsEnv: CampaignsEnv,
)
