/*
 * Reports "rich_media" events for link and embed media shown in a PDF reader. Subclasses supply
 * the issue id and the resort name. The resort comes from the first article on the same page that
 * has a non-empty one, read through the reader activity. The activity is held weakly, so once it
 * is gone the page lookup is skipped and the resort becomes "".
 */
package app.tracking2;

import com.obnomex.pdf.PdfReaderActivity;

import app.tracking.EventTracker;
import app.template.PdfMedia;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class MediaTracker {




    public abstract String getResortName(PdfMedia.ArticleItem a);
    public abstract int getIssueId2(PdfMedia.ArticleItem2 a);

    /**
     * Weak, so the tracker does not keep the activity alive; each use checks get() for null first.
     */
    protected WeakReference<PdfReaderActivity> activityRef;

    public MediaTracker(PdfReaderActivity activity)
    {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Sends a "rich_media" event for link and embed media.
     * @return true if the event was sent
     */
    public boolean trackMedia(PdfMedia.ArticleItem2 media, boolean isRecurringTick)
    {
        if(media == null)
        {
            return false;
        }



        // Any item type other than MediaLink or MediaEmbed returns false without sending an event.
        if(!(media instanceof PdfMedia.MediaLink) && !(media instanceof PdfMedia.MediaEmbed))
        {
            return false;
        }


        String mediaType = media.getMediaType();

        if(mediaType == null)
        {
            return  false;
        }

        String linkUrl = media.getUrl();

        if(linkUrl==null || linkUrl.length() ==0)
        {
            return  false;
        }

        int linkTime =  media.getLinkTime();

        int rmId = -1;
        if(media.getJson()!= null)
        {
            // Defaults to -1 when the item has no JSON or the JSON has no "rmId".
            rmId = media.getJson().optInt("rmId", -1);
        }

        int issueId = getIssueId2(media);


        // take the resort from the first article on the same page that has one
        String resortName = null;

        if(activityRef.get()!=null)
        {
            List<PdfMedia.ArticleItem2> pageMedia = activityRef.get().getPdfMediaForPage(media.getRawPageIdx());
            if(pageMedia!=null)
            {
                for(PdfMedia.ArticleItem2 a  : pageMedia)
                {
                    if(a instanceof PdfMedia.ArticleItem)
                    {
                        PdfMedia.ArticleItem aa = (PdfMedia.ArticleItem) a;

                        resortName = getResortName(aa);
                        // Null or empty names keep the scan going; if no article has one, the
                        // later null check turns the last result into "".
                        if(resortName !=null && resortName.length() > 0)
                        {
                            break;

                        }
                    }
                }

            }
        }
        resortName = resortName==null ? "" : resortName;
        resortName= resortName.toUpperCase();

        // A recurring tick sends 0 in this slot and a first report sends 1.
        EventTracker.getInstance().trackEvent("rich_media", mediaType,
                issueId,  resortName,  linkTime, System.currentTimeMillis()/1000,
                isRecurringTick ? 0 : 1,
                0, linkUrl, rmId);


        return  true;

    }

}
