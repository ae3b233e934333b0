/*
 * Static helper whose access check returns false for any item it is given.
 */
package app.access;

public class AccessUtil {
    public static boolean hasAccess(AccessItem accessItem) {
    	return false;
	}
}
