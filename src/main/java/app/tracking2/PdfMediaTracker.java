/*
 * Supplies MediaTracker's issue id and resort name from the PDF reader activity and from article
 * attributes. The issue id prefers the activity's own id. The resort takes the first non-empty
 * attribute in a fixed order.
 */
package app.tracking2;

import com.obnomex.pdf.PdfReaderActivity;

import app.template.PdfMedia;

public class PdfMediaTracker extends MediaTracker {

    public PdfMediaTracker(PdfReaderActivity activity) {
        super(activity);
    }


    @Override
    public int getIssueId2(PdfMedia.ArticleItem2 a) {

        // A positive activity id wins; otherwise the article's positive issue id is used; anything
        // else gives -1. Example: activity id 0 and article id 12 give 12.
        if(activityRef.get()!=null
            && activityRef.get().getIssueId()>0)
        {
            return  activityRef.get().getIssueId();
        }

        int issueId ;

        if( a instanceof  PdfMedia.ArticleItem)
        {
            issueId = ((PdfMedia.ArticleItem)a).getIssueId();
            if(issueId > 0)
            {
                return  issueId;
            }
        }
        return  -1;
    }

    @Override
    public String getResortName(PdfMedia.ArticleItem a) {
       // Null or empty values are skipped in this order. The final "category" is returned as it
       // is, even when null or empty.
       String resortTracking = a.getAttribute("resortTracking");

            if(resortTracking != null && resortTracking.length() > 0)
            {
                return  resortTracking;
            }


            String resort = a.getAttribute("resort");

            if(resort != null && resort.length() > 0)
            {
                return  resort;
            }

        String subheadline = a.getAttribute("subheadline");

        if(subheadline != null && subheadline.length() > 0)
        {
            return  subheadline;
        }
        String ressort = a.getAttribute("ressort");

        if(ressort != null && ressort.length() > 0)
        {
            return  ressort;
        }
        return  a.getAttribute("category");

    }

}
