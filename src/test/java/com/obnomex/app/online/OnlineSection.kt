package com.obnomex.app.online

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.obnomex.app.AppHost
import com.obnomex.app.online.article.ui.ArticleFragment
import com.obnomex.app.online.home.ui.NavigationTabFragment
import net.netzindianer.lr.R
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * The online section from the app's start, against the stand-in's online site (stubs/server/Online).
 * Robolectric's WebView loads nothing, so where a page would call the app back (a tapped link, a
 * page starting, a failed load) the test calls the app's web view client as the web engine does.
 */
abstract class OnlineSection {

    protected lateinit var activity: OnlineActivity

    /** A new user's first start, then the online section by its link. */
    protected fun openOnline() {
        AppHost.firstStart()
        activity = AppHost.launch(Intent(Intent.ACTION_VIEW, Uri.parse("lrapp://online"))) as OnlineActivity
    }

    protected fun current(): Fragment =
        (activity.supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    protected fun webView(fragment: Fragment): WebView = fragment.requireView().findViewById(R.id.web_view)

    protected fun client(web: WebView): WebViewClient = shadowOf(web).webViewClient

    protected fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A tap on a link of the first tab's page, then the article page starting in its web view. */
    protected fun openArticle(link: String): ArticleFragment {
        val tab = current().childFragmentManager.fragments.first { it is NavigationTabFragment }
        assertTrue(client(webView(tab)).shouldOverrideUrlLoading(webView(tab), request(link)))
        AppHost.idle()
        val article = current() as ArticleFragment
        val url = article.viewModel.articleUrl.value!!
        client(webView(article)).onPageStarted(webView(article), url, null)
        AppHost.waitFor { article.viewModel.currentArticle.value != null }
        return article
    }

}
