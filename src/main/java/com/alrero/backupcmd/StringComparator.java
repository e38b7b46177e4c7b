package com.alrero.backupcmd;

import java.util.Comparator;

/**
 * Orders strings naturally. Any pair that is not two strings, including a null, compares as 0, so
 * mixed lists sort without a ClassCastException.
 */
final class StringComparator implements Comparator
{
    public final int compare(Object var1, Object var2)
    {
        int var3 = 0;

        try
        {
            if (!(var1 instanceof String) || !(var2 instanceof String))
            {
                return var3;
            } // end if

            String var4 = (String) var1;
            String var5 = (String) var2;
            var3 = var4.compareTo(var5);
        }
        catch (Exception var6)
        {
        } // end try catch

        return var3;
    } // end method compare
} // end class StringComparator
