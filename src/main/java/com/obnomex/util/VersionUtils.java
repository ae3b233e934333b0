package com.obnomex.util;

/**
 * Compares version names such as "3.12.1". Parts are compared as numbers, so "3.10" is newer
 * than "3.9"; a missing part counts as 0, so "3.1" equals "3.1.0". Only the leading digits of a
 * part count: "2-beta" is read as 2.
 */
public class VersionUtils {

    /**
     * Tells how the second version stands to the first: 1 when it is newer, -1 when it is older,
     * 0 when both are the same. compare("3.1", "3.2") is 1; compare("3.2", "3.1") is -1.
     */
    public static int compare(String version, String other) {
        String[] a = version.trim().split("\\.");
        String[] b = other.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? leadingNumber(a[i]) : 0;
            long y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y) {
                return y > x ? 1 : -1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        long n = 0;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            n = n * 10 + (part.charAt(i) - '0');
        }
        return n;
    }
}
