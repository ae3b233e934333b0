/*
 * Reads an issue's content.xml into resorts and articles with TikXml, then publishes them through
 * LiveData and plain lists. loadIssue has to run first: it sets the issue id and the parsed data
 * that every other method reads. loadArticlesHtmlText walks resortList, pulls the article text out
 * of each HTML file and caches it per article id. createAudioContentResolver turns the parsed
 * resorts into audio sections. ArticleIndexComparator sorts audio items by article order.
 */
package com.obnomex.app.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.groups.Issue
import app.download.Download
import com.obnomex.app.epaper.reader.model.html.HtmlArticle
import com.obnomex.app.epaper.reader.model.html.HtmlResort
import com.obnomex.app.epaper.reader.model.html.HtmlResorts
import com.obnomex.audio.content.AudioContentItem
import com.obnomex.audio.content.P4PAudioItemContentResolver
import com.obnomex.util.StringUtils
import com.tickaroo.tikxml.TikXml
import java.io.File
import java.util.Comparator
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.buffer
import okio.source

class HtmlMediaRepository(
    private val tikXml: TikXml,
    private val defaultDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher
) {

    private var _issueId: Int? = null
    /**
     * Throws NullPointerException until loadIssue has assigned _issueId.
     */
    val issueId: Int
        get() = _issueId!!

    /**
     * Assigned only after a successful parse in loadIssue, which sets _issueId first, so issueId
     * is safe to read whenever this is non-null.
     */
    private var resorts: HtmlResorts? = null
    /**
     * Built once; later calls to createAudioContentResolver return this same instance without
     * rebuilding it.
     */
    var audioContentResolver: P4PAudioItemContentResolver? = null
        private set

    private val resortsMutable = MutableLiveData<List<HtmlResort>>()
    val resortsLiveData: LiveData<List<HtmlResort>> = resortsMutable

    val resortList: MutableList<HtmlResort> = ArrayList()

    private val articlesMutable = MutableLiveData<List<HtmlArticle>>()
    val articlesLiveData: LiveData<List<HtmlArticle>> = articlesMutable

    private val articleList = ArrayList<HtmlArticle>()
    val articles: List<HtmlArticle>
        get() = articleList

    /**
     * In this class every read and write of htmlCache, which maps article ids to plain text, is
     * made while holding this mutex.
     */
    val mutex = Mutex()
    val htmlCache = HashMap<String, String>()

    suspend fun createAudioContentResolver(): P4PAudioItemContentResolver? = withContext(defaultDispatcher) {
        val htmlResorts = this@HtmlMediaRepository.resorts
        if (this@HtmlMediaRepository.audioContentResolver == null && htmlResorts != null) {

            val audioContentResolver = ArrayList<P4PAudioItemContentResolver.ContentSection>()

            // Adds one section per article, resort by resort and in article order. The section
            // order therefore matches the order of articleList.
            for (resort in htmlResorts.pages) {
                for (article in resort.articles) {
                    audioContentResolver.add(
                        P4PAudioItemContentResolver.ContentSection(
                            article.id, article.headline, article.subtitle,
                            article.teaser, resort.title, null
                        )
                    )
                }
            }

            audioContentResolver.size
            this@HtmlMediaRepository.audioContentResolver = P4PAudioItemContentResolver(
                audioContentResolver,
                "html_$issueId"
            )
        }
        return@withContext this@HtmlMediaRepository.audioContentResolver
    }

    // Position of the item's article in the loaded issue, or -1 if it is not part of it
    private fun indexOfArticle(item: AudioContentItem): Int {
        // indexOfFirst gives -1 when no article matches.
        return articleList.indexOfFirst { item.matchesId(it.id) }
    }

    suspend fun loadArticlesHtmlText(issueDir: Download): Unit = withContext(ioDispatcher) {
        "loadArticlesHtmlText | issueDir: $issueDir"
        for (resort in resortList) {
            resort.title
            for (article in resort.articles) {
                // Failures are caught per article, so one unreadable file does not stop the rest
                // of the loop.
                try {
                    // The lock covers only the map lookup, not the file I/O. Articles already
                    // cached are skipped, so a repeated call reads only the missing ones.
                    val cached = mutex.withLock {
                        htmlCache[article.id]
                    }
                    if (cached == null) {
                        // article.path is resolved against the issue directory. A missing file is
                        // not cached, so the next call tries it again.
                        val textsFile = File(issueDir.directory.absolutePath, article.path)
                        if (textsFile.exists()) {
                            article.id
                            val doc = StringUtils.readFileToString(textsFile)
                            // Keeps only the element with class article__text, then strips its
                            // tags and trims whitespace.
                            val sectionTB = StringUtils.extractElementByClass(doc, "article__text")
                            val str = StringUtils.removeHtmlTags(sectionTB).trim()
                            mutex.withLock {
                                htmlCache[article.id] = str
                            }
                        }
                    }
                } catch (e: Throwable) {
                    "loadArticlesHtmlText | error: $e"
                    e.printStackTrace()
                }
            }
        }
        mutex.withLock {
            htmlCache.size
        }
    }

    suspend fun loadIssue(issue: Issue, issueDir: Download): Unit = withContext(ioDispatcher) {
        "loadIssue | $issue".toString()
        // Set before parsing, so issueId reflects this issue even if content.xml is missing or
        // fails to parse.
        _issueId = issue.id

        try {
            val xmlFile = File(issueDir.directory.absolutePath + "/content.xml")
            xmlFile.absolutePath
            // Returning here leaves the resorts, lists and LiveData from any earlier issue
            // unchanged.
            if (!xmlFile.exists()) return@withContext
            val xmlSource = xmlFile.source().buffer()
            // use closes the file source after reading, even if parsing throws.
            val parsedResorts = xmlSource.use { tikXml.read(it, HtmlResorts::class.java) }
            this@HtmlMediaRepository.resorts = parsedResorts

            parsedResorts.pages.size
            // postValue is used because this runs on the IO dispatcher; observers receive the
            // value later on the main thread.
            this@HtmlMediaRepository.resortsMutable.postValue(parsedResorts.pages)
            resortList.clear()
            resortList.addAll(parsedResorts.pages)

            val articles = parsedResorts.pages.flatMap { it.articles }
            this@HtmlMediaRepository.articlesMutable.postValue(articles)

            this@HtmlMediaRepository.articleList.clear()
            this@HtmlMediaRepository.articleList.addAll(articles)

        } catch (e1: Throwable) {
            "loadIssue | parsing error: $e1"
            e1.printStackTrace()
        }
    }

    /**
     * Posts the current values again so observers are notified anew. A LiveData that was never set
     * is skipped.
     */
    fun refreshLiveData() {
        resortsMutable.value?.let {
            resortsMutable.postValue(it)
        }
        articlesMutable.value?.let {
            articlesMutable.postValue(it)
        }
    }

    suspend fun parseAudioItems(items: List<AudioContentItem>): List<AudioContentItem> =
        withContext(defaultDispatcher) {
            // sortedWith is stable, so items with equal indexes keep their input order.
            items.sortedWith(ArticleIndexComparator()).also {
                it.size
            }
        }

    // Orders audio items by the position of their article in the issue
    private inner class ArticleIndexComparator : Comparator<AudioContentItem> {

        override fun compare(o1: AudioContentItem, o2: AudioContentItem): Int {
            // With articles a, b, c, an item matching c gets 2 and an item matching none gets -1.
            // The unmatched item therefore sorts first.
            return indexOfArticle(o1) compareTo indexOfArticle(o2)
        }
    }
}
