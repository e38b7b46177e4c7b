/*
 * Describes a Google Cloud Storage destination that has no fields of its own and reuses the access
 * key id, secret and location slots of CloudStorageDestination. setAccessInfo stores a
 * GcsAccessInfo's project id in the access key id slot and its credential file in the secret slot.
 * createAccessInfo passes those slots back into a new GcsAccessInfo, together with the top
 * directory, id, location and proxy info. Copying and equality rely on the parent.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.GcsAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;

public class GoogleCloudStorageDestination extends CloudStorageDestination {
   public GoogleCloudStorageDestination() {
      // The id is the current time in milliseconds as a string, and every access value starts
      // empty.
      this(Long.toString(System.currentTimeMillis()), "", new GcsAccessInfo("", "", "", "", ""), false);
   }

   public GoogleCloudStorageDestination(String id, String name, GcsAccessInfo accessInfo, boolean containProxySettings) {
      super("com.ixdaria.obx.cxp.cloud.GoogleCloudStorageDestination", id, name, accessInfo, containProxySettings);
   }

   public final String getTypeName() {
      return CloudType.GCS.name();
   }

   /**
    * Key names returned to the parent for the access key id and secret slots.
    */
   protected final String getAccessKeyIdKey() {
      return "access-key";
   }

   protected final String getAccessSecretKeyKey() {
      return "secret";
   }

   public final IAccessInfo createAccessInfo(String id, ProxySettings proxySettings) {
      ProxyInfo proxyAccessInfo = this.getProxyAccessInfo(proxySettings);
      // The proxySettings argument is turned into ProxyInfo first; the other values come from the
      // inherited slots.
      return new GcsAccessInfo(this.getAccessKeyId(), this.getAccessSecretKey(), this.getTopDir(), id, this.getLocation(), proxyAccessInfo);
   }

   /**
    * Only GcsAccessInfo is accepted; other types throw IllegalArgumentException and leave the
    * destination unchanged.
    */
   public final void setAccessInfo(IAccessInfo accessInfo) {
      if (accessInfo instanceof GcsAccessInfo) {
         GcsAccessInfo gcsAccessInfo = (GcsAccessInfo)accessInfo;
         super.setTopDir(gcsAccessInfo.getTopDir());
         this.setAccessKeyId(gcsAccessInfo.getProjectId());
         this.setAccessSecretKey(gcsAccessInfo.getCredentialFile());
         this.setLocation(gcsAccessInfo.getLocation());
      } else {
         throw new IllegalArgumentException("[GoogleCloudStorageDestination.setAccessInfo] Incompatible type, IAccessInfo.GCS object is required.");
      }
   }

   /**
    * Returns a copy of this destination, not an empty default; createDefault and clone use it.
    */
   private GoogleCloudStorageDestination newDefault() {
      return this.copyTo(new GoogleCloudStorageDestination());
   }

   /**
    * Only the parent's fields are copied, since this class adds none. A null target gets a new
    * copy, and other types throw IllegalArgumentException.
    */
   public GoogleCloudStorageDestination copyTo(AbstractDestination obeject) {
      if (obeject == null) {
         return this.newDefault();
      } else if (obeject instanceof GoogleCloudStorageDestination) {
         GoogleCloudStorageDestination destination = (GoogleCloudStorageDestination)obeject;
         super.copyInto(destination);
         return destination;
      } else {
         throw new IllegalArgumentException("[GoogleCloudStorageDestination.clone] Incompatible type, GoogleCloudStorageDestination object is required.");
      }
   }

   public boolean equals(Object object) {
      // Equal only to another GoogleCloudStorageDestination whose inherited fields match.
      return object instanceof GoogleCloudStorageDestination ? super.equals(object) : false;
   }

   public String toString() {
      // The secret is masked, but the access key id, which holds the project id after
      // setAccessInfo, is printed.
      return (new StringBuffer("Google Cloud Storage Destination: ID = ")).append(this.getId()).append(", Name = ").append(this.getName()).append(", Top Dir = ").append(this.getTopDir()).append(", Access Key = ").append(this.getAccessKeyId()).append(", Secret = ").append("******").append(", Location = ").append(this.getLocation()).append(", Is using proxy = ").append(this.isUsingProxy()).toString();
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
