/*
 * Shows an issue's HTML articles as swipeable pages, with a toolbar for back, drawer, share,
 * bookmark, text-to-speech and a context menu. An activity-scoped view model holds the article
 * list, the current index, and the bookmark and audio state. The fragment passes page changes and
 * button taps to it, and reflects its LiveData back into button states and analytics. All view
 * getters read from rootView, which exists only from onCreateView to onDestroyView. Page-callback
 * and fragment-listener registration are tied to onStart and onStop.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.articles

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.transition.MaterialSharedAxis
import com.obnomex.app.epaper.overview.adapter.ArticleAdapter
import com.obnomex.app.epaper.tts.options.TtsOptionsDialog
import com.obnomex.app.epaper.reader.htmlreader.ui.HtmlReaderFragment
import com.obnomex.app.epaper.reader.htmlreader.ui.articles.contextmenu.HtmlContextMenuFragment
import com.obnomex.app.epaper.reader.htmlreader.viewmodel.HtmlReaderViewModel
import com.obnomex.app.epaper.reader.model.html.HtmlArticle
import com.obnomex.app.main.common.InfoDialogFragment
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.FragmentListenerRegistry
import com.obnomex.app.util.DialogType
import com.obnomex.app.util.ui.FragmentListener
import com.obnomex.app.util.ui.ReselectListener
import net.netzindianer.lr.R

class HtmlArticlesFragment : HtmlArticlesHiltFragment(), ReselectListener, FragmentListener, FragmentListenerRegistry.FragmentListener,
    View.OnClickListener {

    private val viewModel: HtmlReaderViewModel by activityViewModels()

    /**
     * Read once, on first access, from the fragment arguments under the key resource string, with
     * a default when the argument is missing.
     */
    private val articleId: String by lazy { requireArguments().getString(getString(R.string.key_article_id), "") }

    /**
     * Each getter runs findViewById on every access and throws through !! once rootView has been
     * cleared.
     */
    private val backButton: View get() = rootView!!.findViewById(R.id.back_button)
    private val menuButton: View get() = rootView!!.findViewById(R.id.menu_button)
    private val shareButton: View get() = rootView!!.findViewById(R.id.share_button)
    private val bookmarkButton: View get() = rootView!!.findViewById(R.id.bookmark_button)
    private val ttsButton: View get() = rootView!!.findViewById(R.id.tts_button)
    private val articlesViewPager: ViewPager2 get() = rootView!!.findViewById(R.id.articles_view_pager)
    private val contextMenuButton: View get() = rootView!!.findViewById(R.id.context_menu_button)

    private var rootView: View? = null

    lateinit var trackingManager: AnalyticsTracker2


    private lateinit var articlesAdapter: ArticleAdapter
    /**
     * Set after the first jump, so later list emissions in this instance do not pull the pager
     * back to the requested article.
     */
    private var scrolledToArticle = false


    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Keeps the view model's current index in step with whichever page the user lands on.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            viewModel.setCurrentArticleIdx(position)
        }
    }

    private fun updateTrackingEntity(article : HtmlArticle){
        // Strips the HTML markup so the screen view is tracked under a plain-text headline; the
        // ressort falls back to an empty string when no name is found.
        val headline = Html.fromHtml(article.headline, Html.FROM_HTML_MODE_COMPACT).toString()
        val ressort = viewModel.findRessortName(article).orEmpty()
        trackingManager.updateArticleContentEntityFromId(article.id, ressort, viewModel.issue.date)
        trackingManager.trackScreenView(headline)
    }

    private fun scrollToArticle(articleId: String, smoothScroll: Boolean) {
        // Yields -1 when the list is not loaded yet or no article has that id.
        val index = viewModel.articlesList.value?.indexOfFirst { it.id == articleId } ?: -1
        articlesViewPager.setCurrentItem(index, smoothScroll)
    }

    override fun onFragmentSelected(fragment: Fragment) {
        when (fragment) {
            is TtsOptionsDialog -> {
                ttsButton.isActivated = false
            }
        }
    }

    override fun onFragmentChanged(fragment: Fragment?) {
        when (fragment) {
            is TtsOptionsDialog -> {
                // Touches the button only while the fragment still has a view, because the getter
                // would throw after onDestroyView.
                if (view?.findViewById<View>(R.id.tts_button) != null) ttsButton.isActivated =
                    true
            }
            is InfoDialogFragment -> {
                // Only for the login-success dialog: once it is dismissed, the bookmark recorded
                // as pending by the bookmark tap is applied.
                if (fragment.tag == DialogType.LOGIN_SUCCESSFUL.label) {
                    fragment.addDismissListener(object : InfoDialogFragment.DismissListener {
                        override fun onDialogDismissed(fragment: DialogFragment) {
                            viewModel.togglePendingBookmark()
                        }
                    })
                }
            }
        }
    }

    override fun onClick(view: View?) {
        // Each branch compares the clicked view with a freshly looked-up button, so this works
        // only while rootView is set.
        when (view) {
            backButton -> requireActivity().onBackPressed()
            menuButton -> viewModel.openDrawer()
            bookmarkButton -> {
                // When hasActiveAbo is false, the tap only stores the current page as a pending
                // bookmark; it is toggled later through the login dialog path.
                if (!viewModel.hasActiveAbo) viewModel.setPendingBookmark(articlesViewPager.currentItem) else {
                    // The activated state mirrors isBookmarked, and the dialog is chosen before
                    // toggling. So an already-bookmarked article shows the removal message.
                    if (bookmarkButton.isActivated) {
                        DialogType.showDialog(DialogType.ARTICLE_BOOKMARK_REMOVED)
                    } else if (!bookmarkButton.isActivated) {
                        DialogType.showDialog(DialogType.ARTICLE_BOOKMARKED)
                    }
                    viewModel.toggleBookmark(articlesViewPager.currentItem)
                }
            }
            shareButton -> viewModel.shareArticle()

            // isSelected is true when there is no current audio item (see the observer below), so
            // in that case the tap only shows the not-available dialog.
            ttsButton -> {
                if (!ttsButton.isSelected) HtmlReaderFragment().show(
                    requireActivity().supportFragmentManager,
                    "TTSOptionsDialogFragment"
                ) else if (ttsButton.isSelected) {
                    DialogType.showDialog(DialogType.TTS_NOT_AVAILABLE)
                }
            }
            contextMenuButton -> {
                HtmlContextMenuFragment().show(
                    requireActivity().supportFragmentManager,
                    "ContextMenuFragment"
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_html_articles, container, false)
        this.rootView = rootView
        backButton.setOnClickListener(this)
        menuButton.setOnClickListener(this)
        shareButton.setOnClickListener(this)
        bookmarkButton.setOnClickListener(this)
        contextMenuButton.setOnClickListener(this)
        ttsButton.setOnClickListener(this)

        // Restores the highlight after recreation if the options dialog, found by the tag used
        // when showing it, is still attached.
        ttsButton.isActivated =
            requireActivity().supportFragmentManager.findFragmentByTag("TTSOptionsDialogFragment") != null

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference so the old view hierarchy can be freed; every view getter fails from
        // here until the next onCreateView.
        rootView = null
    }

    override fun onReselected(extras: Bundle?) {
        // Extras use the same key as the arguments, and a reselect scrolls smoothly instead of
        // jumping.
        extras?.let {
            scrollToArticle(it.getString(getString(R.string.key_article_id), ""), true)
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregistration in onStop so callbacks never arrive while the fragment is
        // stopped.
        registerOnActivityFragmentAttachedListener(this)
        articlesViewPager.registerOnPageChangeCallback(pageChangeCallback)
        articlesViewPager.isVisible = true
    }

    override fun onStop() {
        super.onStop()
        articlesViewPager.isVisible = false
        articlesViewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        unregisterOnActivityFragmentAttachedListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Built with whatever list the view model holds right now, possibly null; later lists
        // arrive through the observer below.
        articlesAdapter = ArticleAdapter(this, viewModel.articlesList.value)
        articlesViewPager.apply {
            adapter = articlesAdapter
            // Keeps one neighbouring page on each side built ahead of a swipe.
            offscreenPageLimit = 1
        }

        viewModel.currentAudioItem.observe(viewLifecycleOwner) {
            ttsButton.isSelected = it == null
        }

        viewModel.isBookmarked.observe(viewLifecycleOwner, bookmarkButton::setActivated)

        viewModel.currentArticle.observe(viewLifecycleOwner, ::updateTrackingEntity)

        viewModel.articlesList.observe(viewLifecycleOwner) {
            // The adapter is refreshed before scrolling so the pager already has the pages the
            // target index points into.
            articlesAdapter.updateArticles(it)

            // Jump to the requested article only once, on first creation
            if (savedInstanceState == null && !scrolledToArticle) {
                scrollToArticle(articleId, false)
                scrolledToArticle = true
            }
        }
    }
}
