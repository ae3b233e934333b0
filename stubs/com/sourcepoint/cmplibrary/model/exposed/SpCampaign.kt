// Stands in for Sourcepoint's CMP library: a campaign of the property, with the privacy manager
// its message links to.
package com.sourcepoint.cmplibrary.model.exposed

import com.sourcepoint.cmplibrary.exception.CampaignType

data class SpCampaign(
    val campaignType: CampaignType,
    val pmId: String,
)
