package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class stores the information for destination of OpenStack.
 */
public class OpenStackDestination extends OffsiteDestination
{
    private String hostName;
    private int port;
    private String userName;
    private String password;
    private String tenantId;
    private String tenantName;
    private String region;
    private boolean useSsl;

    /**
     * Certificates are held as encoded strings, not X509Certificate objects. This lets them be
     * joined into one stored value and compared as text. They are decoded only in getAccessInfo.
     */
    private ArrayList sslCertificates = new ArrayList();

    /**
     * Creates a new instance of this class.
     */
   public OpenStackDestination()
    {
        // The id defaults to the current time in milliseconds. The config starts with port 0,
        // empty strings and SSL off, and the proxy is off.
        this(Long.toString(System.currentTimeMillis()), "", new OpenStackAccessInfo("", 0, "", "", "", "", false, "", ""), false);
    }

    /**
     * Creates a new instance of this class.
     *
     * @param clazz Class name of the Destination object.
     * @param id Destination ID of the Destination object.
     * @param name Destination Name of the Destination object.
     * @param config OpenStack config object.
     * @param isUsingProxy the checking for whether the destination uses proxy
     */
    protected OpenStackDestination(String clazz, String id, String name, OpenStackAccessInfo config, boolean isUsingProxy)
    {
        super(
            clazz, id, name, config, isUsingProxy);
    }

    /** Creates a new instance of this class.
     *
     * @param oid Destination ID of the Destination object.
     * @param name Destination Name of the Destination object.
     * @param config OpenStack config object.
     * @param isUsingProxy the checking for whether the destination uses proxy
     */
    public OpenStackDestination(String oid, String name, OpenStackAccessInfo config, boolean isUsingProxy)
    {
        this("com.ixdaria.obx.cxp.cloud.OpenStackDestination", oid, name, config, isUsingProxy);
    }

    /**
     * Gets the Destination Type of the Destination object.
     *
     * @return the name of the OpenStack cloud type
     */
    public String getTypeName()
    {
        return CloudType.OpenStack.name();
    }

    public String getDestinationHost()
    {
        return hostName == null ? "" : hostName;
    }

    public String getDestinationPort()
    {
        return port > 0 ? Integer.toString(port) : "";
    }

    public final String getUserName()
    {
        return userName;
    }

    /** The project (Keystone tenant) the storage is in, by name. */
    public final String getProject()
    {
        return tenantName;
    }

    public final String getPassword()
    {
        return password;
    }

    public final String getRegion()
    {
        return region;
    }

    /**
     * Get password key.  Derive class can override this method to provide different key name
     *
     * @return 'password' key name
     */
    protected String getPasswordKey()
    {
        // This one key name is used by both preWrite and postRead. An override therefore moves
        // where the password is both saved and read.
        return "password";
    }

    /**
     * Set ssl certificates
     * @param certificates ssl certificates which will be encoded before save
     * @throws CertificateEncodingException
     */
    private void setSslCertificates(ArrayList certificates) throws CertificateEncodingException
    {
        // The list is replaced, not appended to. A null argument fails at size() before anything
        // changes.
        sslCertificates = new ArrayList(certificates.size());
        for (Iterator it = certificates.iterator(); it.hasNext();)
        {
            X509Certificate cert = (X509Certificate)it.next();
            // Each certificate is encoded so it can be stored as text and joined with "," in
            // preWrite.
            String code = CloudManager.encodeCertificate(cert);
            sslCertificates.add(code);
        }
    }
    
    /**
     * Creates the OpenStack access info object according to the class attributes.
     *
     * @param password the key passed to the access info object.
     * @return an OpenStack access info object.
     */
    public IAccessInfo getAccessInfo(String password, ProxySettings proxySettings)
    {
        // The proxy info is null when settings are absent or disabled, or when this destination
        // does not use a proxy.
        final ProxyInfo proxyAccessInfo = getProxyAccessInfo(proxySettings);
        
        ArrayList sslCertificates = null;
        try
        {
            // A new list of decoded certificates is built on each call, and the stored encoded
            // strings are left unchanged.
            sslCertificates = new ArrayList(this.sslCertificates.size());
            for (Iterator it = this.sslCertificates.iterator(); it.hasNext();)
            {
                final String code = (String)it.next();
                X509Certificate x509Certificate = CloudManager.decodeCertificate(code);
                sslCertificates.add(x509Certificate);
            }
        }
        catch (CertificateException ex)
        {
            // The checked decoding error is rethrown unchecked because this method declares no
            // exceptions.
            throw new RuntimeException("[OpenStackDestination.getAccessInfo] CertificateEncodingException.", ex);
        }

        // The parameter "password" is the key passed to the config, while this.password is the
        // stored login password. Both are passed as separate arguments.
        return new OpenStackAccessInfo(
            this.hostName, this.port, this.userName, this.password,
            this.tenantId, this.region, this.useSsl,
            getTopDir(), password, proxyAccessInfo, sslCertificates);
    }

