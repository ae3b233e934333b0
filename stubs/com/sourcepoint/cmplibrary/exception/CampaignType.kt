// Stands in for Sourcepoint's CMP library: the legislation a campaign covers.
package com.sourcepoint.cmplibrary.exception

enum class CampaignType {
    GDPR
}
