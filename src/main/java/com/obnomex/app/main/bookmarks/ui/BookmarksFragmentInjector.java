/*
 * Declares the method the bookmarks fragment's generated component is cast to when the fragment
 * injects itself.
 */
package com.obnomex.app.main.bookmarks.ui;

public interface BookmarksFragmentInjector {
    void injectBookmarksFragment(BookmarksFragment bookmarksFragment);
}