    /**
     * Applies the setting in the OpenStack access info object to the class attributes.
     *
     * @param config an OpenStack access info object.
     */
    public void setAccessInfo(IAccessInfo config)
    {
        if (config instanceof OpenStackAccessInfo == false)
        {
            throw new IllegalArgumentException("[OpenStackDestination.setAccessInfo] Incompatible type, IAccessInfo.OpenStack object is required.");
        }
        OpenStackAccessInfo openstackConfig = (OpenStackAccessInfo)config;

        setTopDir(openstackConfig.getTopDir());

        // Connection fields are copied one by one from the config.
        this.hostName = openstackConfig.getHost();
        this.port = openstackConfig.getPort();
        this.userName = openstackConfig.getUsername();
        this.password = openstackConfig.getPassword();
        this.tenantId = openstackConfig.getTenantId();
        this.region = openstackConfig.getRegion();
        this.useSsl = openstackConfig.isSecure();
        try
        {
            // Certificates are encoded last. If encoding fails, the fields above have already been
            // replaced.
            setSslCertificates(openstackConfig.getCertificates());
        }
        catch (CertificateEncodingException ex)
        {
            throw new RuntimeException("[OpenStackDestination.setAccessInfo] CertificateEncodingException.", ex);
        }
    }

    /**
     * Creates a new Destination object and copies this instance into it.
     *
     * @return a copy of this OpenStack Destination object.
     */
    public OpenStackDestination newDefaultDestination()
    {
        // A fresh default is made, and this instance is copied into it.
        return cloneDestination(new OpenStackDestination());
    }

    /**
     * Copies this instance into the given OpenStackDestination object.
     *
     * @param obj OpenStackDestination object to be copied into.
     * @return the given object holding a copy of this instance.
     */
    public OpenStackDestination cloneDestination(AbstractDestination obj)
    {
        if (obj == null)
        {
            return newDefaultDestination();
        }
        else
        {
            if (obj instanceof OpenStackDestination == false)
            {
                throw new IllegalArgumentException("[OpenStackDestination.clone] Incompatible type, OpenStackDestination object is required.");
            }
            OpenStackDestination dest = (OpenStackDestination)obj;
            // Inherited fields and the proxy flag are copied first by OffsiteDestination.copyInto.
            super.copyInto(dest);
            dest.hostName = hostName;
            dest.port = port;
            dest.userName = userName;
            dest.password = password;
            dest.tenantId = tenantId;
            dest.tenantName = tenantName;
            dest.region = region;
            dest.useSsl = useSsl;
            // The copy gets its own list, so later changes to one list do not show in the other.
            // The entries are immutable strings.
            dest.sslCertificates = new ArrayList(sslCertificates.size());
            dest.sslCertificates.addAll(sslCertificates);
            return dest;
        }
    }

