// Stands in for Sourcepoint's CMP library: the campaign environment of a property.
package com.sourcepoint.cmplibrary.data.network.util

enum class CampaignsEnv {
    STAGE,
    PUBLIC
}
