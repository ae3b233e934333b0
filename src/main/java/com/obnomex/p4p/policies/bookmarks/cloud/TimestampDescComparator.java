/*
 * Orders CloudBookmarks newest first by sign of the long difference: timestamps 5000 and 2000 give
 * 2000 - 5000 = -3000, hence -1, so the 5000 one leads.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import java.util.Comparator;

class TimestampDescComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        CloudBookmark bookmark1 = (CloudBookmark) o1;
        CloudBookmark bookmark2 = (CloudBookmark) o2;
        long diff = bookmark2.timestamp - bookmark1.timestamp;
        return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
    }
}
