/*
 * Supplies the article data that ArticleOpenTracker reports, read from a list of
 * PdfMedia.ArticleItem2 entries. Only entries that are PdfMedia.ArticleItem carry data. Every
 * getter goes through getItemAt, which gives null for a null list, an out-of-range index or any
 * other entry type. The getters then fall back to "" or to the constructor's issue id.
 */
package app.tracking2;

import com.obnomex.util.StringUtils;

import app.template.PdfMedia;

import java.util.List;

public class ListArticleTracker extends ArticleOpenTracker {



    public ListArticleTracker(List<PdfMedia.ArticleItem2> items, int issueId)
    {
        this.items = items;
        this.issueId = issueId;
    }

    protected List<PdfMedia.ArticleItem2> items;
    protected  int issueId;


    @Override
    public  int getIssueId(int idx) {


        PdfMedia.ArticleItem a = getItemAt(idx);

        // An issue id other than -1 from the constructor wins; -1 tries the item's own id, then
        // its JSON "document_id". For example, with -1, an item id of -1 and document_id 7, the
        // result is 7.
        int issueId = this.issueId;

        if (issueId == -1 && a != null) {

            issueId = a.getIssueId();
            if (issueId == -1) {
                issueId = a.getJson().optInt("document_id", -1);
            }
        }
        return  issueId;
    }

    @Override
    public String getItemId(int idx) {
        PdfMedia.ArticleItem a = getItemAt(idx);
        if(a!=null)
        {
            return a.getId();
        }
        return "";
    }

    @Override
    public String getResortName(int idx) {
       PdfMedia.ArticleItem a = getItemAt(idx);
        if(a!=null)
        {
            // The first non-null attribute in this order wins, even if it is empty.
            if(a.getAttribute("resortTracking")!=null) {
                return a.getAttribute("resortTracking");
            }
            if(a.getAttribute("resort")!=null) {
                return a.getAttribute("resort");
            }
            if(a.getAttribute("subheadline")!=null) {
                return a.getAttribute("subheadline");
            }
            if(a.getAttribute("ressort")!=null) {
                return a.getAttribute("ressort");
            }
            if(a.getAttribute("category")!=null) {
                return a.getAttribute("category");
            }
        }
        return "";
    }

    @Override
    public String getTitle(int idx) {

        PdfMedia.ArticleItem a = getItemAt(idx);
        if(a!=null && a.getAttribute("title")!=null)
        {
            return StringUtils.clean(a.getAttribute("title"));
        }
        return  "";
    }

    protected PdfMedia.ArticleItem getItemAt(int idx)
    {
        if(items!=null)
        {
            // Negative indexes and indexes past the end give null, so the unset index -1 from
            // ArticleOpenTracker is harmless.
            if(idx>=0 && idx < items.size())
            {
                PdfMedia.ArticleItem2 i = items.get(idx);

                if(i instanceof PdfMedia.ArticleItem)
                {
                    return (PdfMedia.ArticleItem) i;
                }
            }
        }
        return null;
    }
}
