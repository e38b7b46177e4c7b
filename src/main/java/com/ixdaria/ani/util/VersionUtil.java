/*
 * Compares version strings numerically, part by part; isAtLeast wraps compare with a strict flag
 * and a fallback for unknown versions.
 */
package com.ixdaria.ani.util;

/** Compares dotted version strings ("10.3.9") part by part, numerically. */
public class VersionUtil
{
    private VersionUtil()
    {
    }

    /** Negative, zero or positive as a is lower, equal or higher than b; missing parts count as 0. */
    public static int compare(String a, String b)
    {
        // Dots, underscores and hyphens all split, so 1.2-3 equals 1.2.3; a null argument throws
        // NullPointerException at trim.
        String[] x = a.trim().split("[._-]"), y = b.trim().split("[._-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            // Missing parts count as 0, so compare of 1.2 and 1.2.0 is 0, and 1.10 beats 1.9
            // because 10 > 9.
            long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q)
                return p < q ? -1 : 1;
        }
        return 0;
    }

    private static long number(String s)
    {
        int n = 0;
        while (n < s.length() && Character.isDigit(s.charAt(n)))
            n++;
        // Only leading digits count: 3rc1 gives 3 and rc gives 0. At most 18 digits are parsed, so
        // Long.parseLong cannot overflow.
        return n == 0 ? 0 : Long.parseLong(s.substring(0, Math.min(n, 18)));
    }

    /**
     * Whether version reaches min: with strict set it must be higher, not equal. A null or empty
     * version gives whenUnknown.
     */
    public static boolean isAtLeast(String version, String min, boolean strict, boolean whenUnknown)
    {
        if (version == null || version.trim().length() == 0)
            return whenUnknown;
        // isAtLeast("2.0", "2.0", true, x) is false; with strict off it is true.
        int c = compare(version, min);
        return strict ? c > 0 : c >= 0;
    }
}
