package com.ixdaria.afc.bfs.cloud;

import java.util.Comparator;

/**
 * This class is used to sort {@code String} objects by their case insensitive value in descending order
 *
 */
final class ReverseCaseInsensitiveComparator implements Comparator
   {
   /**
    * Compares two {@code String} objects in a case insensitive fashion, i.e. {@code String} objects are compared as if case is ignored. If either argument is
    * {@code null} the method returns 0.
    */
   public final int compare(Object o1, Object o2)
      {
      final String s1 = (String)o1;
      final String s2 = (String)o2;

      if ((s1 != null) && (s2 != null))
         {
         // The arguments are swapped for descending order, so "b" sorts before "A".
         return s2.compareToIgnoreCase(s1);
         }

      return 0;
      }

   }
