// Stands in for Sourcepoint's CMP library: the consents the user gave, per vendor of the property.
package com.sourcepoint.cmplibrary.model.exposed

data class SPConsents(
    val gdpr: SPGDPRConsent? = null,
)

data class SPGDPRConsent(
    val consent: GDPRConsent,
)

data class GDPRConsent(
    val grants: Map<String, GDPRPurposeGrants>,
)

data class GDPRPurposeGrants(
    val granted: Boolean = false,
    val purposeGrants: Map<String, Boolean> = emptyMap(),
)
