package com.obnomex.app.engine.externalabo

import com.obnomex.app.externalabo.ExternalAboSession

/**
 * The app's external abo: the sign-in service session with its user info, access rights and
 * subscriptions.
 */
typealias NPGExternalAbo = ExternalAboSession
