/*
 * Turns an optional external abo session into true when one is present and false when it is null.
 */
package com.obnomex.app.main.settings

import androidx.arch.core.util.Function
import com.obnomex.app.externalabo.ExternalAboSession

class AboPresenceMapper : Function<ExternalAboSession?, Boolean> {

    override fun apply(input: ExternalAboSession?): Boolean {
        return input !== null
    }
}
