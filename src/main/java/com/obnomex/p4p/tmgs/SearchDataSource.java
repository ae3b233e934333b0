/*
 * Forwards filter data requests to the TmgsManager's app callback, looked up through
 * TmgsManager.get() on each call.
 */
package com.obnomex.p4p.tmgs;

import app.groups.Group;

import java.util.Date;
import java.util.List;

public class SearchDataSource implements TMGSFilterDataProvider {

    @Override
    public List<Group> getIssueGroups() {

        return TmgsManager.get().getAppCallback().getSearchableGroups();
    }


    @Override
    public Date getMinSearchDate() {

        return TmgsManager.get().getAppCallback().getMinSelectableDate();
    }

}
