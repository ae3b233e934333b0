/*
 * Backs the PDF reader's drawer: the resort list and the article search. Resorts come from the
 * content repository. Selection, phrase, results, titles and saved list states are kept in the
 * wrapped ReaderSearchViewModel. Clicking a resort toggles it and, when it becomes selected, moves
 * to its page. startSearch scans every article's JSON values on the default dispatcher and then
 * publishes the phrase and the results. The fragments save and restore their list layout state by
 * string key through saveState and restoreState.
 */
package com.obnomex.app.epaper.reader.pdfreader.viewmodel

import android.os.Parcelable
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.obnomex.app.epaper.pdfreader.ReaderSearchViewModel
import com.obnomex.app.epaper.articles.SearchViewModel
import com.obnomex.app.epaper.drawer.DrawerSection
import com.obnomex.app.epaper.reader.model.pdf.PdfArticle
import com.obnomex.app.epaper.reader.model.pdf.PdfResort
import com.obnomex.app.repository.ContentListHolder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PdfDrawerViewModel(
    private val pdfMediaRepository: ContentListHolder,
    private val drawerStateHolder: ReaderSearchViewModel,
    private val defaultDispatcher: CoroutineDispatcher
) : SearchViewModel<PdfResort, PdfArticle>() {


    override val resorts: LiveData<List<PdfResort>> = pdfMediaRepository.pdfResorts

    override val titles: LiveData<List<String>> = drawerStateHolder.resortTitles

    fun clearSelection() {
        drawerStateHolder.clear()
    }

    /**
     * Expects a PdfResort, and the cast fails for any other section. The page changes only when
     * the toggle leaves the resort selected, and then it moves to the resort's position in
     * pdfResortList.
     */
    override fun onClick(resort: DrawerSection) {

        val selected = drawerStateHolder.toggleResort(resort as PdfResort)
            if (selected) {
                setPage(pdfMediaRepository.pdfResortList.indexOf(resort))
            }
    }

    override val hint: LiveData<String> = drawerStateHolder.phrase

    override fun refresh()  {
        drawerStateHolder.setPhrase("")
        drawerStateHolder.setResults(listOf())
    }

    override val foundArticles: LiveData<List<PdfArticle>> = drawerStateHolder.results!!

    /**
     * An empty phrase matches every article that has a non-empty value, since contains("") is
     * true. Example: the phrase "rain" matches the value "Heavy Rainfall" because case is ignored.
     */
    override fun startSearch(phrase: String):Job {
          return viewModelScope.launch(defaultDispatcher) {
              val result = mutableListOf<PdfArticle>()
              // Iterates copies of the resort and article lists made by toList.
              pdfMediaRepository.pdfResortList.toList().forEach { resort ->
                  for (article in resort.articles.toList()) {
                      val articleJson = article.articleJson
                      // an article matches once any non-empty content value contains the phrase
                      for (key in articleJson.json.keys()) {
                          val string = articleJson.json.optString(key, "")
                          if (string.isNotEmpty() && string.contains(phrase, ignoreCase = true)) {
                              result.add(article)
                              break
                          }
                      }
                  }
              }
            // Phrase and results are published only after the whole scan, so observers never see a
            // partly built list.
            drawerStateHolder.setPhrase(phrase)
            drawerStateHolder.setResults(result.toList())
        }
    }

    /**
     * Returns null when nothing was saved under the key, and the search fragment then scrolls to
     * the top instead.
     */
    fun restoreState(key: String):Parcelable? {
       return drawerStateHolder.popParcelable(key)
    }

    fun saveState(key: String, state: Parcelable) {
        drawerStateHolder.saveParcelable(key, state)
    }

}