    /**
     * Compares the given object with this destination.
     *
     * @param obj The object to be compared against this OpenStackDestination.
     * @return true if the given obj contains the same fields against this
     *         instance; false otherwise.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof OpenStackDestination))
        {
            return false;
        }

        OpenStackDestination dest = (OpenStackDestination)obj;
        // The parent comparison covers inherited fields, including the proxy flag.
        if (!super.equals(dest))
        {
            return false;
        }
        else if (!StringSplitter.isEqual(hostName, dest.hostName))
        {
            return false;
        }
        else if (port != dest.port)
        {
            return false;
        }
        else if (!StringSplitter.isEqual(userName, dest.userName))
        {
            return false;
        }
        else if (!StringSplitter.isEqual(password, dest.password))
        {
            return false;
        }
        else if (!StringSplitter.isEqual(tenantId, dest.tenantId))
        {
            return false;
        }
        else if (!StringSplitter.isEqual(tenantName, dest.tenantName))
        {
            return false;
        }
        else if (!StringSplitter.isEqual(region, dest.region))
        {
            return false;
        }
        else if (useSsl != dest.useSsl)
        {
            return false;
        }
        else if (sslCertificates.size() != dest.sslCertificates.size())
        {
            return false;
        }
        else
        {
            for (int i = 0; i < sslCertificates.size(); i++)
            {
                String cert1 = (String)sslCertificates.get(i);
                String cert2 = (String)dest.sslCertificates.get(i);
                
                if (!StringSplitter.isEqual(cert1, cert2))
                {
                    return false;
                }
            }
        }
        return true;
    }

    protected void preWrite()
    {
        super.preWrite();
        updateValue(
            "host-name", this.hostName);
        updateValue(
            "port", this.port);
        updateValue(
            "user-name", this.userName);
        // The key name comes from getPasswordKey() so that subclasses can store the password under
        // a different name.
        updateValue(
            getPasswordKey(), this.password);
        updateValue(
            "tenant-id", this.tenantId);
        updateValue(
            "tenant-name", this.tenantName);
        updateValue(
            "region", this.region);
        updateValue(
            "is-using-ssl", this.useSsl);

        // All certificates are stored as one comma-joined value. postRead restores the list only
        // if no encoded entry contains ",".
        updateValue(
            "ssl-certificates", StringSplitter.join(this.sslCertificates.toArray(), ","));
    }

    protected void postRead() throws ConfigException, com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt
    {
        super.postRead();

        this.hostName = getStringValue(
            "host-name");
        this.port = getIntegerValue(
            "port");
        this.userName = getStringValue(
            "user-name");
        this.password = getStringValue(
            getPasswordKey());
        this.tenantId = getStringValue(
            "tenant-id");
        this.tenantName = getStringValue(
            "tenant-name");
        this.region = getStringValue(
            "region");
        this.useSsl = getBooleanValue(
            "is-using-ssl");

        // A null or empty value gives an empty list, so sslCertificates is never null after
        // reading.
        String names = getStringValue(
            "ssl-certificates");
        if (names != null && !"".equals(names))
        {
            // Splitting on "," reverses the join done in preWrite. For example, "A,B" becomes the
            // two entries A and B.
            String[] list = StringSplitter.split(names, ",");
            ArrayList cloneNames = new ArrayList(list.length);
            for (int i = 0; i < list.length; i++)
            {
                cloneNames.add(list[i]);
            }
            this.sslCertificates = cloneNames;
        }
        else
        {
            this.sslCertificates = new ArrayList(0);
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("OpenStack Destination: ");
        sb.append("ID = ");
        sb.append(getId());
        sb.append(", Name = ");
        sb.append(getName());
        sb.append(", Top Dir (Container Name) = ");
        sb.append(getTopDir());
        sb.append(", Host Name = ");
        sb.append(this.hostName);
        sb.append(", Port = ");
        sb.append(this.port);
        sb.append(", User Name = ");
        sb.append(this.userName);
        sb.append(", Password = ");
        sb.append("******");
        sb.append(", Tenant ID = ");
        sb.append(this.tenantId);
        sb.append(", Tenant Name = ");
        sb.append(this.tenantName);
        sb.append(", Region = ");
        sb.append(this.region);
        sb.append(", Is using SSL = ");
        sb.append(this.useSsl);
        sb.append(", Is using proxy = ");
        sb.append(isUsingProxy());
        return sb.toString();
    }

    /**
     * Creates a copy of this instance.
     *
     * @return A copy of this instance.
     */
    public AbstractDestination newInstance()
    {
        return newDefaultDestination();
    }

    /**
     * Creates a copy of this instance.
     *
     * @param obj OpenStackDestination object that this instance can be copied into.
     * @return A copy of this instance.
     */
    public AbstractDestination copyInto(AbstractDestination obj)
    {
        // A null target gives a new copy, and anything that is not an OpenStackDestination is
        // rejected.
        return cloneDestination(obj);
    }

    /**
     * Creates a copy of this instance.
     *
     * @return A copy of this instance.
     */
    public Object clone()
    {
        return newDefaultDestination();
    }
}
