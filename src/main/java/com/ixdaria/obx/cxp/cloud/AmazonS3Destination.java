/*
 * Describes an Amazon S3 backup destination: credentials, top directory and location, on top of a
 * cloud storage parent. setAccessInfo unpacks an S3AccessInfo into those fields, and
 * createAccessInfo builds a new one from them. Copying goes through copyS3To, which checks the
 * target type and hands the shared fields to the parent's copyInto. newDefault, createDefault and
 * clone each return a copy of this object rather than a blank one. The final key-name methods fix
 * the names of the stored credential values for subclasses as well.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.S3AccessInfo;

public class AmazonS3Destination extends CloudStorageDestination
{

    /**
     * Constructs an Amazon S3 destination with default values
     */
    public AmazonS3Destination()
    {
        // The default ID is the current time in milliseconds, with an empty name, empty access
        // info and allowMultiple off.
        this(Long.toString(System.currentTimeMillis()), "", new S3AccessInfo("", "", "", "", ""), false);
    }
    
    /**
     * Lets subclasses pass their own namespace; the public constructor uses this class's name.
     */
    protected AmazonS3Destination(String namespace, String id, String name, IAccessInfo accessInfo, boolean allowMultiple )
    {
        super(namespace, id, name, accessInfo, allowMultiple);
    }

    /**
     * Constructs an Amazon S3 destination
     */
    public AmazonS3Destination(String id, String name, S3AccessInfo accessInfo, boolean allowMultiple )
    {
        this("com.ixdaria.obx.cxp.cloud.AmazonS3Destination", id, name, accessInfo, allowMultiple);
    }

    @Override
    public String getServiceName()
    {
        return CloudType.S3.name();
    }

    /**
     * Final, so subclasses keep "access-key-id" as the value name for the key ID.
     */
    @Override
    protected final String getAccessKeyIdKey()
    {
        return "access-key-id";
    }

    /**
     * Final as well, so "secret-access-key" is fixed for subclasses.
     */
    @Override
    protected final String getAccessSecretKeyKey()
    {
        return "secret-access-key";
    }

    @Override
    public IAccessInfo createAccessInfo(String tempDir, ProxySettings proxy)
    {
        ProxyInfo proxyInfo = getProxyAccessInfo(proxy);
        // The temp dir comes from the caller. The key pair, top directory and location come from
        // the stored fields, and the proxy info is derived from the given proxy settings.
        return new S3AccessInfo(getAccessKeyId(), getAccessSecretKey(), getTopDir(), tempDir, getLocation(), proxyInfo);
    }

    @Override
    public void setAccessInfo(IAccessInfo accessInfo)
    {
        // A wrong type throws IllegalArgumentException before any field changes.
        if (!(accessInfo instanceof S3AccessInfo))
        {
            throw new IllegalArgumentException("[AmazonS3Destination.setAccessInfo] Incompatible type, IAccessInfo.S3 object is required.");
        }
        S3AccessInfo s3accessInfo = (S3AccessInfo)accessInfo;
        setTopDir(s3accessInfo.getTopDir());
        setAccessKeyId(s3accessInfo.getAccessKeyId());
        setAccessSecretKey(s3accessInfo.getSecretKey());
        setLocation(s3accessInfo.getLocation());
    }
    
    /**
     * A new default instance is made and then overwritten with this object's fields, so the result
     * matches this destination, including its ID.
     */
    public AmazonS3Destination newDefault()
    {
        return copyS3To( new AmazonS3Destination() );
    }
    
    public AmazonS3Destination copyS3To( AbstractDestination cloned )
    {
        // A null target gives a copy through newDefault. A target that is not an
        // AmazonS3Destination throws IllegalArgumentException.
        if (cloned == null)
        {
            return newDefault();
        }
        else if ( !(cloned instanceof AmazonS3Destination) )
        {
            throw new IllegalArgumentException("[AmazonS3Destination.clone] Incompatible type, AmazonS3Destination object is required.");
        }
        
        AmazonS3Destination s3Clone = (AmazonS3Destination)cloned;
        // Called through super so the parent's copyInto runs even when a subclass overrides
        // copyInto.
        super.copyInto( s3Clone );

        return s3Clone;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Only the type is checked here; this class adds no fields of its own, so the field
        // comparison is left to the parent.
        if (!(obj instanceof AmazonS3Destination))
        {
            return false;
        }
        return super.equals(obj);
    }
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Amazon S3 Destination: ");
        sb.append("ID = ");
        sb.append(getId());
        sb.append(", ");
        sb.append("Name = ");
        sb.append(getName());
        sb.append(", ");
        sb.append("Top Dir = ");
        sb.append(getTopDir());
        sb.append(", ");
        sb.append("Access Key ID = ");
        sb.append(getAccessKeyId());
        sb.append(", ");
        sb.append("Secret Access Key = ");
        // The secret key is always masked.
        sb.append("********");
        sb.append(", ");
        sb.append("Location = ");
        sb.append(getLocation());
        sb.append(", ");
        sb.append("Is using proxy = ");
        sb.append(isUsingProxy());
        return sb.toString();
    }

    /**
     * copyTo, createDefault and clone all go through copyS3To or newDefault, so they all copy this
     * object.
     */
    @Override
    public AbstractDestination copyTo(AbstractDestination clone)
    {
        return copyS3To(clone);
    }

    @Override
    public AbstractDestination createDefault()
    {
        return newDefault();
    }
    @Override
    public Object clone()
    {
        return newDefault();
    }
}
