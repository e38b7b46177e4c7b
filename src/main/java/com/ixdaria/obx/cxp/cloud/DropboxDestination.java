/*
 * Adapts a Dropbox account to the OAuth2 destination base. The base stores the access token as the
 * user value under the key that getUserKey names. This class converts between that token plus the
 * top folder and a DropboxAccessInfo: getAccessInfo builds the access info for a run from them,
 * and setAccessInfo takes them back from one.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.DropboxAccessInfo;
import com.ixdaria.afc.cloud.IAccessInfo;

/**
 * A Dropbox destination: the top folder and the OAuth2 access token of the account (kept under
 * "access-token"), with the account's id and display name.
 */
public class DropboxDestination extends OAuth2CloudStorageDestination
{
    public DropboxDestination()
    {
        // The ID defaults to the current time in milliseconds as text.
        this(Long.toString(System.currentTimeMillis()), "", "", "", new DropboxAccessInfo("", ""), false);
    }

    public DropboxDestination(String oid, String name, String userId, String userDisplayName, DropboxAccessInfo config, boolean isUsingProxy)
    {
        super("com.ixdaria.obx.cxp.cloud.DropboxDestination", oid, name, config, isUsingProxy);
        setUserId(userId);
        setUserDisplayName(userDisplayName);
    }

    @Override
    public final String getTypeName()
    {
        return CloudType.Dropbox.name();
    }

    @Override
    protected final String getUserKey()
    {
        return "access-token";
    }

    @Override
    public final IAccessInfo getAccessInfo(String key, ProxySettings proxySettings)
    {
        return new DropboxAccessInfo(getUserValue(), getTopDir(), key, getProxyAccessInfo(proxySettings));
    }

    @Override
    public final void setAccessInfo(IAccessInfo config)
    {
        // Any other kind of access info is refused; the user ID and display name are left as they
        // are.
        if (config instanceof DropboxAccessInfo == false)
        {
            throw new IllegalArgumentException("[DropboxDestination.setAccessInfo] Incompatible type, IAccessInfo.Dropbox object is required.");
        }
        setTopDir(((DropboxAccessInfo) config).getTopDir());
        setUserValue(((DropboxAccessInfo) config).getAccessToken());
    }

    /** The account the destination signs in to, as the destination list shows it. */
    public final String getAccount()
    {
        return getUserDisplayName();
    }

    /** A copy of this destination (copyInto a new one). */
    @Override
    public Object clone()
    {
        return copyInto(new DropboxDestination());
    }
}
