/*
 * Supplies the earliest search date and the issue groups to the filter popups.
 */
package com.obnomex.p4p.tmgs;

import app.groups.Group;

import java.util.Date;
import java.util.List;

public interface TMGSFilterDataProvider {
    Date getMinSearchDate();
    List<Group> getIssueGroups();

}
