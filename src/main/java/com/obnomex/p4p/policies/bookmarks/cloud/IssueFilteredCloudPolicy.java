/*
 * Cloud bookmark policy whose models keep only bookmarks for issues in the current page
 * configuration or accessible to the user.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.events.EventListener;

import app.bookmarks.BookmarksModel;

public class IssueFilteredCloudPolicy extends CloudBookmarksPolicy implements EventListener {

    @Override
    public BookmarksModel createBookmarksModel() {
        return new ActiveIssueBookmarksModel();
    }

}
