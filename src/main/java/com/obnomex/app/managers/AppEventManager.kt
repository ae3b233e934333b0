/*
 * Holds the latest consumable app event in a LiveData and lets callers post new events to it from
 * any thread.
 */
package com.obnomex.app.managers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.obnomex.app.intents.ConsumableEvent

class AppEventManager {
    private val eventsData = MutableLiveData<ConsumableEvent.ConsumableValue<*>?>()
    val events: LiveData<ConsumableEvent.ConsumableValue<*>?> = eventsData

    fun postEvent(event: ConsumableEvent.ConsumableValue<*>) {
        eventsData.postValue(event)
    }
}
