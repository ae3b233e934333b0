/*
 * Base view model for a search screen. It keeps the running search coroutine and exposes page
 * changes, overlay visibility requests and article clicks as LiveData streams of CountedEvent
 * values. Subclasses supply the titles, sections, hint, found articles and the search launch
 * itself. Because it listens for both section and article clicks, adapters can pass taps straight
 * to it.
 */
package com.obnomex.app.epaper.articles

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obnomex.app.epaper.drawer.DrawerArticle
import com.obnomex.app.epaper.drawer.DrawerSection
import com.obnomex.app.intents.ConsumableEvent.CountedEvent
import com.obnomex.app.util.ItemClickListener
import com.obnomex.app.util.OverlayClickListener
import kotlinx.coroutines.Job

abstract class SearchViewModel<T : DrawerSection, R : DrawerArticle> : ViewModel(),
    OverlayClickListener<DrawerSection>, ItemClickListener<DrawerArticle> {

    /**
     * Most recent search job, kept so the next search call can cancel it; it is null before the
     * first search or whenever startSearch returns null.
     */
    private var job: Job? = null
    private val pageEvents = MutableLiveData<CountedEvent<Int>>()
    private val overlayVisibleEvents = MutableLiveData<CountedEvent<Boolean>>()
    val overlayVisible: LiveData<CountedEvent<Boolean>> = overlayVisibleEvents
    private val articleClickEvents = MutableLiveData<CountedEvent<DrawerArticle>>()
    val articleClicks: LiveData<CountedEvent<DrawerArticle>> = articleClickEvents

    fun showOverlay() {
        // Assigning value updates the LiveData synchronously, so this must run on the main thread,
        // unlike setPage and onClick(article), which use postValue.
        overlayVisibleEvents.value = CountedEvent(true)
    }

    override fun onClick(articleId: String) {
    }

    fun search(phrase: String) {
        // Cancels the previous job before launching the next one, so typing "a" and then "ab"
        // leaves only the "ab" job referenced.
        job?.cancel()
        job = startSearch(phrase)
    }

    fun setPage(page: Int) {
        // postValue can be called from any thread, but if several pages are posted before the main
        // thread runs, only the last one is delivered.
        pageEvents.postValue(CountedEvent(page))
    }

    override fun onClick(article: DrawerArticle) {
        articleClickEvents.postValue(CountedEvent(article))
    }

    override fun closeOverlay() {

    }

    val page: LiveData<CountedEvent<Int>>
        get() = pageEvents

    abstract fun refresh()

    abstract val titles: LiveData<List<String>>
    abstract val resorts: LiveData<List<T>>
    abstract val hint: LiveData<String>
    abstract val foundArticles: LiveData<List<R>>

    /**
     * Implementations return the job they launch; returning null leaves nothing for the next
     * search to cancel.
     */
    abstract fun startSearch(phrase: String): Job?

}
