/*
 * Describes a Google Drive destination reached through an OAuth2 refresh token, kept in the
 * inherited user value slot under the key name from getUserKey. The constructor stores user id and
 * display name after the parent is built. setAccessInfo takes the top directory and refresh token
 * from a GDriveAccessInfo, and createAccessInfo hands the token back in a new GDriveAccessInfo.
 * Copying and equality rely on OAuth2CloudStorageDestination.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.GDriveAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;

public class GoogleDriveDestination extends OAuth2CloudStorageDestination {
   public GoogleDriveDestination() {
      this(Long.toString(System.currentTimeMillis()), "", "", "", new GDriveAccessInfo("", "", ""), false);
   }

   public GoogleDriveDestination(String id, String name, String userId, String userDisplayName, GDriveAccessInfo accessInfo, boolean containProxySettings) {
      super("com.ixdaria.obx.cxp.cloud.GoogleDriveDestination", id, name, accessInfo, containProxySettings);
      this.setUserId(userId);
      this.setUserDisplayName(userDisplayName);
   }

   public final String getTypeName() {
      return CloudType.GDrive.name();
   }

   protected final String getUserKey() {
      return "refresh-token";
   }

   public final IAccessInfo createAccessInfo(String id, ProxySettings proxySettings) {
      ProxyInfo proxyAccessInfo = this.getProxyAccessInfo(proxySettings);
      // The first two arguments are passed as null. Only the refresh token, top directory, id and
      // proxy info come from this destination.
      return new GDriveAccessInfo(null, null, this.getUserValue(), this.getTopDir(), id, proxyAccessInfo);
   }

   public final void setAccessInfo(IAccessInfo accessInfo) {
      if (accessInfo instanceof GDriveAccessInfo) {
         GDriveAccessInfo gdAccessInfo = (GDriveAccessInfo)accessInfo;
         super.setTopDir(gdAccessInfo.getTopDir());
         // User id and display name are left as they were; only the top directory and the token
         // change.
         this.setUserValue(gdAccessInfo.getRefreshToken());
      } else {
         throw new IllegalArgumentException("[GoogleDriveDestination.setAccessInfo] Incompatible type, IAccessInfo.GDrive object is required.");
      }
   }

   /**
    * Returns a copy of this destination, not an empty one; createDefault and clone use it.
    */
   private GoogleDriveDestination newDefault() {
      return this.copyTo(new GoogleDriveDestination());
   }

   /**
    * Copies only the parent's fields. A null target gets a new copy, and other types throw
    * IllegalArgumentException.
    */
   public final GoogleDriveDestination copyTo(AbstractDestination obeject) {
      if (obeject == null) {
         return this.newDefault();
      } else if (obeject instanceof GoogleDriveDestination) {
         GoogleDriveDestination destination = (GoogleDriveDestination)obeject;
         super.copyInto(destination);
         return destination;
      } else {
         throw new IllegalArgumentException("[GoogleDriveDestination.clone] Incompatible type, GoogleDriveDestination object is required.");
      }
   }

   public boolean equals(Object object) {
      return object instanceof GoogleDriveDestination ? super.equals(object) : false;
   }

   public String toString() {
      // The refresh token is masked, but user id and display name are printed.
      return (new StringBuffer("Google Drive Destination: ID = ")).append(this.getId()).append(", Name = ").append(this.getName()).append(", Top Dir = ").append(this.getTopDir()).append(", User ID = ").append(this.getUserId()).append(", User Display Name = ").append(this.getUserDisplayName()).append(", Refresh Token = ").append("******").append(", Is using proxy = ").append(this.isUsingProxy()).toString();
   }

   public final AbstractDestination copyInto(AbstractDestination destination) {
      return this.copyTo(destination);
   }

   public final AbstractDestination createDefault() {
      return this.newDefault();
   }

   public Object clone() {
      return this.newDefault();
   }
}
