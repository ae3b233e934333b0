/*
 * Times how long one indexed item stays current and reports it as an "open_article" event through
 * EventTracker. Subclasses map an index to its ids, resort and title. setCurrentItem starts the
 * clock, and sendOpenEvent reports the start in seconds and the elapsed milliseconds.
 */
package app.tracking2;

import com.obnomex.p4p.core.App;

import app.tracking.EventTracker;

public abstract class ArticleOpenTracker {

    protected  int currentItem = -1;
    protected  long openedAt = -1;

    public abstract String getItemId(int idx);
    public abstract int getIssueId(int idx);
    public abstract String getResortName(int idx);
    public abstract String getTitle(int idx);

    public void setCurrentItem(int i)
    {
        // Only a switch to a different index reports the previous item; setting the same index
        // again just restarts the timer.
        if(currentItem!=-1 &&currentItem!=i)
        {
            if(openedAt!=-1)
            {
                sendOpenEvent(); //prev
            }
        }
        openedAt = System.currentTimeMillis();
        currentItem = i;
    }

    public void sendOpenEvent( )
    {
        EventTracker.getInstance().trackEvent("open_article",
                getItemId(currentItem),
                getIssueId(currentItem),
                (getResortName(currentItem)!=null) ? getResortName(currentItem).toUpperCase() : "",
                getTitle(currentItem),
                openedAt/1000,
                String.valueOf(System.currentTimeMillis()-openedAt),
                0,
                0, App.get().getAppTracker().getAutoLoginParameter());
    }

}
