/*
 * Turns article-open tracking off: setCurrentItem and sendOpenEvent do nothing, so the placeholder
 * getters, 0 or null, are never reached from them.
 */
package app.tracking2;

public class NoOpArticleTracker extends ArticleOpenTracker {

    @Override
    public  int getIssueId(int idx) {
        return 0;
    }

    @Override
    public String getItemId(int idx) {
        return  null;
    }

    @Override
    public String getResortName(int idx) {
        return null;
    }

    @Override
    public String getTitle(int idx) {
        return null;
    }


    @Override
    public void setCurrentItem(int i)
    {
        //no op
    }

    @Override
    public void sendOpenEvent( )
    {
        //no op
    }

}
