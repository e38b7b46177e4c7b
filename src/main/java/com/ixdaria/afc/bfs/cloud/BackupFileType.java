/*
 * Maps each kind of stored backup file to a short string code and back. fromCode scans every
 * constant for an exact, case-sensitive code match, and isChecksum groups the checksum kinds.
 */
package com.ixdaria.afc.bfs.cloud;

public enum BackupFileType
   {
   DIR("T"),
   FILE("F"),

   DELTA_DIFF("D"),
   DELTA_INC("I"),

   CHECKSUM("C"),
   CHECKSUM_DELTA("CD"),

   LINK("LD"),
   LINK_CHECKSUM("LC"),

   FILE_TMP("FT"),

   CHECKSUM_TMP("CT"),
   CHECKSUM_DELTA_TMP("CDT"),
   DELTA_DIFF_TMP("DT"),
   DELTA_INC_TMP("IT");

   public static BackupFileType[] getAll()
      {
      // Callers get their own copy of the constants array, so changing it cannot affect later
      // calls.
      return values().clone();
      }
   private String code;

   BackupFileType(String code)
      {
      this.code = code;
      }

   public final String getCode()
      {
      return code;
      }

   public final boolean matchesCode(String code)
      {
      return this.code.equals(code);
      }

   /**
    * For example, "CD" returns CHECKSUM_DELTA, while "cd", null or any unknown code matches
    * nothing and throws.
    */
   public static BackupFileType fromCode(String code)
      {
      for (BackupFileType type : BackupFileType.getAll())
         {
         if (type.getCode().equals(code))
            {
            return type;
            }
         }

      // Throws the checked CloudException even though fromCode does not declare it.
      throw sneakyThrow(new CloudException("[IConstant.BackupFileType.getInstance] Invalid type '" + code + "'"));
      }

   public final boolean isChecksum()
      {
      // True for 5 of the 13 constants; LINK itself is not a checksum kind, but LINK_CHECKSUM is.
      if (this == CHECKSUM || this == CHECKSUM_DELTA || this == LINK_CHECKSUM || this == CHECKSUM_TMP || this == CHECKSUM_DELTA_TMP)
         {
         return true;
         }
      else
         {
         return false;
         }
      }

   // throws the checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
      {
      // The cast is erased at runtime, so the given throwable itself is thrown; the
      // RuntimeException return type only lets callers write throw before the call.
      throw (T) thrown;
      }
   }
