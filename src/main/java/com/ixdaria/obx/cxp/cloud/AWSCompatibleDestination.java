/*
 * Extends the Amazon S3 destination for S3-compatible services by adding a host name, a port and
 * an SSL flag. These go to and from S3CompatibleAccessInfo through createAccessInfo and
 * setAccessInfo. They are stored as "host-name", "port" and "is-using-ssl" after the parent's
 * values. Every copy or default entry point (copyTo, copyS3To, newDefault, createDefault, clone)
 * ends in copyInto, which first runs the S3 parent's copy and then copies the three extra fields.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.S3CompatibleAccessInfo;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.util.StringUtil;

public class AWSCompatibleDestination extends AmazonS3Destination
{
    private String hostName;
    private int port;
    private boolean useSsl;

    public AWSCompatibleDestination()
    {
        // The default has an ID from the current time in milliseconds, an empty name, blank access
        // info and allowMultiple off.
        this(Long.toString(System.currentTimeMillis()), "", new S3CompatibleAccessInfo("", 0, "", "", false, "", "", null), false);
    }

    public AWSCompatibleDestination(String id, String name, S3CompatibleAccessInfo accessInfo, boolean allowMultiple)
    {
        super("com.ixdaria.obx.cxp.cloud.AWSCompatibleDestination", id, name, accessInfo, allowMultiple);
    }

    /**
     * Final, so subclasses always report the AWSCompatible cloud type name.
     */
    public final String getServiceName()
    {
        return CloudType.AWSCompatible.name();
    }

    @Override
    public final IAccessInfo createAccessInfo(String tempDir, ProxySettings proxy)
    {
        ProxyInfo proxyInfo = getProxyAccessInfo(proxy);
        // Builds a fresh access info each call from the host, port, stored key pair, SSL flag and
        // top directory, plus the caller's temp dir and the proxy info worked out from the given
        // settings.
        return new S3CompatibleAccessInfo(hostName, port, getAccessKeyId(), getAccessSecretKey(), useSsl, getTopDir(), tempDir, null, proxyInfo);
    }

    @Override
    public final void setAccessInfo(IAccessInfo accessInfo)
    {
        // Only S3CompatibleAccessInfo is accepted, and any other type throws. The host, port and
        // secure flag are taken from it, but no location is set, unlike in the parent.
        if (!(accessInfo instanceof S3CompatibleAccessInfo))
        {
            throw new IllegalArgumentException("[AWSCompatibleDestination.setAccessInfo] Incompatible type, IAccessInfo.S3CompatibleCloud object is required.");
        }
        S3CompatibleAccessInfo s3accessInfo = (S3CompatibleAccessInfo)accessInfo;
        setTopDir(s3accessInfo.getTopDir());
        hostName = s3accessInfo.getHost();
        port = s3accessInfo.getPort();
        setAccessKeyId(s3accessInfo.getAccessKeyId());
        setAccessSecretKey(s3accessInfo.getSecretKey());
        useSsl = s3accessInfo.isSecure();
    }
    
    public String getDestinationHost()
    {
        // A null host is reported as "".
        return hostName == null ? "" : hostName;
    }

    public String getDestinationPort()
    {
        // Only positive ports are shown: 9000 gives "9000", while 0 or a negative port gives "".
        return port > 0 ? Integer.toString(port) : "";
    }

    public final String getHostName()
    {
        return hostName;
    }

    public final int getPort()
    {
        return port;
    }

    public final boolean isUsingSsl()
    {
        return useSsl;
    }

    /**
     * The result is a copy of this object, not a blank one, because copyInto overwrites the new
     * default's fields.
     */
    private AWSCompatibleDestination createDefaultAws()
    {
        return copyInto(new AWSCompatibleDestination());
    }

    /**
     * A null target gives a new copy. A target that is not AWSCompatibleDestination throws
     * IllegalArgumentException.
     */
    public AWSCompatibleDestination copyInto(AbstractDestination clone)
    {
        if (clone == null)
        {
            return createDefaultAws();
        }

        if (!(clone instanceof AWSCompatibleDestination))
        {
            throw new IllegalArgumentException("[AWSCompatibleDestination.clone] Incompatible type, AWSCompatibleDestination object is required.");
        }

        AWSCompatibleDestination usrClone = (AWSCompatibleDestination)clone;
        // This call is made through super on purpose: it runs AmazonS3Destination.copyS3To,
        // whereas this class's own copyS3To calls copyInto and would loop back here.
        super.copyS3To(usrClone);
        usrClone.hostName = this.hostName;
        usrClone.port = this.port;
        usrClone.useSsl = this.useSsl;
        return usrClone;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AWSCompatibleDestination))
        {
            return false;
        }
        AWSCompatibleDestination dest = (AWSCompatibleDestination)obj;

        // The parent's fields are compared first, then the host (null-tolerant), the port and the
        // SSL flag.
        if (!super.equals(dest))
        {
            return false;
        }
        else if (!StringUtil.isEqual(hostName, dest.hostName))
        {
            return false;
        }
        else if (port != dest.port)
        {
            return false;
        }
        else if (useSsl != dest.useSsl)
        {
            return false;
        }
        return true;
    }

    @Override
    protected void preWrite()
    {
        // The parent writes its values first, and this class then adds its three values.
        super.preWrite();

        updateValue("host-name", hostName);
        updateValue("port", port);
        updateValue("is-using-ssl", useSsl);
    }

    @Override
    protected void postRead() throws InvalidValueTypeExpt
    {
        super.postRead();

        hostName = getStringValue("host-name");
        // Read with getIntegerValue, so the stored "port" must hold an integer value.
        port = getIntegerValue("port");
        useSsl = getBooleanValue("is-using-ssl");
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Amazon S3 Compatible Destination: ");
        sb.append("ID = ");
        sb.append(getId());
        sb.append(", ");
        sb.append("Name = ");
        sb.append(getName());
        sb.append(", ");
        sb.append("Top Dir = ");
        sb.append(getTopDir());
        sb.append(", ");
        sb.append("Host Name = ");
        sb.append(hostName);
        sb.append(", ");
        sb.append("Port = ");
        sb.append(port);
        sb.append(", ");
        sb.append("Access Key ID = ");
        sb.append(getAccessKeyId());
        sb.append(", ");
        sb.append("Secret Access Key = ");
        // The secret key is always masked in the text, while the access key ID is printed as it
        // is.
        sb.append("********");
        sb.append(", ");
        sb.append("Is using SSL = ");
        sb.append(useSsl);
        sb.append(", ");
        sb.append("Is using proxy = ");
        sb.append(isUsingProxy());
        return sb.toString();
    }

    @Override
    public final AmazonS3Destination copyS3To(AbstractDestination clone)
    {
        // Overridden so that S3-level copy callers also get the host, port and SSL fields.
        return copyInto(clone);
    }

    public final AmazonS3Destination newDefault()
    {
        return createDefaultAws();
    }

    @Override
    public final AbstractDestination copyTo(AbstractDestination clone)
    {
        return copyInto(clone);
    }
    
    public final AbstractDestination createDefault()
    {
        return createDefaultAws();
    }
    @Override
    public Object clone()
    {
        // Like copyInto(null), this returns a full copy of this destination.
        return createDefaultAws();
    }
}
