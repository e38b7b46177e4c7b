/*
 * Orders File objects by last-modified time, oldest first; CdpQueue sorts its log files this way.
 */
package com.ixdaria.obc.core.bset.file;

import java.io.File;
import java.util.Comparator;

final class FileTimeComparator implements Comparator {

//---- Package Constructor ----------------------------------------------------

   FileTimeComparator(CdpQueue queue) {
   }

//---- Interface 'Comparator' -------------------------------------------------

   public final int compare(Object o1, Object o2) {
      File f1 = (File)o1;
      File f2 = (File)o2;

      // Comparing instead of subtracting keeps long times from overflowing an int result; equal
      // times give 0.
      if (f1.lastModified() < f2.lastModified())
         return -1;
      if (f1.lastModified() > f2.lastModified())
         return 1;
      return 0;
   }
}
