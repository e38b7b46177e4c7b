/*
 * Holds the settings of one listing: a name, an enabled flag, a pair of parallel key and value
 * lists, filter, label and mode settings, plus two static helpers that build pipe-separated
 * strings. Instances come only from create(). Callers fill the entries with setEntries and read
 * them back through copyEntriesTo, which copies only while isConsistent() holds.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;

public class ListingContext
{
   private String name;
   private boolean enabled;
   /**
    * Parallel to values: the key at index i belongs to the value at index i. Both lists stay null
    * until setEntries is called.
    */
   private ArrayList keys;
   private ArrayList values;
   private String vCenterName;
   private String includeFilter;
   private String excludeFilter;
   private boolean vmOnly;
   private String label;

   public static ListingContext create()
   {
      return new ListingContext();
   }

   private ListingContext()
   {
      this.name = null;
      // A new listing starts enabled. The other fields start as null or false.
      this.enabled = true;
      this.keys = null;
      this.values = null;
   }

   public final void setName(String name)
   {
      this.name = name;
   }

   public final String getName()
   {
      return this.name;
   }

   public final void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }

   public final boolean isEnabled()
   {
      return this.enabled;
   }

   public final void setEntries(ArrayList keys, ArrayList values)
   {
      // Only the references are stored, so later changes the caller makes to these lists show
      // through here.
      this.keys = keys;
      this.values = values;
   }

   public final boolean isConsistent()
   {
      // Consistent means both lists are set and have equal length. For example, 3 keys with 3
      // values passes, while a null list or 3 keys with 2 values fails.
      if((this.keys == null) || (this.values == null) ||
         (this.keys.size() != this.values.size()))
      {
         return false;
      }

      return true;
   }

   public final void copyEntriesTo(ArrayList keys, ArrayList values)
   {
      // An inconsistent pair copies nothing and leaves the targets untouched. Otherwise the
      // entries are appended after whatever the targets already hold, keys first and then values.
      if(this.isConsistent())
      {
         // Because of the unchecked cast, an element that is not a String fails here with a
         // ClassCastException.
         for(String name : (ArrayList<String>)this.keys)
         {
            keys.add(name);
         }

         for(String value : (ArrayList<String>)this.values)
         {
            values.add(value);
         }
      }
   }

   public final void setVCenterName(String vCenterName)
   {
      this.vCenterName = vCenterName;
   }

   // Include and exclude patterns of the listing; null means no filter.
   public final void setFilter(String include, String exclude)
   {
      this.includeFilter = include;
      this.excludeFilter = exclude;
   }

   // Label of the device the next drive node is made for.
   public final void setLabel(String label)
   {
      this.label = label;
   }

   public final void setVmOnly(boolean vmOnly)
   {
      this.vmOnly = vmOnly;
   }

   // Packs the values behind the format tag: "tag|v1|v2...", each value URL-encoded (null as "").
   static String encodeValues(String tag, String[] values)
   {
      // For tag "t" and values {"a b", null} the result is "t|a+b|", so a null value still adds
      // its separator.
      StringBuilder sb = new StringBuilder(tag);
      for(String value : values)
      {
         sb.append('|');
         if(value != null)
         {
            sb.append(java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8));
         }
      }
      return sb.toString();
   }

   // Builds a "version=...|vmver=...|iid=...|id=..." string, skipping empty parts.
   static String buildVersionString(String version, String vmVersion, String instanceId, String id)
   {
      // With version "2", vmVersion "", instanceId "i9" and id null, the result is
      // "version=2|iid=i9". The version part is always present.
      String result = "version=" + version;

      if((vmVersion != null) && !"".equals(vmVersion))
      {
         result = result + "|vmver=" + vmVersion;
      }

      if((instanceId != null) && !"".equals(instanceId))
      {
         result = result + "|iid=" + instanceId;
      }

      if((id != null) && !"".equals(id))
      {
         result = result + "|id=" + id;
      }

      return result;
   }
}
