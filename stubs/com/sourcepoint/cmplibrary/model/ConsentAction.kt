// Stands in for Sourcepoint's CMP library: the choice the user made in a consent message.
package com.sourcepoint.cmplibrary.model

import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.ActionType

data class ConsentAction(
    val actionType: ActionType,
    val campaignType: CampaignType,
    val privacyManagerId: String? = null,
)
