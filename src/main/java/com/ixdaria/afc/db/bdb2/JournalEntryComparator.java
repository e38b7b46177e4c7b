/*
 * Orders JournalEntry objects by ascending sequence number; null sorts before any entry, two nulls
 * are equal, and any other non-null type raises a RuntimeException.
 */
package com.ixdaria.afc.db.bdb2;

import java.util.Comparator;

final class JournalEntryComparator implements Comparator
{
    public final int compare(Object obj1, Object obj2)
    {
        if (obj1 == null)
        {
            if (obj2 == null)
                return 0;
            return -1;
        }

        if (obj2 == null)
            return 1;
        
        if (!(obj1 instanceof JournalEntry))
            throw new RuntimeException("[JournalEntry.DEFAULT_CMP.compare] o1 is not an instance of JournalEntry");
    
        if (!(obj2 instanceof JournalEntry))
            throw new RuntimeException("[JournalEntry.DEFAULT_CMP.compare] o2 is not an instance of JournalEntry");
        
        JournalEntry j1 = (JournalEntry) obj1;
        JournalEntry j2 = (JournalEntry) obj2;
        
        long s1 = j1.getSeq();
        long s2 = j2.getSeq();
        
        // Explicit comparisons instead of subtracting the longs keep the sign correct even when
        // the difference would overflow.
        if (s1 < s2)
            return -1;
            
        if (s1 > s2)
            return 1;
                
        return 0;            
    }
}
