/*
 * Reads one search result object from a streaming Gson reader, keeping its ids, release date, and
 * article, bookmark and section references. Any other key that the app callback lists as valid is
 * stored in a side JSON object; all remaining keys are skipped. The constructor consumes exactly
 * one object, from beginObject to endObject, so the reader must stand at the start of an object.
 * getIssue resolves the document id against the current page config first and the user's issues
 * second.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.obnomex.p4p.core.App;

import app.groups.Issue;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TmgsContentItem {

    protected String itemId;
    protected int documentId;
    protected int pdfPlaceId;
    protected String releaseDateText;
    protected Date releaseDate;
    protected String articleId;
    protected String bookmarkId;
    protected String sectionId;
    protected JSONObject extraValues = new JSONObject();

    public TmgsContentItem(JsonReader reader, final DateFormat parseDateFormat) throws IOException {
        reader.beginObject();

        while(reader.hasNext()) {
            final String name = reader.nextName();

            if (name.equals("id"))
                itemId = reader.nextString();
            else if (name.equals("document_id"))
                documentId =  reader.nextInt();
            else if (name.equals("pdf_place_id"))
                pdfPlaceId = reader.nextInt();
            else if (name.equals("release_date")) {
                // The raw text is kept even when parsing fails, in which case releaseDate stays
                // null.
                releaseDateText = reader.nextString();
                try {
                    releaseDate = parseDateFormat.parse(releaseDateText);
                } catch (final Throwable ignored) {
                }
            }
            else if (name.equals("article_id"))
                articleId = reader.nextString();
            else if (name.equals("hermesId")) {
                // hermesId fills the article id only when no article_id came before it; an
                // article_id that follows overwrites it.
                if (articleId == null)
                    articleId = reader.nextString();
                else
                    reader.skipValue();
            }
            else if (name.equals("bookmarkId"))
                bookmarkId = reader.nextString();
            else if (name.equals("section_id"))
                sectionId = reader.nextString();
            else {
                boolean handled = false;

                final String[] validKeys = TmgsManager.get().getAppCallback().getValidKeysForTMGSContent();
                if (validKeys != null) {
                    for (final String k : validKeys) {
                        // Keys match case-insensitively but are stored under their JSON spelling,
                        // and getExtraValue looks up the exact key, so callers must use that
                        // spelling.
                        if (k.equalsIgnoreCase(name)) {
                            handled = true;
                            break;
                        }
                    }
                }

                if (handled) {
                    try {
                        extraValues.put(name, reader.nextString());
                    } catch (final JSONException e) {
                    }
                } else {
                    // Skipping the value keeps the reader positioned on the next name.
                    reader.skipValue();
                }
            }
        }
        reader.endObject();
    }

    public String getArticleId() {
        return articleId;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public String getId() {
        return itemId;
    }

    public Issue getIssue() {
        try {
            // Any failure in either lookup gives null, the same result as finding no match.
            Issue res = App.getInstance().getCurrentAppContext().getPageConfig().getDocument(documentId);

            if (res != null) return res;

            res = App.getInstance().getUserIssuesManager().getUserIssuesModel().getIssue(documentId);

            if (res != null) return res;
        } catch (Throwable t) {
            return null;
        }

        return null;
    }

    public int getDocumentId() {
        return documentId;
    }

    public String getExtraValue(String key) {
        return extraValues.optString(key, null);
    }
}
