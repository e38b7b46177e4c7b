package com.ixdaria.afc.bfs.cloud;

import java.util.Comparator;

/**
 * This class is used to sort {@code String} objects by their case insensitive value.
 *
 */
final class CaseInsensitiveComparator implements Comparator
   {
   /**
    * Compares two {@code String} objects in a case insensitive fashion, i.e. {@code String} objects are compared as if case is ignored. If either argument is
    * {@code null} the method returns 0.
    *
    * @return An integer indicating the lexicographical ordering. Please, refer to {@code String#compareToIgnoreCase} for details.
    */
   public final int compare(Object o1, Object o2)
      {
      // The casts come before the null check, so a non-String argument throws ClassCastException
      // even when the other argument is null.
      final String s1 = (String)o1;
      final String s2 = (String)o2;

      if ((s1 != null) && (s2 != null))
         {
         // "abc" and "ABC" compare as 0, so a sorted set or map keeps only one of them.
         return s1.compareToIgnoreCase(s2);
         }

      return 0;
      }
   }
