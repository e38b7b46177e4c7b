/*
 * Represents vCenter licensing as a leaf node in the backup inventory. It has no managed object,
 * entity or children. loadCustomValues wraps the service instance's license manager together with
 * the vCenter instance UUID, and writeData writes the base node data followed by that wrapper's
 * output. writeData therefore needs loadCustomValues to have run first, since manager starts as
 * null. Equality compares checksums only.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.LicenseManager;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataOutput;
import java.util.ArrayList;

public final class VCenterLicensingItem extends InventoryNode
{
   static private final ObjectType category = ObjectType.VCenterLicensing;

   private LicenseManagerWrapper manager;
   private String parentPath;

   private VCenterLicensingItem(ConnectionContext context, ListingContext listing, String parentPath)
   {
      // Delegates with the placeholder name "<INIT>" and an empty buffer. init(listing) runs
      // afterwards, once parentPath is set.
      this(context, (short)0, 0, 0, "<INIT>", EMPTY_BYTES);

      this.parentPath = parentPath;

      this.init(listing);
   }

   private
   VCenterLicensingItem(ConnectionContext context, short type, int version, int modifiers, String name, byte[] buffer)
   {
      // Type, version and modifiers reach the base as zero, whatever values are passed.
      super(context, (short)0, 0, 0, name, buffer);

      this.manager = null;
   }

   static public VCenterLicensingItem create(ConnectionContext context, ListingContext listing, String parentPath)
   {
      // A null context or listing yields null instead of an item. parentPath may be null.
      if((context == null) || (listing == null))
      {
         return null;
      }

      return new VCenterLicensingItem(context, listing, parentPath);
   }

   @Override
   public final ObjectType getType2()
   {
      return category;
   }

   @Override
   public final String getTypeName()
   {
      return EntityKind.VCenterLicensing.toString();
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

      // Both values are fetched from the connection's service instance on each call: the license
      // manager reference and the instance UUID from its about info.
      LicenseManager ref = this.getServiceInstance().getLicenseManager();
      String instanceUuid = this.getServiceInstance().getAboutInfo().getInstanceUuid();

      this.manager = new LicenseManagerWrapper(this.getContext(), ref, instanceUuid);
   }

   @Override
   public final void writeData(DataOutput output)
   {
      super.writeData(output);

      // This fails if loadCustomValues has not yet set manager.
      this.manager.writeTo(output);
   }

   public final boolean equals(Object obj)
   {
      if(obj == null)
      {
         return false;
      }
      else if(!(obj instanceof VCenterLicensingItem))
      {
         return false;
      }

      VCenterLicensingItem that = (VCenterLicensingItem)obj;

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
         // For parentPath "vc" and identifier "lic" the id is "vc/lic". With a null parent it is
         // just "lic".
         uniqueId = this.parentPath + "/" + this.getIdentifier();
      }
      else
      {
         uniqueId = this.getIdentifier();
      }

      return uniqueId;
   }
}
