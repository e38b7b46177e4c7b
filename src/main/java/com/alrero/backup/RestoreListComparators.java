/*
 * Sorts restore listing entries by their date or time text, always placing "Current" before
 * anything else.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.rset.file.RestoreDate;

import java.util.Comparator;

/** The order of a restore listing: "Current" first, then the newest date or time first. */
public final class RestoreListComparators
{
    public static final Comparator<RestoreDate> DATE_ORDER = (a, b) -> newestFirst(a.getDate(), b.getDate());

    public static final Comparator<RestoreDate> TIME_ORDER = (a, b) -> newestFirst(a.getTime(), b.getTime());

    private RestoreListComparators()
    {
    }

    private static int newestFirst(String a, String b)
    {
        // Two "Current" entries compare equal, and "Current" comes before any other value.
        if ("Current".equals(a)) return "Current".equals(b) ? 0 : -1;
        if ("Current".equals(b)) return 1;
        // The string comparison is reversed, so "B" sorts before "A". This puts the newest first
        // only when the text orders the same way as the time it stands for.
        return b.compareTo(a);
    }
}
