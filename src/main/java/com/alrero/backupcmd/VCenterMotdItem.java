/*
 * Represents the vCenter message of the day as a leaf node in the backup inventory. It has no
 * managed object, entity or children. loadCustomValues scans the option manager's settings for the
 * vpxd.motd key and keeps its text, and writeData writes the base node data followed by that text.
 * Items compare equal when their checksums match. The unique id joins the parent path and the
 * identifier with a slash.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.OptionValue;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.OptionManager;

import java.io.DataOutput;
import java.util.ArrayList;

public final class VCenterMotdItem extends InventoryNode
{
   static private final ObjectType category = ObjectType.VCenterMessageOfTheDay;

   private String motd;
   private String parentPath;

   private VCenterMotdItem(ConnectionContext context, ListingContext listing, String parentPath)
   {
      // Delegates with the placeholder name "<INIT>" and an empty buffer. init(listing) runs
      // afterwards, once parentPath is set.
      this(context, (short)0, 0, 0, "<INIT>", EMPTY_BYTES);

      this.parentPath = parentPath;

      this.init(listing);
   }

   private
   VCenterMotdItem(ConnectionContext context, short type, int version, int modifiers, String name, byte[] buffer)
   {
      // Type, version and modifiers reach the base as zero, whatever values are passed.
      super(context, (short)0, 0, 0, name, buffer);

      this.motd = null;
   }

   static public VCenterMotdItem create(ConnectionContext context, ListingContext listing, String parentPath)
   {
      // A null context or listing yields null instead of an item. parentPath may be null.
      if((context == null) || (listing == null))
      {
         return null;
      }

      return new VCenterMotdItem(context, listing, parentPath);
   }

   @Override
   public final ObjectType getType2()
   {
      return category;
   }

   @Override
   public final String getTypeName()
   {
      return EntityKind.VCenterMessageOfTheDay.toString();
   }

   @Override
   public final String getDisplayType()
   {
      return "";
   }

   @Override
   public final ExtensibleManagedObject getManagedObject()
   {
      return null;
   }

   @Override
   public final ManagedEntity getEntity()
   {
      return null;
   }

   @Override
   protected final ArrayList loadChildren(boolean flag)
   {
      return null;
   }

   @Override
   public final void loadCustomValues()
   {
      super.loadCustomValues();

      // Cleared first, so a reload that finds no setting leaves null rather than the earlier text.
      this.motd = null;

      OptionManager manager = this.getServiceInstance().getOptionManager();

      // A missing option manager or settings array leaves motd null.
      if(manager != null)
      {
         OptionValue[] values = manager.getSetting();

         if(values != null)
         {
            for(OptionValue tempValue : values)
            {
               // Only the first option with key vpxd.motd is used, and the loop stops there. Its
               // value is stored as its toString() text.
               if(tempValue.getKey().equals("vpxd.motd"))
               {
                  this.motd = tempValue.getValue().toString();

                  break;
               }
            }
         }
      }
   }

   @Override
   public final void writeData(DataOutput output)
   {
      super.writeData(output);

      // Unlike the manager-backed items, this write works even before loadCustomValues, passing
      // the null motd to writeString.
      writeString(output, this.motd);
   }

   public final boolean equals(Object obj)
   {
      if(obj == null)
      {
         return false;
      }
      else if(!(obj instanceof VCenterMotdItem))
      {
         return false;
      }

      VCenterMotdItem that = (VCenterMotdItem)obj;

      if(this.getChecksum() == that.getChecksum())
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   @Override
   protected final String computeUniqueId()
   {
      String uniqueId;

      if(this.parentPath != null)
      {
         // For parentPath "vc" and identifier "motd" the id is "vc/motd". With a null parent it is
         // just "motd".
         uniqueId = this.parentPath + "/" + this.getIdentifier();
      }
      else
      {
         uniqueId = this.getIdentifier();
      }

      return uniqueId;
   }
}
