/*
 * Describes a destination on a local file system whose only setting is the top directory held by
 * AbstractDestination. It reports the free and total space of that directory through one
 * FileSystemStat, shared by all instances and created on first use. It turns the top directory
 * into a LocalAccessInfo and back. Proxy settings play no part.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.ani.fsutil.FileSystemStat;

public class LocalDestination extends AbstractDestination {
   /**
    * Shared by every LocalDestination and filled lazily by getFileSystemStat, which is the only
    * way it is read.
    */
   private static FileSystemStat fileSystemStat = null;

   public LocalDestination() {
      this(Long.toString(System.currentTimeMillis()), "", new LocalAccessInfo("", ""));
   }

   public LocalDestination(String id, String name, LocalAccessInfo accessInfo) {
      super("com.ixdaria.obx.cxp.cloud.LocalDestination", id, name, accessInfo);
   }

   public final String getTypeName() {
      return CloudType.Local.name();
   }

   public final String getServiceName() {
      return getTypeName();
   }

   /**
    * synchronized, so concurrent first calls end up with a single shared instance.
    */
   private static synchronized FileSystemStat getFileSystemStat() {
      if (fileSystemStat == null) {
         fileSystemStat = FileSystemStat.getInstance();
      }

      return fileSystemStat;
   }

   public final long getFreeSpace() {
      // Asks the shared FileSystemStat about the current top directory on each call, so a changed
      // top directory is picked up at once.
      return getFileSystemStat().getFreeSpace(this.getTopDir());
   }

   public final long getTotalSpace() {
      return getFileSystemStat().getTotalSpace(this.getTopDir());
   }

   public final boolean isLocalStorage() {
      return true;
   }

   public final IAccessInfo createAccessInfo(String id, ProxySettings proxySettings) {
      // The proxySettings argument is ignored; only the id and the top directory are passed.
      return new LocalAccessInfo(id, this.getTopDir());
   }

   public final void setAccessInfo(IAccessInfo accessInfo) {
      if (accessInfo instanceof LocalAccessInfo) {
         super.setTopDir(((LocalAccessInfo) accessInfo).getTopDir());
      } else {
         // Unlike the cloud destinations here, a wrong type throws a plain RuntimeException.
         throw new RuntimeException("[LocalDestination.setAccessInfo] Incompatible type, IAccessInfo.Local object is required.");
      }
   }

   /**
    * Returns a copy of this destination rather than an empty one; createDefault and clone use it.
    */
   private LocalDestination newDefault() {
      return this.copyLocal(new LocalDestination());
   }

   /**
    * A null target gets a new copy of this object. super.copyTo is used because this.copyInto
    * would call back into copyLocal.
    */
   private LocalDestination copyLocal(AbstractDestination obeject) {
      if (obeject == null) {
         return this.newDefault();
      } else if (obeject instanceof LocalDestination) {
         LocalDestination destination = (LocalDestination)obeject;
         super.copyTo(destination);
         return destination;
      } else {
         throw new RuntimeException("[LocalDestination.clone] Incompatible type, LocalDestination object is required.");
      }
   }

   public boolean equals(Object object) {
      // Equal only to another LocalDestination whose inherited fields match.
      return object instanceof LocalDestination ? super.equals(object) : false;
   }

   public String toString() {
      return (new StringBuffer("Local Destination: ID = ")).append(this.getId()).append(", Name = ").append(this.getName()).append(", Top Dir = ").append(this.getTopDir()).toString();
   }

   public final AbstractDestination copyInto(AbstractDestination destination) {
      return this.copyLocal(destination);
   }

   public final AbstractDestination createDefault() {
      return this.newDefault();
   }

   public Object clone() {
      return this.newDefault();
   }
}
