/*
 * Represents a cluster compute resource as an inventory node. The create factory returns null
 * unless both the context and the resource are given. loadChildren turns the cluster's hosts and
 * its root resource pool into child nodes, with one shared listing context that carries the
 * include and exclude mappings. loadCustomValues fetches the cluster configuration, which
 * writeData then serializes after the base node data, so it has to run first. Two clusters are
 * equal when their checksums match.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.ClusterConfigInfoEx;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataOutput;
import java.util.ArrayList;

public final class ClusterEntity extends InventoryNode {
   private static final ObjectType TYPE;
   private ClusterConfig configInfo;
   private ClusterComputeResource clusterResource;

   static {
      TYPE = ObjectType.ClusterComputeRes;
   }

   private ClusterEntity(ConnectionContext context, ClusterComputeResource resource, ListingContext listing) {
      // The delegating constructor nulls clusterResource, so the resource can only be assigned
      // after it returns. init then runs with the resource already in place.
      this(context, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
      this.clusterResource = resource;
      this.init(listing);
   }

   private ClusterEntity(ConnectionContext context, short s, int i, int j, String name, byte[] data) {
      // The short and int parameters are ignored; zeros are always passed up.
      super(context, (short) 0, 0, 0, name, data);
      this.configInfo = null;
      this.clusterResource = null;
   }

   public static ClusterEntity create(ConnectionContext context, ClusterComputeResource resource, ListingContext listing) {
      if (context != null && resource != null) {
         return new ClusterEntity(context, resource, listing);
      }
      return null;
   }

   @Override
   public final ObjectType getType2() {
      return TYPE;
   }

   @Override
   public final String getTypeName() {
      return EntityKind.Cluster.toString();
   }

   @Override
   public final String getDisplayType() {
      return "ClusterComputeResource";
   }

   @Override
   protected final ArrayList loadChildren(boolean enabled) {
      if (this.clusterResource == null) {
         return null;
      }
      ArrayList children = new ArrayList();
      ListingContext listing;
      (listing = ListingContext.create()).setEnabled(enabled);
      this.getContext().fillMappings(listing, this.includeList, this.excludeList, this.clusterResource);

      try {
         HostSystem[] hosts = this.clusterResource.getHosts();
         for (int i = 0; hosts != null && i < hosts.length; i++) {
            // The one listing object is reused for every child, so its name is cleared before each
            // create call.
            listing.setName(null);
            HostNode host = HostNode.create(this.getContext(), hosts[i], listing);
            if (host != null) {
               host.collect(children, enabled);
            }
         }

         if (this.clusterResource.getResourcePool() != null) {
            listing.setName(null);
            ResourcePoolNode pool = ResourcePoolNode.create(this.getContext(), this.clusterResource.getResourcePool(), listing);
            if (pool != null) {
               pool.collect(children, enabled);
            }
         }
      } catch (Exception e) {
         this.reportError(e, "");
         // On any failure the partial list is discarded, so callers never get a half-filled set of
         // children.
         children.clear();
      }

      return children.size() > 0 ? children : null;
   }

   @Override
   public final void loadCustomValues() {
      super.loadCustomValues();
      // configInfo is null until this runs, and writeData dereferences it, so this call must come
      // before writeData. The cast assumes the configuration is a ClusterConfigInfoEx.
      this.configInfo = new ClusterConfig(this.getContext(), (ClusterConfigInfoEx) this.clusterResource.getConfigurationEx());
   }

   @Override
   public final void writeData(DataOutput output) {
      super.writeData(output);
      this.configInfo.serialize(output);
   }

   @Override
   public final boolean equals(Object other) {
      if (other == null) {
         return false;
      } else if (!(other instanceof ClusterEntity)) {
         return false;
      } else {
         // Equality depends only on the checksum, not on the wrapped resource or the loaded
         // configuration.
         return this.getChecksum() == ((ClusterEntity) other).getChecksum();
      }
   }

   @Override
   public final ManagedEntity getEntity() {
      return this.clusterResource;
   }

   @Override
   public final ExtensibleManagedObject getManagedObject() {
      return this.clusterResource;
   }
}
