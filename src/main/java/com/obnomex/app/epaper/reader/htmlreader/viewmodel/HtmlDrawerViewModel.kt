/*
 * Backs a drawer that lists resorts from the repository's live data, tracks which drawer titles
 * are selected, and searches articles by text. onClick toggles a title in an insertion-ordered set
 * and republishes it as a list. startSearch scans on the injected dispatcher and then posts the
 * phrase and the results; refresh clears both. The search reads the repository's html cache only
 * while holding the repository mutex.
 */
package com.obnomex.app.epaper.reader.htmlreader.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.obnomex.app.epaper.articles.SearchViewModel
import com.obnomex.app.epaper.drawer.DrawerSection
import com.obnomex.app.epaper.reader.model.html.HtmlArticle
import com.obnomex.app.epaper.reader.model.html.HtmlResort
import com.obnomex.app.repository.HtmlMediaRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class HtmlDrawerViewModel(
  private val htmlMediaRepository: HtmlMediaRepository,
  private val defaultDispatcher: CoroutineDispatcher
) :
  SearchViewModel<HtmlResort, HtmlArticle>() {

  private val resortsLive = htmlMediaRepository.resortsLiveData

  /**
   * LinkedHashSet keeps titles in the order they were first selected and rejects duplicates, so
   * each title appears at most once in the published list.
   */
  private val selectedTitles = LinkedHashSet<String>()
  private val selectedTitlesMutable = MutableLiveData(selectedTitles.toList())
  private val selectedTitlesLive: LiveData<List<String>> = selectedTitlesMutable

  override fun refresh() {
    // Called on the main thread, so setValue is used and observers see the cleared hint and
    // results at once.
    searchPhraseMutable.value = ""
    searchResultsMutable.value = emptyList()
  }

  override val titles: LiveData<List<String>> get() = selectedTitlesLive

  override val resorts: LiveData<List<HtmlResort>> get() = resortsLive

  override fun onClick(resort: DrawerSection) {
    // add returns false when the title is already present, so a second click removes it: clicking
    // A, then B, gives [A, B], and clicking A again gives [B].
    if (!selectedTitles.add(resort.drawerTitle))
      selectedTitles.remove(resort.drawerTitle)
    // Skipped when the resort list has no value yet.
    resorts.value?.let { setPage(it.indexOf(resort)) }
    // toList publishes a snapshot, so later changes to the set do not alter the list observers
    // already hold.
    selectedTitlesMutable.value = selectedTitles.toList()
  }

  private val searchPhraseMutable = MutableLiveData<String>()
  private val searchPhraseLive: LiveData<String> = searchPhraseMutable

  override val hint: LiveData<String> get() = searchPhraseLive

  private val searchResultsMutable = MutableLiveData<List<HtmlArticle>>()
  private val searchResultsLive: LiveData<List<HtmlArticle>> = searchResultsMutable

  override val foundArticles: LiveData<List<HtmlArticle>> get() = searchResultsLive

  /**
   * Matching ignores case. Because the work runs off the main thread, results go out through
   * postValue, not setValue.
   */
  override fun startSearch(phrase: String): Job = viewModelScope.launch(defaultDispatcher) {
    val list = ArrayList<HtmlArticle>()
    resorts.value?.forEach { resort ->
      resort.articles.forEach { article ->
        // Headline or subtitle match first; otherwise look into the cached article text under the repository lock
        if (article.headline.contains(phrase, true) || article.subtitle.contains(phrase, true)) {
          list.add(article)
        } else {
          // The lock is taken once per article that fails the headline and subtitle check, not
          // once for the whole scan.
          htmlMediaRepository.mutex.withLock {
            val htmlCache = htmlMediaRepository.htmlCache[article.id]
            if (htmlCache != null && htmlCache.contains(phrase, true))
              list.add(article)
          }
        }
      }
    }
    // The phrase is posted before the results, so the hint can be updated ahead of the list.
    searchPhraseMutable.postValue(phrase)
    searchResultsMutable.postValue(list)
  }
}
