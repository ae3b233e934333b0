// Stands in for Sourcepoint's CMP library: the config { } builder of a consent library's settings.
package com.sourcepoint.cmplibrary.creation

import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.model.MessageLanguage
import com.sourcepoint.cmplibrary.model.exposed.SpCampaign
import com.sourcepoint.cmplibrary.model.exposed.SpConfig

class SpConfigDataBuilder {
    var accountId: Int = 0
    var propertyName: String = ""
    /**
     * Defaults to German, the only language of this stub, whereas Sourcepoint's builder defaults
     * to English.
     */
    var messLanguage: MessageLanguage = MessageLanguage.GERMAN
    var campaignsEnv: CampaignsEnv = CampaignsEnv.PUBLIC
    var messageTimeout: Long = 5000
    private val campaigns = mutableListOf<SpCampaign>()

    operator fun SpCampaign.unaryPlus() {
        campaigns.add(this)
    }

    fun build() = SpConfig(accountId, propertyName, campaigns.toList(), messLanguage, messageTimeout, campaignsEnv)
}

fun config(dsl: SpConfigDataBuilder.() -> Unit): SpConfig = SpConfigDataBuilder().apply(dsl).build()
