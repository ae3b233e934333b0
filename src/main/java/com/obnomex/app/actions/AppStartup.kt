/*
 * Hooks into the P4pAppInitializer lifecycle. At creation it registers the PDF reader and article
 * view activities, and after the fast init it starts the full init. Once the app config is loaded
 * it registers three data sources, refreshes the hello messages and queues a template download if
 * needed. When the sources are done, it builds the AppContext that becomes the init result. The
 * loaded-from-cache and forced-update states are exposed through a LiveData event and a flag for
 * the UI to read.
 */
package com.obnomex.app.actions

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.groups.AdvertisementParser
import app.groups.AppConfig
import app.groups.EntitlementParser
import app.groups.PdfPlaces
import app.lifecycle.P4pAppInitializer
import com.obnomex.app.epaper.reader.pdfarticle.ui.NPGPdfArticleViewActivity
import com.obnomex.app.epaper.reader.pdfreader.ui.NPGPdfReaderActivity
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.AppContext
import com.obnomex.p4p.core.DataSource
import com.obnomex.pdf.SimplePDF

class AppStartup : P4pAppInitializer() {
    /**
     * A mutable backing field, exposed only through the read-only onAppLoadedFromCache below.
     */
    private val _onAppLoadedFromCache = MutableLiveData<ConsumableEvent.CountedEvent<Pair<String, String>>>()

    val onAppLoadedFromCache: LiveData<ConsumableEvent.CountedEvent<Pair<String, String>>>
        get() {
            return _onAppLoadedFromCache
        }
    var isForcedUpdate: Boolean = false

    /**
     * Made public here while delegating unchanged to the base implementation.
     */
    public override fun isFastInit(): Boolean {
        return super.isFastInit()
    }

    override fun onAppCreated() {
        super.onAppCreated()
        val builder = SimplePDF.Builder(
            App.get(),
            NPGPdfReaderActivity::class.java
        )
        builder.setArticleViewActivity(NPGPdfArticleViewActivity::class.java)
        builder.build()
    }

    override fun onFastInitDone() {
        super.onFastInitDone()
        val activity: Activity? = App.get().currentActivity
        // Runs the full init on the UI thread of the current activity when there is one, otherwise
        // directly on the calling thread.
        if (activity != null) activity.runOnUiThread({ this.startFullInit() })
        else startFullInit()
    }

    override fun setAppLoadedFromCacheState(msg: String, okBtnMsg: String) {
        App.log("P4PLib2", "appLoadedFromCacheState")
        // postValue allows calls from any thread; LiveData delivers only the latest value if
        // several are posted before the main thread handles them.
        _onAppLoadedFromCache.postValue(ConsumableEvent.CountedEvent(Pair(msg, okBtnMsg)))
        mIsLoadedFromCache = true
    }


    /**
     * Keeps the base handling and also records the state so callers can query isForcedUpdate.
     */
    override fun setForcedUpadteState(title: String?, message: String?, button: String?) {
        super.setForcedUpadteState(title, message, button)
        isForcedUpdate = true
    }

    override fun onAppDataLoaded(appData: AppConfig) {
        addAndLoadDataSourceFor(
            "p4pPdfPlaces",
            PdfPlaces(), appData.pubPdfPlacesZipUrl, appData.pdfPlacesUpdated,
            true
        )
        addAndLoadDataSourceFor(
            "p4pCategories",
            EntitlementParser(),
            appData.categoriesJson,
            appData.categoriesUpdated
        )
        addAndLoadDataSourceFor(
            "p4pAdverts",
            AdvertisementParser(),
            appData.advertisementsJson,
            appData.advertisementsUpdated
        )

        // A failing hello-message refresh is logged and swallowed so the template check below
        // still runs.
        try {
            appData.helloMessage?.refresh()
        } catch (t: Throwable) {
            App.log("P4PLib2", "loading HelloMessages failed: $t")
            t.printStackTrace()
        }
        appData.avTemplate?.let {
            // The template is downloaded only when it reports itself out of date.
            if (!it.isUpToDate) {
                it.createDownloadTask().enqueue()
            }
        }
    }

    override fun onLoadingDataSourcesDone(
        x1: AppConfig,
        list1: MutableList<DataSource<DataSource.DataObject>?>,
        list2: MutableList<DataSource<DataSource.DataObject>?>
    ) {
        val b = AppContext.Builder()
        b.setSettings(x1)
        b.addAll(list1)
        // The current state is merged after the settings and the first source list are added.
        b.merge(getCurrentState())
        setInitResult(b.build())
    }

}
