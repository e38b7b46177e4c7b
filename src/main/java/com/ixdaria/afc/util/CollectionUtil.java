/*
 * Compares collections as multisets, ignoring order.
 */
package com.ixdaria.afc.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Collection helpers. */
public class CollectionUtil
{
    private CollectionUtil()
    {
    }

    /** Whether both hold the same elements the same number of times, in any order (null = empty). */
    public static boolean isEqual(Collection<?> a, Collection<?> b)
    {
        int na = a == null ? 0 : a.size(), nb = b == null ? 0 : b.size();
        if (na != nb)
            return false;
        if (na == 0)
            return true;
        // Counts a, then consumes the counts with b: a=[x,x,y] gives x:2, y:1; for b=[x,y,y], x
        // drops to 1, y is removed, and the second y finds no count, so false.
        Map<Object, Integer> count = new HashMap<Object, Integer>();
        // HashMap takes a null key, so null elements are counted like any other.
        for (Object o : a)
            count.merge(o, 1, Integer::sum);
        for (Object o : b)
        {
            Integer c = count.get(o);
            if (c == null)
                return false;
            if (c == 1)
                count.remove(o);
            else
                count.put(o, c - 1);
        }
        return count.isEmpty();
    }
}
