/*
 * Holds the settings of an FTP destination on top of what OffsiteDestination keeps: host, port,
 * user name, password, an SSL flag and a certificate kept as an encoded string. setAccessInfo
 * fills these fields from an FtpAccessInfo, and createAccessInfo builds a new FtpAccessInfo from
 * them. Both convert the certificate between object and string form through CloudManager. preWrite
 * and postRead move the same six fields to and from named config values. copyTo, equals and
 * toString handle the inherited fields first, then these six.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.FtpAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class FtpDestination extends OffsiteDestination {
   private String hostName;
   private int port;
   private String userName;
   private String password;
   private boolean usingSsl;
   private String sslCertificate;

   public FtpDestination() {
      // The id is the current time in milliseconds as a string, so two destinations built in the
      // same millisecond get the same id. The access info is made of empty strings, 0, false and
      // null.
      this(Long.toString(System.currentTimeMillis()), "", new FtpAccessInfo("", 0, "", "", false, null, "", ""), false);
   }

   public FtpDestination(String id, String name, FtpAccessInfo accessInfo, boolean containProxySettings) {
      super("com.ixdaria.obx.cxp.cloud.FtpDestination", id, name, accessInfo, containProxySettings);
   }

   public final String getTypeName() {
      return CloudType.FTP.name();
   }

   public String getDestinationHost() {
      // A null host reads as an empty string rather than null.
      return this.hostName == null ? "" : this.hostName;
   }

   public String getDestinationPort() {
      // A port of 0 or below, as the default constructor leaves it, reads as an empty string,
      // while 21 reads as "21".
      return this.port > 0 ? Integer.toString(this.port) : "";
   }

   public final String getUsername() {
      return this.userName;
   }

   /**
    * Builds a fresh FtpAccessInfo from the stored fields. A null or empty certificate string gives a
    * null certificate. If decoding throws, the trace is printed and the config is still built with
    * a null certificate.
    */
   public final IAccessInfo createAccessInfo(String id, ProxySettings proxySettings) {
      ProxyInfo proxyAccessInfo = this.getProxyAccessInfo(proxySettings);
      X509Certificate certificate = null;
      String certStr;
      if ((certStr = this.sslCertificate) != null && !"".equals(certStr)) {
         try {
            certificate = CloudManager.decodeCertificate(certStr);
         } catch (CertificateException e) {
            e.printStackTrace();
         }
      }

      // Each call builds a new object and passes through the given id, the inherited top directory
      // and the proxy info resolved from proxySettings.
      return new FtpAccessInfo(this.hostName, this.port, this.userName, this.password, this.usingSsl, certificate, this.getTopDir(), id, proxyAccessInfo);
   }

   /**
    * Only FtpAccessInfo is accepted; any other type throws IllegalArgumentException before any field
    * changes. A missing certificate and an encoding failure both leave sslCertificate null.
    */
   public final void setAccessInfo(IAccessInfo accessInfo) {
      if (accessInfo instanceof FtpAccessInfo) {
         FtpAccessInfo ftpAccessInfo = (FtpAccessInfo)accessInfo;
         super.setTopDir(ftpAccessInfo.getTopDir());
         this.hostName = ftpAccessInfo.getHost();
         this.port = ftpAccessInfo.getPort();
         this.userName = ftpAccessInfo.getUsername();
         this.password = ftpAccessInfo.getPassword();
         this.usingSsl = ftpAccessInfo.isPassive();

         String certStr;
         try {
            certStr = null;
            X509Certificate certificate;
            if ((certificate = ftpAccessInfo.getCertificate()) != null) {
               certStr = CloudManager.encodeCertificate(certificate);
            }
         } catch (CertificateEncodingException e) {
            certStr = null;
            e.printStackTrace();
         }

         this.sslCertificate = certStr;
      } else {
         throw new IllegalArgumentException("[FtpDestination.setAccessInfo] Incompatible type, IAccessInfo.Ftp object is required.");
      }
   }

   /**
    * Returns a new FtpDestination carrying this object's values, filled by copyTo, rather than an
    * empty one; createDefault and clone both use it.
    */
   private FtpDestination newDefault() {
      return this.copyTo(new FtpDestination());
   }

   /**
    * A null target gets a new copy of this object. An FtpDestination target is overwritten in
    * place and returned. Any other type throws IllegalArgumentException.
    */
   public FtpDestination copyTo(AbstractDestination obeject) {
      if (obeject == null) {
         return this.newDefault();
      } else if (obeject instanceof FtpDestination) {
         FtpDestination destination = (FtpDestination)obeject;
         // super.copyInto copies the inherited fields, because this.copyInto would call straight
         // back into copyTo.
         super.copyInto(destination);
         destination.hostName = this.hostName;
         destination.port = this.port;
         destination.userName = this.userName;
         destination.password = this.password;
         destination.usingSsl = this.usingSsl;
         destination.sslCertificate = this.sslCertificate;
         return destination;
      } else {
         throw new IllegalArgumentException("[FtpDestination.clone] Incompatible type, FtpDestination object is required.");
      }
   }

   public boolean equals(Object object) {
      if (!(object instanceof FtpDestination)) {
         return false;
      } else {
         FtpDestination destination = (FtpDestination)object;
         // Inherited fields are checked first, then each FTP field in turn, and the first
         // difference returns false. Password and certificate take part, so two destinations that
         // differ only in password are unequal.
         if (!super.equals(destination)) {
            return false;
         } else if (!StringSplitter.isEqual(this.hostName, destination.hostName)) {
            return false;
         } else if (this.port != destination.port) {
            return false;
         } else if (!StringSplitter.isEqual(this.userName, destination.userName)) {
            return false;
         } else if (!StringSplitter.isEqual(this.password, destination.password)) {
            return false;
         } else if (this.usingSsl != destination.usingSsl) {
            return false;
         } else {
            return StringSplitter.isEqual(this.sslCertificate, destination.sslCertificate);
         }
      }
   }

   protected void preWrite() {
      // The parent writes its values first. The six key names here must match the ones postRead
      // reads for a field to survive a write and read.
      super.preWrite();
      this.updateValue("host-name", this.hostName);
      this.updateValue("port", this.port);
      this.updateValue("user-name", this.userName);
      this.updateValue("password", this.password);
      this.updateValue("is-using-ssl", this.usingSsl);
      this.updateValue("ssl-certificate", this.sslCertificate);
   }

   protected void postRead() throws ConfigException, com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt {
      // Reads back under the same six key names preWrite uses, after the parent has read its own
      // values.
      super.postRead();
      this.hostName = this.getStringValue("host-name");
      this.port = this.getIntegerValue("port");
      this.userName = this.getStringValue("user-name");
      this.password = this.getStringValue("password");
      this.usingSsl = this.getBooleanValue("is-using-ssl");
      this.sslCertificate = this.getStringValue("ssl-certificate");
   }

   public String toString() {
      // The password is replaced by a fixed mask, but the certificate string is printed in full.
      return (new StringBuffer("FTP Destination: ID = ")).append(this.getId()).append(", Name = ").append(this.getName()).append(", Top Dir = ").append(this.getTopDir()).append(", Host Name = ").append(this.hostName).append(", Port = ").append(this.port).append(", Username = ").append(this.userName).append(", Password = ").append("******").append(", Is using SSL = ").append(this.usingSsl).append(", SSL Certificate = ").append(this.sslCertificate).append(", Is using proxy = ").append(this.isUsingProxy()).toString();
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

   /** The trusted certificate of an FTPS server, encoded as the settings keep it ("" or null when none). */
   public final String getSSLCertificate() {
      return sslCertificate;
   }
}
