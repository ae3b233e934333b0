/*
 * Holds a saved reference to an article result, an entry known by ids, or a page of an issue, each
 * with a kind code and a creation time in seconds. The three constructors fill different subsets
 * of fields and each computes hashValue once from the fields that identify the bookmark. Equality
 * and hashing use the same six fields: page, document id, place id, timestamp, article id and
 * kind; title, subtitle, item, issue and tag never affect them.
 */
package com.obnomex.p4p.tmgs;

import app.groups.Issue;

import app.types.ProductTypes;

import java.util.Objects;

public class TmgsBookmark {

    protected String articleId;
    protected int pdfPlaceId = -1;
    protected int documentId = -1;
    protected int page;
    protected long timestampSeconds;
    protected Object tag;
    protected int kind;
    protected Issue issue;
    protected String title;
    protected String subtitle;
    protected TmgsContentItem item;
    protected int hashValue;

    public TmgsBookmark(final TmgsContentItem item) {
        this.item = item;
        this.articleId = item.articleId;
        this.documentId = item.documentId;
        this.pdfPlaceId = item.pdfPlaceId;
        this.kind = 3;

        // Stores the current time in whole seconds, for example 12,345 ms gives 12 s, so two
        // bookmarks of the same item created within one second compare equal.
        this.timestampSeconds = TmgsManager.get().getTimestampMillis() / 1000L;
        // Computed once here; a later change to an identifying field does not update it.
        this.hashValue = Math.abs(hashCode());
    }

    public TmgsBookmark(final int kind, final int documentId, final String articleId, final int placeId, final long timestampSeconds) {
        this.documentId = documentId;
        this.articleId = articleId;
        this.pdfPlaceId = placeId;
        this.kind = kind;
        this.timestampSeconds = timestampSeconds;
        this.hashValue = Math.abs(hashCode());
    }

    public TmgsBookmark(final int kind, final Issue issue, final int page, final long timestampSeconds, final String title) {
        this.issue = issue;
        this.documentId = issue.getId();
        this.pdfPlaceId = issue.getPdfPlaceId();
        this.page = page;
        this.kind = kind;
        this.timestampSeconds = timestampSeconds;
        this.title = title;
        this.subtitle = issue.getDisplayName();
        this.hashValue = Math.abs(hashCode());
    }

    public TmgsContentItem getItem() {
        return item;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getPageLabel() {
        return issue == null ? null : issue.getPageLabel(page);
    }

    public int getPdfPlaceId() {
        return pdfPlaceId;
    }

    public int getDocumentId() {
        // Prefers the id of the live item or issue over the stored field, whereas equals and
        // hashCode use the stored field.
        if (item != null) return item.documentId;

        if (issue != null) return issue.getId();

        return documentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TmgsBookmark.class != o.getClass()) return false;

        final TmgsBookmark pdf = (TmgsBookmark)o;

        return (page == pdf.page &&
                (documentId == pdf.documentId) &&
                (pdfPlaceId == pdf.pdfPlaceId) &&
                (timestampSeconds == pdf.timestampSeconds) &&
                Objects.equals(articleId, pdf.articleId) &&
                (kind == pdf.kind));
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(final Object value) {
        this.tag = value;
    }

    @Override
    public int hashCode() {

        final long[] values = new long[] {
                page,
                documentId,
                pdfPlaceId,
                timestampSeconds,
                articleId == null ? 0L : articleId.hashCode(),
                ProductTypes.hashOf(kind)
        };

        long result = 1;
        for (long element : values) {
            // Folds the values with the multiplier 31 in long arithmetic; the final cast keeps
            // only the low 32 bits.
            result = 31 * result + element;
        }

        return (int) result;
    }
}
