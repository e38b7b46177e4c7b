/*
 * Orders two Strings by String.compareTo, so "a" comes before "b". If either argument is not a
 * String, null included, the result is 0 and the pair counts as equal.
 */
package com.alrero.backupcmd;

import java.util.Comparator;

final class StringComparator implements Comparator
{
    public final int compare(Object first, Object second)
    {
        int result = 0;

        try
        {
            if (!(first instanceof String) || !(second instanceof String))
            {
                return result;
            } // end if

            String firstText = (String) first;
            String secondText = (String) second;
            result = firstText.compareTo(secondText);
        }
        catch (Exception e)
        {
        } // end try catch

        return result;
    } // end method compare
} // end class StringComparator
