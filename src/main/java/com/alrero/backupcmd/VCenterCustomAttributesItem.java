/*
 * Represents the vCenter custom attribute definitions as a leaf node in the backup inventory. It
 * has no managed object, entity or children, and its data comes from a CustomAttributeManager
 * built in loadCustomValues. writeData writes the base node data followed by the manager's output,
 * so loadCustomValues must run first; before that, manager is null. Two items are equal when their
 * checksums match.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataOutput;
import java.util.ArrayList;

public final class VCenterCustomAttributesItem extends InventoryNode
{
   static private final ObjectType category = ObjectType.VCenterCustomAttributes;

   private CustomAttributeManager manager;
   private String parentPath;

   private VCenterCustomAttributesItem(ConnectionContext context, ListingContext listing, String parentPath)
   {
      // Delegates with the placeholder name "<INIT>" and an empty buffer. The real state comes
      // from init(listing) below, which runs only after parentPath is set.
      this(context, (short)0, 0, 0, "<INIT>", EMPTY_BYTES);

      this.parentPath = parentPath;

      this.init(listing);
   }

   private
   VCenterCustomAttributesItem(ConnectionContext context, short type, int version, int modifiers, String name, byte[] buffer)
   {
      // Type, version and modifiers reach the base as zero, whatever values are passed.
      super(context, (short)0, 0, 0, name, buffer);

      this.manager = null;
   }

   static public VCenterCustomAttributesItem create(ConnectionContext context, ListingContext listing, String parentPath)
   {
      // A null context or listing yields null instead of an item. parentPath may be null.
      if((context == null) || (listing == null))
      {
         return null;
      }

      return new VCenterCustomAttributesItem(context, listing, parentPath);
   }

   @Override
   public final ObjectType getType2()
   {
      return category;
   }

   @Override
   public final String getTypeName()
   {
      return EntityKind.VCenterCustomAttributes.toString();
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

      // The manager is rebuilt on every call and replaces any earlier one.
      this.manager = new CustomAttributeManager(this.getContext(), null);
   }

   @Override
   public final void writeData(DataOutput output)
   {
      super.writeData(output);

      this.manager.writeTo(output);
   }

   public final boolean equals(Object obj)
   {
      if(obj == null)
      {
         return false;
      }
      else if(!(obj instanceof VCenterCustomAttributesItem))
      {
         return false;
      }

      VCenterCustomAttributesItem that = (VCenterCustomAttributesItem)obj;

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
         // For parentPath "vc" and identifier "attrs" the id is "vc/attrs". With no parent it is
         // just "attrs".
         uniqueId = this.parentPath + "/" + this.getIdentifier();
      }
      else
      {
         uniqueId = this.getIdentifier();
      }

      return uniqueId;
   }
}
