/*
 * Lists the articles found for the current search phrase, with a count line above them. Whenever
 * the view model's hint changes, the fragment resubscribes to foundArticles and pairs each result
 * list with that phrase, so the count line and the list update together. New results are scrolled
 * to the top once the adapter has applied them.
 */
package com.obnomex.app.epaper.drawerui

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.transition.Fade
import com.obnomex.app.base.BaseFragment
import com.obnomex.app.binding.IssueSearchResultsBinding
import com.obnomex.app.epaper.articles.SearchViewModel
import com.obnomex.app.epaper.articles.adapters.ArticleTeaserAdapter
import com.obnomex.app.epaper.drawer.DrawerArticle
import com.obnomex.app.epaper.drawer.DrawerSection
import com.obnomex.app.util.DividerItemDecoration
import net.netzindianer.lr.R

abstract class SearchResultsFragment
    : BaseFragment() {

    companion object {
        
        const val DEFAULT_MODE = 0
    }
    
    abstract val viewModel: SearchViewModel<out DrawerSection, out DrawerArticle>
    
    private var _binding: IssueSearchResultsBinding? = null
    
    // Created once per fragment and reattached to each new view in onCreateView.
    private val resultsAdapter by lazy {
        ArticleTeaserAdapter(viewModel)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    
        enterTransition = Fade(Fade.IN).apply { duration = 200 }
        exitTransition = Fade(Fade.OUT).apply { duration = 200 }
        // Uses 200 ms fades, with a fade-out when the fragment is popped.
        returnTransition = Fade(Fade.OUT).apply { duration = 200 }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        _binding = IssueSearchResultsBinding.inflate(inflater, container, false)

        with (binding) {

            with (searchResultsList) {

                addItemDecoration(DividerItemDecoration(requireContext(), LinearLayout.VERTICAL))

                adapter = resultsAdapter
            }
        }
        
        return binding.root
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // switchMap drops the previous foundArticles subscription on each new hint, so every
        // delivered list is labelled with the latest phrase.
        val searchResults = viewModel

                .hint

                .switchMap { phrase ->

                    viewModel

                            .foundArticles

                            .map { phrase to it }
                }

        searchResults.observe(viewLifecycleOwner) { mapper ->

            val (hint, articles) = mapper

            showSearchResults(hint, articles)
        }
    }

    open fun showSearchResults(phrase: String, searchResults: List<DrawerArticle>) {

        val searchResultsCount = searchResults.size

        with (binding.resultsCountText) {

            // Zero results show a fixed message without the phrase.
            text = if (searchResultsCount == 0) {

                getString(R.string.search_no_results)
            } else {

                val resultsCountTmpl = getString(R.string.search_result, searchResultsCount, phrase)

                SpannableStringBuilder(resultsCountTmpl).apply {

                    // The phrase ends one character before the end of the text.
                    with (resultsCountTmpl.length - phrase.length - 1) {

                        // Worked example: if the formatted text were "3 results for abc." (18
                        // characters) and the phrase "abc", the start is 18 - 3 - 1 = 14 and the
                        // bold span covers indices 14 to 17.
                        setSpan(StyleSpan(Typeface.BOLD), this, this + phrase.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    }
                }
            }
        }

        // The callback runs once the diff is applied, possibly after the view is gone, hence the
        // binding check before scrolling.
        resultsAdapter.submitList(searchResults) { if (_binding != null) scrollToTop() }
    }

    // Throws outside the span between onCreateView and onDestroyView.
    protected val binding: IssueSearchResultsBinding get() = _binding!!
    
    open fun scrollToTop() {
        
        with (binding.searchResultsList) {
            
            // Jumps without animation so that new results start at the first item.
            scrollToPosition(0)
        }
    }
}
