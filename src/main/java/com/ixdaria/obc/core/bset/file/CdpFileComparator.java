/*
 * Compares by toString under String.CASE_INSENSITIVE_ORDER, so "C:\Data" and "c:\data" tie at 0; a
 * null is less than any path, and two nulls are equal.
 */
package com.ixdaria.obc.core.bset.file;

import java.util.Comparator;

/**
 * Orders the paths of a CDP watch list regardless of case (as the lists are then compared with
 * equalsIgnoreCase); null sorts first.
 */
final class CdpFileComparator implements Comparator
{
    public final int compare(Object o1, Object o2)
    {
        if (o1 == null)
            return (o2 == null) ? 0 : -1;
        if (o2 == null)
            return 1;
        return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(), o2.toString());
    }
}
