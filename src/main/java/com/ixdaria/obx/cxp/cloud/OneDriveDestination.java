package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.OneDriveAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;

/**
 * This class stores the information for destination of OneDrive
 */
public class OneDriveDestination extends OAuth2CloudStorageDestination
{
    /**
     * Creates a new instance of this class.
     */
    public OneDriveDestination()
    {
        // The id defaults to the current time in milliseconds. Config fields start empty and the
        // proxy is off.
        this(Long.toString(System.currentTimeMillis()), "", "", "", new OneDriveAccessInfo("", "", ""), false);
    }

    /**
     * Creates a new instance of this class.
     *
     * @param oid
     *            Destination ID of the Destination object.
     * @param name
     *            Destination Name of the Destination object.
     * @param userId
     *            User ID of the end user that configure Cloud Storage Destination.
     * @param userDisplayName
     *            User Display Name of the end user that configure Cloud Storage Destination.
     * @param config
     *            OneDriveAccessInfo object.
     * @param isUsingProxy
     *            the checking for whether the destination uses proxy
     */
    public OneDriveDestination(String oid, String name, String userId, String userDisplayName,
                               OneDriveAccessInfo config, boolean isUsingProxy)
    {
        super(
            "com.ixdaria.obx.cxp.cloud.OneDriveDestination", oid, name,
            config, isUsingProxy);
        // The user id and display name are set after the parent is built, on top of the fields
        // taken from config.
        setUserId(userId);
        setUserDisplayName(userDisplayName);
    }

    @Override
    public final String getTypeName()
    {
        return CloudType.OneDrive.name();
    }

    @Override
    protected final String getUserKey()
    {
        // The user value stored for OneDrive is the OAuth2 refresh token, kept under this key
        // name.
        return "refresh-token";
    }

    @Override
    public final IAccessInfo getAccessInfo(String key, ProxySettings proxySettings)
    {
        final ProxyInfo proxyAccessInfo = getProxyAccessInfo(proxySettings);
        // Only the top dir, refresh token, the given key and the proxy are passed on. The proxy is
        // null when not in use.
        return new OneDriveAccessInfo(getUserValue(), getTopDir(), key, proxyAccessInfo);
    }

    @Override
    public final void setAccessInfo(IAccessInfo config)
    {
        if (config instanceof OneDriveAccessInfo == false)
        {
            throw new IllegalArgumentException("[OneDriveDestination.setAccessInfo] Incompatible type, IAccessInfo.OneDrive object is required.");
        }
        OneDriveAccessInfo oneDriveConfig = (OneDriveAccessInfo)config;
        // Only the top dir and refresh token are taken from the config, and any other content is
        // not kept.
        setTopDir(oneDriveConfig.getTopDir());
        setUserValue(oneDriveConfig.getAccessPassword());
    }

    /**
     * Creates a new Destination object and copies this instance into it.
     *
     * @return a copy of this OneDrive Destination object.
     */
    private OneDriveDestination newDefaultDestination()
    {
        // The target is never null here, so cloneDestination copies this instance into a fresh
        // default rather than looping back.
        return cloneDestination(new OneDriveDestination());
    }

    private OneDriveDestination cloneDestination(AbstractDestination obj)
    {
        if (obj == null)
        {
            // A null target falls back to a fresh copy of this instance.
            return newDefaultDestination();
        }
        else
        {
            // Only a OneDriveDestination can receive the copy.
            if (obj instanceof OneDriveDestination == false)
            {
                throw new IllegalArgumentException("[OneDriveDestination.clone] Incompatible type, OneDriveDestination object is required.");
            }
            OneDriveDestination oneDriveDestination = (OneDriveDestination)obj;
            // This class declares no fields of its own, so the inherited copy is complete.
            super.copyInto(oneDriveDestination);
            return oneDriveDestination;
        }
    }

    /**
     * Compares the given object with this destination.
     *
     * @param obj The object to be compared against this OneDriveDestination.
     * @return true if the given obj contains equal fields against this instance; false otherwise.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof OneDriveDestination == false)
        {
            return false;
        }
        // With no fields of its own, equality is the parent's once the type matches.
        return super.equals(obj);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("OneDrive Destination: ");
        sb.append("ID = ");
        sb.append(getId());
        sb.append(", Name = ");
        sb.append(getName());
        sb.append(", Top Dir = ");
        sb.append(getTopDir());
        sb.append(", User ID = ");
        sb.append(getUserId());
        sb.append(", User Display Name = ");
        sb.append(getUserDisplayName());
        sb.append(", Refresh Token = ");
        sb.append("******");
        sb.append(", Is using proxy = ");
        sb.append(isUsingProxy());
        return sb.toString();
    }

    /**
     * Creates a copy of this instance.
     *
     * @return A copy of this instance.
     */
    public final AbstractDestination newInstance()
    {
        return newDefaultDestination();
    }

    /**
     * Creates a copy of this instance.
     *
     * @param obj OneDriveDestination object that this instance can be copied into.
     * @return A copy of this instance.
     */
    public final AbstractDestination copyInto(AbstractDestination obj)
    {
        return cloneDestination(obj);
    }

    /**
     * Creates a copy of this instance.
     *
     * @return A copy of this instance.
     */
    public Object clone()
    {
        // Returns a new copy of this instance built with copyInto, not with Object.clone.
        return newDefaultDestination();
    }
}
