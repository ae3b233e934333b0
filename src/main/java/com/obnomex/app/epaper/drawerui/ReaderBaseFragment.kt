/*
 * Hosts a search box above a nested navigation graph and switches that graph between a resorts
 * list and search results as the phrase changes. Typed text, editor actions and the clear button
 * all feed onSearchPhraseChanged, which navigates and asks the view model to refresh or search.
 * The view model's hint flows back through setupSearchPhrase to rewrite the box. The binding
 * exists only between onCreateView and onDestroyView, and the hint is observed afresh on every
 * onResume.
 */
package com.obnomex.app.epaper.drawerui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes
import com.obnomex.app.base.BaseFragment
import com.obnomex.app.binding.IssueDrawerBinding
import com.obnomex.app.epaper.articles.SearchViewModel
import com.obnomex.app.epaper.drawer.DrawerArticle
import com.obnomex.app.epaper.drawer.DrawerSection
import net.netzindianer.lr.R

/**
 * Subclasses supply the view model and the graph, and the fragment itself listens for clicks,
 * focus changes, editor actions and text changes.
 */
abstract class ReaderBaseFragment
    : BaseFragment()
    , View.OnClickListener
    , View.OnFocusChangeListener
    , TextView.OnEditorActionListener
    , TextWatcher {

    companion object {
        
        const val DEFAULT_STATE = 0
    }

    // Applies the hint once to the search input, then stops observing it.
    private fun setupSearchPhrase(searchPhrase: String) {

        // Removing the observer first means only the first hint delivered after each onResume is
        // applied, and later hint changes wait for the next resume.
        viewModel.hint.removeObservers(viewLifecycleOwner)

        val currentInput = binding.searchInput.text?.toString()
                         ?: ""
        val searchPhraseLength = searchPhrase.length

        // Skips the update when both are empty or already equal. For example, phrase "abc" against
        // input "ab" updates, while "" against "" does not.
        val updateNeeded = (searchPhraseLength != 0 || currentInput.isNotEmpty()) && searchPhrase != currentInput

        if (updateNeeded) {

            val resetStyle = searchPhraseLength == 0

            val textAppearance = if (resetStyle)
                                     R.style.Base_Text_Italic_M
                                 else
                                     R.style.Base_Text_Bold_M

            // An empty hint returns the nested graph to the resorts list, and any other hint shows
            // search results.
            if (searchPhraseLength == 0)
                navigateToResorts()
            else
                navigateToDestination(R.id.search_results_fragment, R.id.to_search_results)

            binding.clearTextButton.visibility = if (searchPhrase.isEmpty())
                                                     View.INVISIBLE
                                                 else
                                                     View.VISIBLE
            with (binding.searchInput) {

                // Detaching the watcher keeps setText from reaching onTextChanged, which would
                // otherwise navigate and search again for the same phrase.
                removeTextChangedListener(this@ReaderBaseFragment)

                setText(searchPhrase)

                addTextChangedListener(this@ReaderBaseFragment)

                setTextAppearance(textAppearance)
            }
        }
    }
    
    abstract val viewModel: SearchViewModel<out DrawerSection, out DrawerArticle>

    protected val navigator by lazy {
        getNavController(R.id.issue_drawer_nav_host_fragment)
    }

    // Navigation graph resource inflated into the nested host in onCreateView.
    abstract val graphId: Int

    private var _binding: IssueDrawerBinding? = null

    // Throws if read before onCreateView or after onDestroyView.
    private val binding get() = _binding!!

    private fun navigateToResorts() {
        navigateToDestination(R.id.resorts_list_fragment, R.id.to_resorts_list)
    }

    // Pops back to the destination if it is already on the back stack, otherwise navigates to it.
    private fun navigateToDestination(@IdRes destinationId: Int, @IdRes actionId: Int) {

        // getBackStackEntry throws when the destination is not on the back stack, and runCatching
        // turns that into false.
        val backStackEntryExists = runCatching {

                                       navigator.getBackStackEntry(destinationId)

                                       true

                                   }.getOrDefault(false)

        if (backStackEntryExists)
            // Pops the entries above the destination but keeps it, so repeated switches do not
            // stack copies of the same screen.
            navigator.popBackStack(destinationId, false)
        else
            navigator.navigate(actionId)
    }

    private fun onSearchPhraseChanged(newPhrase: String) {

        // An empty phrase shows the resorts and reloads them. One or two characters do nothing,
        // and three or more start a search, so "ab" is ignored and "abc" searches.
        if (newPhrase.isEmpty()) {

            navigateToResorts()

            viewModel.refresh()
        } else if (newPhrase.length >= 3) {

            navigateToDestination(R.id.search_results_fragment, R.id.to_search_results)

            viewModel.search(newPhrase)
        }
    }

    override fun onClick(v: View?) {
        when(v) {

            binding.closeButton -> viewModel.showOverlay()

            // Clearing goes through onTextChanged, which switches back to the resorts list and
            // refreshes it.
            binding.clearTextButton -> binding.searchInput.setText("")

            else -> Unit
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        _binding = IssueDrawerBinding.inflate(inflater, container, false)

        // The inner graph must be set before the host shows anything, and null passes no start
        // arguments.
        with (navigator) {

            val innerGraph = navInflater.inflate(graphId)

            setGraph(innerGraph, null)
        }

        with (binding) {

            closeButton.setOnClickListener(this@ReaderBaseFragment)

            clearTextButton.setOnClickListener(this@ReaderBaseFragment)

            searchInput.apply {

                onFocusChangeListener = this@ReaderBaseFragment
                setOnEditorActionListener(this@ReaderBaseFragment)

                addTextChangedListener(this@ReaderBaseFragment)
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {

        v.text?.let(CharSequence::toString)?.let(::onSearchPhraseChanged)

        // Moving focus off the input fires onFocusChange, which calls hideKeyboard.
        binding.focusableView.requestFocus()
        v.clearFocus()

        // Returning true consumes the action, so the default editor handling does not run.
        return true
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) hideKeyboard(v)
    }

    override fun onResume() {
        super.onResume()
        // Each resume adds a new observer, and LiveData hands it the current hint at once before
        // setupSearchPhrase removes it again.
        viewModel.hint.observe(viewLifecycleOwner, ::setupSearchPhrase)
    }

    override fun afterTextChanged(s: Editable?) = Unit

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        // Every keystroke passes through here, so a phrase is ignored until it reaches three
        // characters or is cleared.
        s?.toString()?.let(::onSearchPhraseChanged)

        binding.clearTextButton.visibility = if (s?.isEmpty() == true)
                                                 View.INVISIBLE
                                             else
                                                 View.VISIBLE

        val resetStyle = s?.isEmpty() == true

        if (resetStyle)
            navigateToResorts()

        // Italic for the empty box and bold once text is entered, matching setupSearchPhrase.
        val textAppearance = if (resetStyle)
                                 R.style.Base_Text_Italic_M
                             else
                                 R.style.Base_Text_Bold_M

        with (binding.searchInput) {

            setTextAppearance(textAppearance)
        }
    }
}
