/*
 * Exposes the repository's current subscription session so recommendation screens can observe
 * login state.
 */
package com.obnomex.app.online.recommendations

import androidx.lifecycle.ViewModel
import com.obnomex.app.repository.AboRepository

class RecommendationsViewModel(
    externalAboRepository: AboRepository
): ViewModel() {

    val currentAbo = externalAboRepository.currentAbo
}
