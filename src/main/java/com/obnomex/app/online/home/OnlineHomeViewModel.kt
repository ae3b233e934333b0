/*
 * Exposes the home navigation tree from the repository and a one-shot reset signal. The home
 * fragment and its tab fragments share one instance, so a reset requested by one reaches the first
 * tab.
 */
package com.obnomex.app.online.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.obnomex.app.intents.ConsumableEvent.CountedEvent
import com.obnomex.app.repository.OnlineNavigationRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class OnlineHomeViewModel @Inject constructor(onlineNavigationRepository: OnlineNavigationRepository) : ViewModel() {
    val navigationItems = onlineNavigationRepository.homeNavigation.map { it.tree }
    private val mutableResetEvent = MutableLiveData<CountedEvent<Unit>>()
    val resetEvent: LiveData<CountedEvent<Unit>> = mutableResetEvent

    fun requestReset() {
        // Each call creates a new event object, so repeated resets are each delivered.
        mutableResetEvent.value = CountedEvent(Unit)
    }
}
