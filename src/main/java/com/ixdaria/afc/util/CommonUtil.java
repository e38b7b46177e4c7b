/*
 * Sorts object arrays in place with one comparator, reversed for descending order; a null array is
 * left alone.
 */
package com.ixdaria.afc.util;

import java.util.Arrays;
import java.util.Collections;

/** Sorting helpers for the explorer trees: natural order, case-insensitive for strings. */
public class CommonUtil
{
    private CommonUtil()
    {
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b)
    {
        if (a instanceof String && b instanceof String)
            return ((String) a).compareToIgnoreCase((String) b);
        // Other values compare by natural order only when b is of a's class, so mixed types never
        // reach compareTo with a foreign type.
        if (a instanceof Comparable && b != null && a.getClass().isInstance(b))
            return ((Comparable) a).compareTo(b);
        // The fallback compares string forms, with null read as "null"; e.g. 10 and "9" compare as
        // "10" < "9".
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    /** Whether the stored permission string holds any permission. */
    public static boolean hasFilePermission(String permission)
    {
        return permission != null && permission.trim().length() > 0;
    }

    public static void sortAscending(Object[] items)
    {
        if (items != null)
            Arrays.sort(items, CommonUtil::compare);
    }

    public static void sortDescending(Object[] items)
    {
        if (items != null)
            Arrays.sort(items, Collections.reverseOrder(CommonUtil::compare));
    }
}
