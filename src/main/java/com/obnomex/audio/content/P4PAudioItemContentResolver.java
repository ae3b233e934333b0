/*
 * Builds an ordered list of article sections from a PDF media object and uses that order to filter
 * and sort audio items. Sections are collected page by page in article order, and each reads its
 * texts from article attributes with fallbacks. An item's position is the index of the first
 * section whose id it matches. Resolvers compare equal by resolver id, which is pdf_ followed by
 * the document id when built from media. They are written to a Parcel as their section list.
 */
package com.obnomex.audio.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import app.template.PdfMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class P4PAudioItemContentResolver implements Parcelable {

    public static class ContentSection {

        private String contentId, title, subtitle, teaser, resort, imagePath;

        public ContentSection(String contentId, String title, String subtitle, String teaser, String resort, String imagePath) {
            this.contentId = contentId;
            this.title = title;
            this.subtitle = subtitle;
            this.teaser = teaser;
            this.resort = resort;

            this.imagePath = null;
        }

        /**
         * Each text attribute is HTML-stripped and trimmed when non-empty. Subtitle falls back to
         * topline, and teaser falls back to body, which is only trimmed and keeps its markup.
         */
        public ContentSection(PdfMedia.ArticleItem sec, PdfMedia media) {

            contentId = sec.getId();

            String s = sec.getAttribute("title");
            if (s != null && s.length() > 0) {
                title = Html.fromHtml(s).toString().trim();
            }

            s = sec.getAttribute("subtitle");
            if (s != null && s.length() > 0) {
                subtitle = Html.fromHtml(s).toString().trim();
            }

            if (subtitle == null || subtitle.length() == 0) {
                s = sec.getAttribute("topline");
                if (s != null && s.length() > 0) {
                    subtitle = Html.fromHtml(s).toString().trim();
                }
            }

            s = sec.getAttribute("teaser");
            if (s != null && s.length() > 0) {
                teaser = Html.fromHtml(s).toString().trim();
            }

            if (teaser == null || teaser.length() == 0) {
                s = sec.getAttribute("body");
                if (s != null && s.length() > 0) {
                    teaser = s.trim();
                }
            }

            // The alternative spelling ressort is used when resort is missing or empty; unlike the
            // other texts it is stored without HTML stripping.
            s = sec.getAttribute("resort");
            resort = s;

            if (resort == null || resort.isEmpty()) {
                s = sec.getAttribute("ressort");
                resort = s;
            }

            // The image attribute names a file relative to the media directory; the absolute path
            // is kept only if that file exists.
            s = sec.getAttribute("image");
            if (s != null) {
                File cacheDir = media.getMediaDir();
                File imgFile = new File(cacheDir, s);

                if (imgFile.exists()) {
                    imagePath = imgFile.getAbsolutePath();
                }
            }
        }

        /**
         * Reads the fields in exactly the order writeFields writes them, so the two must change
         * together.
         */
        ContentSection(Parcel in) {
            contentId = in.readString();
            title = in.readString();
            subtitle = in.readString();
            teaser = in.readString();
            resort = in.readString();
            imagePath = in.readString();
        }

        public String getImagePath() {
            return imagePath;
        }

        public String getContentId() {
            return contentId;
        }

        public String getResort() {
            return resort;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getTeaser() {
            return teaser;
        }

        public String getTitle() {
            return title;
        }

        public void writeFields(Parcel out) {
            out.writeString(contentId);
            out.writeString(title);
            out.writeString(subtitle);
            out.writeString(teaser);
            out.writeString(resort);
            out.writeString(imagePath);
        }
    }

    private List<ContentSection> sections = new ArrayList<>();

    private String resolverId = null;

    /**
     * Only entries that are ArticleItem become sections; other ArticleItem2 kinds are skipped, and
     * null media leaves the list empty.
     */
    public P4PAudioItemContentResolver(PdfMedia media, int docId) {
        resolverId = "pdf_" + docId;

        for (int i = 0; media != null && i < media.getPageCount(); ++i) {
            List<PdfMedia.ArticleItem2> sectionArt = media.getMediaForPage(i);
            if (sectionArt != null && sectionArt.size() > 0) {
                for (PdfMedia.ArticleItem2 entry : sectionArt) {
                    if (entry instanceof PdfMedia.ArticleItem) {
                        PdfMedia.ArticleItem article = (PdfMedia.ArticleItem) entry;
                        sections.add(new ContentSection(article, media));
                    }
                }
            }
        }
    }

    public P4PAudioItemContentResolver(List<ContentSection> sections, String resolverId) {
        this.resolverId = resolverId;
        this.sections.addAll(sections);
    }

    /**
     * Returns the index of the first section whose id the item matches, or -1 when none does.
     */
    private int findSectionIndex(AudioContentItem item) {
        for (ContentSection section : sections) {
            if (item.matchesId(section.getContentId())) {
                return sections.indexOf(section);
            }
        }

        return -1;
    }

    public String getResolverId() {
        return resolverId;
    }

    public List<ContentSection> getSections() {
        return sections;
    }

    /**
     * Drops items with no matching section, then sorts the rest by section index. With sections A,
     * B, C and items for C, X, A, the result is A, C. The sort is stable, so items matching the
     * same section keep their relative order.
     */
    public void sortItems(List<AudioContentItem> content) {
        List<AudioContentItem> toRemove = new ArrayList<>();
        for (AudioContentItem mi : content) {
            if (findSectionIndex(mi) == -1) {
                toRemove.add(mi);
            }
        }

        if (toRemove.size() > 0) {
            content.removeAll(toRemove);
        }

        Collections.sort(content, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                AudioContentItem m1 = (AudioContentItem) o1;
                AudioContentItem m2 = (AudioContentItem) o2;

                return findSectionIndex(m1) - findSectionIndex(m2);
            }
        });
    }

    /**
     * Equality rests on the resolver id alone, which is what lets loadContentResolver skip a
     * second resolver for the same document.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        P4PAudioItemContentResolver that = (P4PAudioItemContentResolver) o;

        return resolverId.equals(that.resolverId);
    }

    @Override
    public int hashCode() {
        return resolverId.hashCode();
    }

    /**
     * Parcelable stuff
     */

    P4PAudioItemContentResolver(Parcel in) {
        sections.clear();
        // Reads the count written by writeToParcel, then that many sections.
        int size = in.readInt();
        for (int i = 0; i < size; ++i) {
            sections.add(new ContentSection(in));
        }
    }

    public static final Creator<P4PAudioItemContentResolver> CREATOR = new Creator<P4PAudioItemContentResolver>() {
        @Override
        public P4PAudioItemContentResolver createFromParcel(Parcel in) {
            return new P4PAudioItemContentResolver(in);
        }

        @Override
        public P4PAudioItemContentResolver[] newArray(int size) {
            return new P4PAudioItemContentResolver[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The layout is the section count followed by each section's six strings in writeFields
        // order.
        dest.writeInt(sections.size());
        for (ContentSection section : sections) {
            section.writeFields(dest);
        }
    }
}
