/*
 * Supplies a single shared exception instance that signals cached data stored in an older version.
 */
package app.groups;

import com.obnomex.util.ErrorConstants;

public class CacheVersionError extends ErrorConstants {
    public static final Exception olderVersionError = new IllegalArgumentException("cached data in older version");

}
