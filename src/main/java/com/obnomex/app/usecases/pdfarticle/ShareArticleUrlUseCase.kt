/*
 * Shares a link to one article of an issue through the system share chooser, asking a remote
 * service for the link only when none is cached. execute takes an (ayId, issueId) pair and
 * resolves the issue from the current page config. It then looks up shared preferences under the
 * issue id followed by the ay id, and shares a cached link at once. Otherwise it calls the share
 * service at the configured "hashSharePlusUrl" endpoint, then caches and shares a valid answer.
 * shareUrl runs on the main dispatcher because it reads resources from the current activity and
 * starts the chooser with it.
 */
package com.obnomex.app.usecases.pdfarticle

import android.content.SharedPreferences
import androidx.core.app.ShareCompat
import com.obnomex.app.config.AppConfig
import com.obnomex.app.remote.api.ShareUrlService
import com.obnomex.app.usecases.base.CoroutineUseCase
import com.obnomex.app.util.DateUtils
import com.obnomex.app.util.Result
import com.obnomex.p4p.core.App
import com.obnomex.p4p.core.P4PBaseActivity
import app.groups.Issue
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import net.netzindianer.lr.R

class ShareArticleUrlUseCase(
    private val p4pService: ShareUrlService,
    private val sharedPreferences: SharedPreferences,
    ioDispatcher: CoroutineDispatcher,
    private val mainDispatcher: CoroutineDispatcher,

    ) : CoroutineUseCase<Pair<Long, Int>, Unit>(ioDispatcher) {

    private fun getActivity(): P4PBaseActivity {
        return App.get().getCurrentActivity()
    }

    private suspend fun shareUrl(
        url: String,
        issue: Issue,
    ) {
        withContext(mainDispatcher) {
            val msg = getActivity().getString(com.cleverpush.R.string.app_name).uppercase(Locale.GERMANY)
            // The release date appears as day, month and four-digit year, separated by dots.
            val date = DateUtils.formatDate(issue.releaseDate, "dd.MM.yyyy")
            val text = getActivity().getString(R.string.share_article_url, msg, date, url)
            ShareCompat.IntentBuilder(getActivity())
                .setType("text/plain")
                .setText(text)
                .startChooser()
        }
    }

    override suspend fun execute(parameters: Pair<Long, Int>) {
        val ayId = parameters.first
        val issueId = parameters.second
        val issue = App.get().currentAppContext?.pageConfig?.getDocument(issueId)
        // When the page config can't resolve the issue id, the call ends quietly and nothing is
        // shared.
        issue ?: run {
            return
        }
        // The key is plain concatenation, so issueId 12 and ayId 345 give "12345".
        sharedPreferences.getString("$issueId$ayId", null)?.let { cachedUrl ->
            shareUrl(cachedUrl, issue)
            return
        }
        // A missing or empty endpoint setting skips the request, and nothing is shared.
        App.get().currentAppContext?.settings?.parameters?.optString("hashSharePlusUrl")?.takeIf { it.isNotEmpty() }
            ?.let { url ->
                val result = p4pService.getShareUrl(
                    url,
                    ayId,
                    issue.groupId,
                    AppConfig.SHARE_URL_TOKEN
                )
                when (result) {
                    is Result.Success -> {
                        val data = result.data

                        // Only a status of "OK" with a non-empty url gets cached and shared; an
                        // error result or any other answer ends the call with no feedback.
                        if (data?.status == "OK" && data.url?.isNotEmpty() == true) {
                            sharedPreferences.edit().putString("$issueId$ayId", data.url!!).apply()
                            shareUrl(data.url, issue)
                        }
                    }

                    else -> {}
                }
            }
    }
}
