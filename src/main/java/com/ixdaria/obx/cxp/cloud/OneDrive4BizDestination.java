/*
 * Keeps one OAuth2 cloud destination's settings and converts them to and from an access info. The
 * refresh token lives in the base class's user value under "refresh-token", the top folder in the
 * base top dir, and the region only in this class. createAccessInfo builds the runtime access info
 * from the stored values, and setAccessInfo stores one back. postRead and preWrite move the region
 * between the field and the settings store after the base class has handled its own values. copyTo
 * is the single copying path: copyInto, createDefault and clone all go through it, so a new field
 * must be copied there and compared in equals.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.OneDrive4BizAccessInfo;
import com.alrero.backupcmd.ConfigException;

/**
 * OneDrive for Business destination using OAuth2, like GoogleDriveDestination: the refresh token
 * is stored as the base class's user value; the account's region (which picks the client id) is
 * stored under "region".
 */
public class OneDrive4BizDestination extends OAuth2CloudStorageDestination {
   /**
    * Only postRead and copyTo set it. It is null when the settings hold no region, and then
    * preWrite writes nothing for it.
    */
   private String region;

   public OneDrive4BizDestination() {
      // Uses a fresh id from the current time in ms and empty names. The access info has an empty
      // user id, refresh token and top dir, and the proxy flag is off.
      this(Long.toString(System.currentTimeMillis()), "", "", "", new OneDrive4BizAccessInfo(null, null, "", "", "", null), false);
   }

   public OneDrive4BizDestination(String id, String name, String userId, String userDisplayName, OneDrive4BizAccessInfo accessInfo, boolean containProxySettings) {
      super("com.ixdaria.obx.cxp.cloud.OneDrive4BizDestination", id, name, accessInfo, containProxySettings);
      this.setUserId(userId);
      this.setUserDisplayName(userDisplayName);
   }

   public final String getTypeName() {
      return CloudType.OneDrive4Biz.name();
   }

   public final String getRegion() {
      return region;
   }

   protected final String getUserKey() {
      return "refresh-token";
   }

   public final IAccessInfo createAccessInfo(String key, ProxySettings proxySettings) {
      // The two leading arguments stay null, as in the default constructor. User id, refresh token
      // (the user value) and top dir come from the stored settings, and the proxy part comes from
      // the given proxy settings.
      OneDrive4BizAccessInfo accessInfo = new OneDrive4BizAccessInfo(null, null, this.getUserId(), this.getUserValue(), this.getTopDir(), this.getProxyAccessInfo(proxySettings));
      // The encryption key is set only on the returned access info and is not kept in this
      // destination.
      accessInfo.setEncryptKey(key);
      return accessInfo;
   }

   public final void setAccessInfo(IAccessInfo accessInfo) {
      if (accessInfo instanceof OneDrive4BizAccessInfo) {
         OneDrive4BizAccessInfo info = (OneDrive4BizAccessInfo)accessInfo;
         super.setTopDir(info.getTopDir());
         // Only the top dir and refresh token are taken over; the user id and region stay as they
         // are.
         this.setUserValue(info.getRefreshToken());
      } else {
         throw new IllegalArgumentException("[OneDrive4BizDestination.setAccessInfo] Incompatible type, IAccessInfo.OneDrive4Biz object is required.");
      }
   }

   public final OneDrive4BizDestination copyTo(AbstractDestination object) {
      if (object == null) {
         // With a null target, a new default destination is made and this one is copied into it,
         // so the result is a full copy of this.
         return this.copyTo(new OneDrive4BizDestination());
      } else if (object instanceof OneDrive4BizDestination) {
         OneDrive4BizDestination destination = (OneDrive4BizDestination)object;
         // Base fields are copied first, then the region, which the base class does not hold.
         super.copyInto(destination);
         destination.region = this.region;
         return destination;
      } else {
         throw new IllegalArgumentException("[OneDrive4BizDestination.clone] Incompatible type, OneDrive4BizDestination object is required.");
      }
   }

   public boolean equals(Object object) {
      // Adds the region to the base comparison. An object that is not a OneDrive4BizDestination
      // never equals this one.
      return object instanceof OneDrive4BizDestination && super.equals(object) && com.ixdaria.afc.util.StringSplitter.isEqual(region, ((OneDrive4BizDestination)object).region);
   }

   protected void postRead() throws ConfigException, com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt {
      super.postRead();
      // Read after the base values; a missing region leaves the field null.
      region = getStringValue("region", null);
   }

   protected void preWrite() {
      super.preWrite();
      // A null region is skipped, so whatever the store already holds under "region" is left
      // untouched.
      if (region != null) updateValue("region", region);
   }

   public String toString() {
      // Lists id, name, top dir, user id, region and proxy flag; the refresh token is not
      // included.
      return (new StringBuffer("OneDrive for Business Destination: ID = ")).append(this.getId()).append(", Name = ").append(this.getName()).append(", Top Dir = ").append(this.getTopDir()).append(", User ID = ").append(this.getUserId()).append(", Region = ").append(region).append(", Is using proxy = ").append(this.isUsingProxy()).toString();
   }

   public final AbstractDestination copyInto(AbstractDestination destination) {
      return this.copyTo(destination);
   }

   public final AbstractDestination createDefault() {
      // Goes through copyTo(null), so the result is a copy of this destination.
      return this.copyTo(null);
   }

   public Object clone() {
      return this.copyTo(null);
   }
}
