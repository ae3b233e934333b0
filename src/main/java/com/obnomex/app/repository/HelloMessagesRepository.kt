/*
 * Exposes the tutorial pages that belong to the current hello message and whether each should
 * still be shown. On construction, and again on the evAppInitDone event, it looks up the tutorial
 * message on the App instance. On the IO dispatcher it then posts any existing epaper or online
 * index.html into the matching file LiveData. getTutorial joins each file with its shown flag from
 * the preference service, and setTutorialShown writes that flag, so a page disappears once it is
 * marked.
 */
package com.obnomex.app.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import app.groups.HelloMessages
import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.util.Section
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HelloMessagesRepository(
    val preferenceStorage: AppSettingsService,
    private val externalScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher
) : EventListener {

    private val epaperTutorialShown = preferenceStorage.observeEpaperTutorialShown().asLiveData()
    /**
     * Null until loadTutorial finds epaper/index.html; it is never reset to null, so a later
     * reload without the file keeps the previous value.
     */
    val epaperTutorialFile: MutableLiveData<File?> = MutableLiveData(null)
    private val onlineTutorialShown = preferenceStorage.observeOnlineTutorialShown().asLiveData()
    val onlineTutorialFile: MutableLiveData<File?> = MutableLiveData(null)

    init {
        // Loads at once in case the app is already initialised; if the settings chain is not ready
        // yet, the evAppInitDone event triggers another load.
        externalScope.launch { reloadMessages() }
        EventPoster.register("evAppInitDone", this)
    }

    private suspend fun loadTutorial(helloMessage: HelloMessages.HelloMessage) = withContext(ioDispatcher) {
        val epaperFile =
            File(helloMessage.getFile().absolutePath, "epaper/index.html")
        if (epaperFile.exists()) {
            // postValue is used because this runs on the IO dispatcher, and setValue may only be
            // called on the main thread.
            epaperTutorialFile.postValue(epaperFile)
        }
        val onlineFile =
            File(helloMessage.getFile().absolutePath, "online/index.html")
        if (onlineFile.exists()) {
            onlineTutorialFile.postValue(onlineFile)
        }
    }


    private suspend fun reloadMessages() = withContext(ioDispatcher) {
        // Any null link in the chain from App instance to tutorialMessage ends the load without
        // changing either LiveData.
        val message =
            App.getInstance()?.currentAppContext?.settings?.helloMessage?.tutorialMessage
                ?: return@withContext
        loadTutorial(message)
    }

    fun getTutorial(section: Section, alwaysShow: Boolean = false): LiveData<File?> {
        // An already shown tutorial is hidden unless alwaysShow is set
        val liveData = when (section) {
            Section.EPAPER -> {
                // switchMap re-maps whenever the shown flag changes: flag true with alwaysShow
                // false yields null, while alwaysShow true passes the file through.
                epaperTutorialShown.switchMap { alreadyShown ->
                    epaperTutorialFile.map { file ->
                        if (alreadyShown && !alwaysShow) {
                            null
                        } else {
                            file
                        }
                    }
                }
            }

            Section.ONLINE -> {
                onlineTutorialShown.switchMap { alreadyShown ->
                    onlineTutorialFile.map { file ->
                        if (alreadyShown && !alwaysShow) {
                            null
                        } else {
                            file
                        }
                    }
                }
            }
        }
        // Suppresses repeated equal values, such as the same file posted again after a reload.
        return liveData.distinctUntilChanged()
    }

    /**
     * The persisted flag flows back through the shown LiveData, so getTutorial then emits null for
     * that section; callers can join the returned Job.
     */
    fun setTutorialShown(section: Section): Job = externalScope.launch(ioDispatcher) {
        when (section) {
            Section.EPAPER -> preferenceStorage.setEpaperTutorialShown(true)
            Section.ONLINE -> preferenceStorage.setOnlineTutorialShown(true)
        }
    }

    override fun uiEvent(eventName: String?, eventObject: Any?): Boolean {
        if (eventName == "evAppInitDone") {
            externalScope.launch { reloadMessages() }
            // True marks the event as handled; any other name returns false.
            return true
        }
        return false
    }

}
