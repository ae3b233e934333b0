/*
 * Exposes app settings as LiveData. Section and issues type come straight from preference flows,
 * collected on the IO dispatcher. The auto-delete flag, the auto-download flag and the parameters
 * JSON are copied from their policies and the app context by reloadSettings. That method runs at
 * construction, on the app-init event and after each setter, which writes to a policy first and
 * then reloads so observers see the stored value. Buy options are parsed from the parameters JSON
 * asynchronously and published only when parsing succeeds.
 */
package com.obnomex.app.repository

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import com.obnomex.app.config.AppConfig
import com.obnomex.app.actions.ObsoleteIssueCleaner
import com.obnomex.app.epaper.buy.model.BuyOption
import com.obnomex.app.preferences.AppSettingsService
import com.obnomex.app.k0.settings.ParseBuyOptionsUseCase
import com.obnomex.app.util.Result
import com.obnomex.app.util.Section
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import app.download.policy.BaseDownloadPolicy
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppSettingsRepository(
    private val deleteIssuesPolicy: ObsoleteIssueCleaner,
    private val downloadPolicy: BaseDownloadPolicy,
    private val parseBuyOptionsUseCase: ParseBuyOptionsUseCase,
    private val externalScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
    preferenceStorage: AppSettingsService
) : EventListener {

    private val _parameters = MutableLiveData<JSONObject?>()
    val userSelectedSection: LiveData<Section?> =
        preferenceStorage.observeSection().asLiveData(ioDispatcher)
    val selectedIssuesType: LiveData<String?> =
        preferenceStorage.observeIssuesType().asLiveData(ioDispatcher)
    private val _autoDeleteEnabled = MutableLiveData<Boolean>()
    /**
     * distinctUntilChanged drops repeated equal values from the frequent reloads.
     * autoDownloadEnabled has no such filter and emits again on every reload.
     */
    val autoDeleteEnabled: LiveData<Boolean> = _autoDeleteEnabled.distinctUntilChanged()

    private val _autoDownloadEnabled = MutableLiveData<Boolean>()
    val autoDownloadEnabled: LiveData<Boolean> = _autoDownloadEnabled

    val parameters: LiveData<JSONObject?>
        get() = _parameters.distinctUntilChanged()
    private val _buyOptions = MutableLiveData<List<BuyOption>>()
    val buyOptions: LiveData<List<BuyOption>> = _buyOptions

    init {
        EventPoster.register("evAppInitDone", this)
        reloadSettings()
    }

    /**
     * Runs on the scope's own dispatcher. postValue allows publishing from any thread.
     */
    private fun parseBuyOptions(json: JSONObject) = externalScope.launch {
        val result = parseBuyOptionsUseCase(json)
        // A failed parse leaves the previously published buy options unchanged.
        if (result is Result.Success) {
            val options = result.data
            // Loads prices into the parsed options before publishing them, so observers receive
            // them with prices already loaded.
            parseBuyOptionsUseCase.loadPrices(options)
            _buyOptions.postValue(options)
        }
    }

    private fun reloadSettings() {
        // postValue makes reloadSettings callable from any thread, but observers receive the value
        // later on the main thread.
        _autoDeleteEnabled.postValue(deleteIssuesPolicy.oldIssuesAutoDeleteEnabled())
        _autoDownloadEnabled.postValue(downloadPolicy.isAutoDownloadEnabled)
        // When the app context or its parameters are null, the buy options and parameters keep
        // their previous values.
        App.getInstance()?.currentAppContext?.settings?.parameters?.let {
            parseBuyOptions(it)
            _parameters.postValue(it)
        }
    }

    fun setAutoDeleteEnabled(status: Boolean) {
        deleteIssuesPolicy.setOldIssuesAutoDeleteEnabled(status)
        reloadSettings()
    }

    fun setAutoDownloadEnabled(status: Boolean) {
        downloadPolicy.setAutoDownloadEnabled(status)
        reloadSettings()
    }

    override fun uiEvent(id: String?, data: Any?): Boolean {
        return when (id) {
            "evAppInitDone" -> {
                reloadSettings()
                true
            }
            else -> false
        }
    }

    companion object {
        fun getOnlineArticleHost(): String {
            val baseUrl =
                App.getInstance()?.currentAppContext?.settings?.parameters?.optString("baseOnlineUrl")
            // runCatching turns a parse exception into null. A missing URL, or one with no host,
            // also ends in the production host constant.
            return runCatching {
                baseUrl?.let { Uri.parse(it).host }
            }.getOrNull() ?: AppConfig.ONLINE_ARTICLE_HOST_PROD
        }
        const val FAKE_ONLINE_GROUP_SHORTNAME = "FAKE-ONLINE"
    }

    fun currentParameters(): JSONObject? {
        // Reads the live app context each time, so this value can differ from the last one
        // published through parameters.
        return App.getInstance()?.currentAppContext?.settings?.parameters
    }
}
