/*
 * Accepts only files whose names start with "cdp", end with ".log", and have hexadecimal text
 * between the two that fits in an int. The queue argument is not kept.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.StringSplitter;

import java.io.File;
import java.io.FileFilter;

final class CdpLogFilter implements FileFilter {

//---- Package Constructor ----------------------------------------------------

   CdpLogFilter(CdpQueue queue) {
   }

//---- Interface 'FileFilter' -------------------------------------------------

   public final boolean accept(File pathname) {
      String filename = pathname.getName();
      if (!filename.startsWith("cdp"))
         return false;
      if (!filename.endsWith(".log"))
         return false;
      String base16 = StringSplitter.substringBefore(StringSplitter.substringAfter(filename, "cdp"), ".log");
      try {
         // The parsed value is thrown away, because this only checks the name: "1a" gives 26 and
         // passes, while "zz" or "80000000" (too large for an int) throws and the file is
         // rejected.
         Integer.parseInt(base16, 16);
      } catch (NumberFormatException e) {
         return false;
      }
      return true;
   }
}
