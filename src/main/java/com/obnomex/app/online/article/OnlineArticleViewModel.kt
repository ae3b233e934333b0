/*
 * Backs an online article screen: an article id from a source set through
 * setCurrentArticleIdSource drives the loaded article, its audio receiver and the bookmark flags,
 * while saved-state keys drive the article URL. Because all of these are LiveData chains, they
 * only update while something observes them. updateArticleId writes UTM parameters before the id
 * so that the id observer in init can read them and then clear them. Bookmark flags are rebuilt
 * whenever the subscription session or the id changes.
 */
package com.obnomex.app.online.article

import android.app.Application
import android.net.Uri
import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.Transformations
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.obnomex.app.config.AppConfig
import com.obnomex.app.data.bookmark.online.OnlineBookmark
import com.obnomex.app.data.datasource.online.article.model.OnlineArticle
import com.obnomex.app.engine.audio.P4POnlineAudioContentReceiver
import com.obnomex.app.engine.audio.online.OnlineP4PAudioItemContent
import com.obnomex.app.epaper.audio.viewmodel.AudioViewModel
import com.obnomex.app.externalabo.ExternalAboSession
import com.obnomex.app.intents.ConsumableEvent.ConsumableValue
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.online.web.WebViewModel
import com.obnomex.app.repository.AboRepository
import com.obnomex.app.repository.OnlineArticlesRepository
import com.obnomex.app.repository.OnlineBookmarksRepository
import com.obnomex.app.repository.OnlineFontSizeRepository
import com.obnomex.app.util.web.model.UTMParameters
import com.obnomex.app.util.web.model.getAndClearUTMParameters
import com.obnomex.app.util.web.model.setUTMParameters
import com.obnomex.audio.content.AudioContentItem
import com.obnomex.audio.content.P4PAudioItemContentResolver
import com.obnomex.audio.content.datausage.MobileDataHint
import com.obnomex.p4p.core.App
import com.obnomex.util.HttpUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class OnlineArticleViewModel(
    private val onlineArticlesRepository: OnlineArticlesRepository,
    private val onlineFontSizeRepository: OnlineFontSizeRepository,
    private val onlineBookmarksRepository: OnlineBookmarksRepository,
    private val externalAboRepository: AboRepository,
    private val appNavigator: AppEventManager,
    private val trackingManager: AnalyticsTracker2,
    private val savedStateHandle: SavedStateHandle,
    private val externalScope: CoroutineScope,
    private val defaultDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher,
    application: Application,
    mobileDataUsageManager: MobileDataHint
) : AudioViewModel(application, mobileDataUsageManager) {

    companion object {
        private const val DEBUG = false
    }

    /**
     * Exposes the navigator's event stream as is; navigateTo posts into that same stream.
     */
    val onNavigationEvent = appNavigator.events
    /**
     * Gets values only from sources passed to setCurrentArticleIdSource, and it may hold null.
     */
    private val _currentArticleId = MediatorLiveData<Int?>()
    /**
     * A null id maps to the empty string through IdToStringMapper.
     */
    override val currentArticleId: LiveData<String> = Transformations.map(_currentArticleId, IdToStringMapper())
    /**
     * Each new id starts a fresh lookup, and switchMap detaches the previous one, so a late result
     * for an older id is not emitted.
     */
    val currentArticle: LiveData<OnlineArticle?> = Transformations.switchMap(_currentArticleId) { articleId ->
        liveData { emit(onlineArticlesRepository.getArticleById(articleId)) }
    }
    /**
     * Has two sources: a direct URL and an article id from which a URL is built. Whichever changes
     * last wins.
     */
    private val _articleUrl = MediatorLiveData<String>()
    val articleUrl: LiveData<String> = _articleUrl

    val canIncreaseFontSize = onlineFontSizeRepository.hasNext
    val canDecreaseFontSize = onlineFontSizeRepository.hasPrevious

    /**
     * The outer switchMap rebuilds the inner id-to-bookmark chain for each session value. The
     * result is true only with a session, a non-null id and a bookmark carrying that id.
     */
    val isBookmarked: LiveData<Boolean?> =
        Transformations.switchMap(externalAboRepository.currentAbo) { abo ->
            Transformations.switchMap(_currentArticleId, BookmarkLookupMapper(this, abo))
        }
    /**
     * True only when both a session and a loaded article are present; a null article gives false.
     */
    val canBeBookmarked: LiveData<Boolean?> =
        Transformations.switchMap(externalAboRepository.currentAbo) { abo ->
            Transformations.map(currentArticle, CanBeBookmarkedMapper(abo))
        }

    init {
        _articleUrl.addSource(
            savedStateHandle.getLiveData<String?>(WebViewModel.KEY_URL)
        ) {
            // Null or empty URLs are ignored, so the previous URL stays.
            if (!it.isNullOrEmpty()) _articleUrl.value = it
        }
        _articleUrl.addSource(
            savedStateHandle.getLiveData<Int>(WebViewModel.articleIdKey)
        ) { articleId ->
            if (articleId > 0) {
                // Reading also clears the parameters, so they apply to one built URL only. A later
                // id without new parameters gives a URL without a query.
                val utmParameters = savedStateHandle.getAndClearUTMParameters()
                // For id 123 the URL is the configured host with "123" as its path, plus any query
                // parameters.
                val builder = Uri.Builder()
                    .scheme("https")
                    .authority(AppConfig.ONLINE_HOST)
                    .encodedPath(articleId.toString())

                utmParameters?.iterator()?.forEach { (key, value) ->
                    if (value.isNotEmpty()) {
                        builder.appendQueryParameter(key, value)
                    }
                }
                _articleUrl.value = builder.build().toString()
            }
        }
    }

    /**
     * Rebuilt on every article change; a null article gives a null receiver.
     */
    val audioContentReceiver: LiveData<P4POnlineAudioContentReceiver?> =
        Transformations.switchMap(currentArticle) { createContentReceiver(it) }

    private fun createContentReceiver(article: OnlineArticle?): LiveData<P4POnlineAudioContentReceiver?> {
        log("createContentResolver | article: $article")
        // Runs on defaultDispatcher; the preload inside moves to ioDispatcher itself.
        return liveData(defaultDispatcher) {
            if (article == null) return@liveData emit(null)
            // The article's dateId, not its itemId, keys both the preload request and the resolver
            // name "online_<dateId>".
            val articleId = article.dateId
            // Awaited before getAll is read, so articles loaded here can be among the sections.
            preloadAudioItemsData(articleId)
            val audioItems = mutableListOf<P4PAudioItemContentResolver.ContentSection>()
            // Each article returned by getAll becomes one audio section.
            onlineArticlesRepository.getAll().forEach { audioItems.add(OnlineP4PAudioItemContent(it)) }

            emit(
                P4POnlineAudioContentReceiver(
                    articleId, this@OnlineArticleViewModel,
                    P4PAudioItemContentResolver(audioItems, "online_$articleId"))
            )
        }
    }

    // Fetches the audio item list for the given date and loads every listed article in parallel.
    private suspend fun preloadAudioItemsData(articleId: Int) {
        withContext(ioDispatcher) {
            try {
                // The !! throws if the "p4pAudio" parameter is missing. The catch below then skips
                // the preload, and the receiver is still built.
                val p4pAudioBaseUrl =
                    App.get()?.currentAppContext?.settings?.parameters?.getString("p4pAudio")!!
                val url = "$p4pAudioBaseUrl/download/list_v2/${App.get().appIdManager.userId.appId}/$articleId"
                val response = HttpUtils.get(url)
                log("preloadAudioItemsData | response OK ? ${response.status}")
                // On a failed response nothing is preloaded, and the receiver is still built from
                // what the repository already holds.
                if (!response.isSuccess) return@withContext
                val jsonArray = JSONArray(response.body as String)
                // The async jobs are children of the withContext scope, and awaitAll waits for all
                // of them. A failure in one job ends up in the catch, which also takes exceptions
                // from missing or malformed entries.
                val preloadDeferred = (0 until jsonArray.length())
                    .map { jsonArray.optJSONObject(it).optString("articleId") }
                    .map { id ->
                        async {
                            // A non-numeric or missing id becomes null and is passed on as null.
                            val articleId = id.toIntOrNull()
                            onlineArticlesRepository.getArticleById(articleId).also {
                                log("preloadAudioItemsData | load articleId: $articleId -> $it")
                            }
                        }
                    }
                preloadDeferred.awaitAll()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    fun decreaseFontSize() {
        // The launch returns at once; canIncreaseFontSize and canDecreaseFontSize come from the
        // repository.
        viewModelScope.launch { onlineFontSizeRepository.decreaseFontSize() }
    }

    fun increaseFontSize() {
        viewModelScope.launch { onlineFontSizeRepository.increaseFontSize() }
    }

    fun navigateTo(event: Int) {
        appNavigator.postEvent(ConsumableValue(event))
    }

    /**
     * Returns the list unchanged; the call only logs its size.
     */
    override suspend fun parseAudioItems(items: List<AudioContentItem>): List<AudioContentItem> {
        log("parseAudioItems | items: ${items.size}")
        return items
    }

    fun setCurrentArticleIdSource(source: LiveData<Int?>) {
        // Each call adds one more source. MediatorLiveData rejects adding the same LiveData again
        // with a new observer, so pass each source only once.
        _currentArticleId.addSource(source) { _currentArticleId.value = it }
    }

    /**
     * Runs in externalScope, so the toggle can finish after the ViewModel is cleared. The id is
     * read when the coroutine runs, and a missing article makes it a no-op.
     */
    fun toggleBookmark() = externalScope.launch {
        val article = onlineArticlesRepository.getArticleById(_currentArticleId.value) ?: return@launch
        if (onlineBookmarksRepository.isBookmarked(article)) {
            onlineBookmarksRepository.removeBookmarkBy(article.itemId)
        } else {
            onlineBookmarksRepository.createBookmark(article)
            // Tracking happens only when a bookmark is added, not on removal.
            trackingManager.trackPageBookmark(article)
        }
    }

    fun updateArticleId(articleId: Int, utmParameters: UTMParameters) {
        // Must come before the id is set, because the id observer in init reads and clears these
        // parameters.
        savedStateHandle.setUTMParameters(utmParameters)
        savedStateHandle[WebViewModel.articleIdKey] = articleId
    }

    /**
     * The body is empty, so every log call does nothing.
     */
    private fun log(msg: String) {
    }

    private class CanBeBookmarkedMapper(private val abo: ExternalAboSession?) : Function<OnlineArticle?, Boolean?> {
        override fun apply(input: OnlineArticle?): Boolean? {
            return abo != null && input != null
        }
    }

    private class BookmarkLookupMapper(
        private val viewModel: OnlineArticleViewModel,
        private val abo: ExternalAboSession?
    ) : Function<Int?, LiveData<Boolean?>> {
        /**
         * Each id gets its own mapping over the full bookmark list, so adding or removing
         * bookmarks updates the flag.
         */
        override fun apply(input: Int?): LiveData<Boolean?> {
            return Transformations.map(
                viewModel.onlineBookmarksRepository.bookmarks,
                BookmarkMatchMapper(abo, input)
            )
        }
    }

    private class BookmarkMatchMapper(
        private val abo: ExternalAboSession?,
        private val id: Int?
    ) : Function<List<OnlineBookmark>?, Boolean?> {
        override fun apply(input: List<OnlineBookmark>?): Boolean? {
            // Evaluation short-circuits, so without a session or an id the bookmark list is not
            // inspected.
            return abo != null && id != null && input!!.any { it.articleId == id }
        }
    }

    /**
     * A getter, so hasActiveAbo() is called again on every read.
     */
    val hasActiveAbo get() = externalAboRepository.hasActiveAbo()

    private class IdToStringMapper : Function<Int?, String> {
        override fun apply(input: Int?): String {
            return input?.toString() ?: ""
        }
    }
}
