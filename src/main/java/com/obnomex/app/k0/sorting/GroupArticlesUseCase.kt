/*
 * Collects the articles of a PdfMedia that have a category, page by page, and groups them into one
 * PdfResort per category title. It then stores the resorts and articles in the repository.
 */
package com.obnomex.app.k0.sorting

import com.obnomex.app.epaper.reader.model.pdf.PdfResort
import com.obnomex.app.usecases.base.CoroutineUseCase
import com.obnomex.app.repository.ContentListHolder
import app.template.PdfMedia
import kotlinx.coroutines.CoroutineDispatcher

/*
 * Use case for article grouping based on category metadata.
 */
class GroupArticlesUseCase(
    pdfMediaRepository: ContentListHolder,
    defaultDispatcher: CoroutineDispatcher
) : CoroutineUseCase<PdfMedia, Unit>(defaultDispatcher) {

    private val repository = pdfMediaRepository
    /**
     * Both lists are cleared at the start of each execute, so results do not pile up across calls.
     */
    private val resorts = ArrayList<PdfResort>()
    private val articles = ArrayList<PdfMedia.ArticleItem2>()

    override suspend fun execute(pdfMedia: PdfMedia) {
        resorts.clear()
        articles.clear()
        for (i in 0 until pdfMedia.pageCount) {
            val contentItems = pdfMedia.getMediaForPage(i)
            // Pages without media, items that are not articles, and articles with a missing or
            // empty "category" are skipped.
            if (contentItems == null) {
                continue
            }
            for (contentItem in contentItems) {
                if (contentItem !is PdfMedia.ArticleItem) {
                    continue
                }

                val categoryName = contentItem.json.optString("category", "")
                if (categoryName.isEmpty()) {
                    continue
                }

                articles.add(contentItem)

                // Resorts keep the order in which their category is first seen. For example,
                // articles on pages 0, 1 and 2 with categories Sport, Local and Sport give [Sport
                // with 2 articles, Local with 1].
                var resort = resorts.firstOrNull { p -> (p.title == categoryName) }
                if (resort == null) {
                    resort = PdfResort(categoryName)
                    resorts.add(resort)
                }
                resort.insertArticle(contentItem)
            }
        }

        repository.setPdfResorts(resorts)
        repository.setContentItems(articles)
    }

}
