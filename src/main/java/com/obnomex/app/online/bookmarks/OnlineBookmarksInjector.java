/*
 * generatedComponent's result must implement this, because HiltOnlineBookmarksFragment casts to
 * it.
 */
package com.obnomex.app.online.bookmarks;

public interface OnlineBookmarksInjector {
   void injectOnlineBookmarksFragment(OnlineBookmarksFragment fragment);
}
