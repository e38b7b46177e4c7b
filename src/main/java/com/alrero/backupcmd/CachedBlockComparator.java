/*
 * Orders CachedBlock objects by ascending offset, so sorting blocks with it puts them in file
 * order; blocks with the same offset compare equal.
 */
package com.alrero.backupcmd;

import java.util.Comparator;

final class CachedBlockComparator
    implements Comparator
{

    public final int compare(Object pObj1, Object pObj2)
    {
        CachedBlock lRLog1 = (CachedBlock)pObj1, lRLog2 = (CachedBlock)pObj2;
        if (lRLog1.getOffset() > lRLog2.getOffset())
        {
            return 1;
        }
        else if (lRLog1.getOffset() == lRLog2.getOffset())
        {
            return 0;
        }
        else
        {
            return -1;
        }
    }
}
