/*
 * Backs a web page screen. It reads its title and URL from saved navigation arguments and resolves
 * the URL against the app settings parameters. It also holds views in a shared registry, and the
 * whole registry is cleared when the model is cleared. resolvedUrl rebinds to the parameters
 * stream whenever the saved URL changes. Region and subscription session are passed through from
 * their repositories.
 */
package com.obnomex.app.online.web

import android.net.Uri
import android.view.View
import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.obnomex.app.externalabo.ExternalAboSession
import com.obnomex.app.managers.ViewRegistry
import com.obnomex.app.repository.AboRepository
import com.obnomex.app.repository.AppSettingsRepository
import com.obnomex.app.repository.IssuesViewModel
import com.obnomex.p4p.core.App
import net.netzindianer.lr.R
import org.json.JSONObject

class WebViewModel(
    private val appSettingsRepository: AppSettingsRepository,
    private val viewsCacheManager: ViewRegistry,
    regionsRepository: IssuesViewModel,
    savedStateHandle: SavedStateHandle,
    externalAboRepository: AboRepository
) : ViewModel() {

    companion object {
        val articleIdKey by lazy {
            App.get().getString(R.string.key_article_id)
        }
        val articleIdFallbackKey by lazy {
            App.get().getString(R.string.key_article_id)
        }
        val KEY_TITLE by lazy {
            App.get().getString(R.string.key_title)
        }
        val KEY_URL by lazy {
            App.get().getString(R.string.key_url)
        }
    }


    /**
     * Turns the saved value into a URL. If the value parses as a URI with an authority, it is
     * returned unchanged. Otherwise it is treated as a name in the parameters JSON, and optString
     * yields an empty string when that name is absent. For example, a saved value of help_url has
     * no authority, so the string stored under help_url is returned.
     */
    private class ParametersTransform(private val model: WebViewModel, private val key: String): Function<JSONObject, String> {
        override fun apply(parameters: JSONObject): String {
            val key = key
            var url = parameters.optString(key)
            try{
                val uri = Uri.parse(key)
                if(uri.authority != null && key != null) {
                    url = key
                }
            }catch (ignore: Throwable){}

            return url
        }
    }


    val title: LiveData<String> = savedStateHandle.getLiveData<String>(KEY_TITLE)

    /**
     * Read once at construction and empty when absent. Unlike resolvedUrl, it does not follow
     * later changes to the saved value.
     */
    val url: String = savedStateHandle[KEY_URL] ?: ""

    /**
     * Each parameters emission re-runs the transform, so the resolved URL follows settings updates
     * as well as argument changes.
     */
    val resolvedUrl: LiveData<String> = savedStateHandle.getLiveData<String>(KEY_URL).switchMap { url ->
        Transformations.map(appSettingsRepository.parameters, ParametersTransform(this, url))
    }

    val region = regionsRepository.issueTitle

    val currentAbo = externalAboRepository.currentAbo


    fun cacheView(id: String, view: View) {
        viewsCacheManager.registerView(id, view)
    }


    fun getCachedView(id: String): View? {
        return viewsCacheManager.getView(id)
    }

    override fun onCleared() {
        super.onCleared()
        // This empties the whole registry, not just the views this model registered.
        viewsCacheManager.clearAll()
    }
}
