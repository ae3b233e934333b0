/*
 * Holds the PDF reader's search state: the selected resort titles, the search phrase and the
 * article results, each exposed as LiveData, plus a Bundle that keeps parcelable states under
 * string keys. toggleResort and clear set values directly, so they must run on the main thread.
 * setPhrase and setResults post their values, so they can be called from any thread.
 */
package com.obnomex.app.epaper.pdfreader

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obnomex.app.epaper.reader.model.pdf.PdfArticle
import com.obnomex.app.epaper.reader.model.pdf.PdfResort

class ReaderSearchViewModel {
    /**
     * The Bundle is created on first access.
     */
    private val stateBundle: Bundle by lazy { Bundle() }
    private fun getState() = stateBundle
    private val selectedResortTitles: MutableSet<String> = mutableSetOf()
    private val resortTitlesData = MutableLiveData<List<String>>()
    private val phraseData = MutableLiveData<String>()
    private val phraseLive: LiveData<String>
    private val articleResultsData = MutableLiveData<List<PdfArticle>>()
    /**
     * Declared nullable but assigned in init, so results never returns null.
     */
    private val articleResultsLive: LiveData<List<PdfArticle>>?

    init {
        phraseLive = phraseData
        articleResultsLive = articleResultsData
    }

    /**
     * Uses setValue, which LiveData allows only on the main thread. It resets the saved states as
     * well as the search data.
     */
    fun clear() {
        getState().clear()
        selectedResortTitles.clear()
        resortTitlesData.value = emptyList()
        phraseData.value = ""
        articleResultsData.value = emptyList()
    }

    val resortTitles: LiveData<List<String>>
        get() = resortTitlesData

    val phrase: LiveData<String>
        get() = phraseLive

    val results: LiveData<List<PdfArticle>>?
        get() = articleResultsLive

    // Returns the saved state for the key once; it is removed afterwards
    fun popParcelable(key: String): Parcelable? {
        val p = getState().getParcelable<Parcelable>(key)
        if (p != null) getState().remove(key)
        return p
    }

    fun saveParcelable(key: String, state: Parcelable) {
        getState().putParcelable(key, state)
    }

    // Adds the resort to the selection or removes it if it was selected; returns true when added
    fun toggleResort(resort: PdfResort): Boolean {
        // Set.add returns false when the title is already present. That title is then removed, so
        // a second toggle of the same resort returns false.
        val did = selectedResortTitles.add(resort.title)
        if (!did) selectedResortTitles.remove(resort.title)
        // Publishes a fresh list copy of the current selection.
        resortTitlesData.value = selectedResortTitles.toList()
        return did
    }

    fun setPhrase(phrase: String) {
        // postValue may be called from any thread. If several posts arrive before the main thread
        // runs, only the last one is delivered.
        phraseData.postValue(phrase)
    }

    fun setResults(results: List<PdfArticle>) {
        articleResultsData.postValue(results)
    }
}
