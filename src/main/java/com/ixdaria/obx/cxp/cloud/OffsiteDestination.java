package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.ProxyType;
import com.alrero.backupcmd.ConfigException;

/**
 * Base class of destinations which may be reached through a proxy.
 */
public abstract class OffsiteDestination extends AbstractDestination
{
    private boolean useProxy;

    protected OffsiteDestination(String clazz, String id, String name, IAccessInfo config, boolean useProxy)
    {
        super(clazz, id, name, config);
        this.useProxy = useProxy;
    }

    /**
     * Get ProxyInfo according to proxy settings
     * @param proxySettings proxy setting
     * @return the ProxyInfo, or null if no proxy is used
     */
    protected final ProxyInfo getProxyAccessInfo(ProxySettings proxySettings)
    {
        // A proxy is returned only when settings exist, are enabled and this destination opts in.
        // If any of the three is missing the result is null, meaning a direct connection.
        return isUsingProxy() ? getProxyInfo(proxySettings) : null;
    }

    /** The proxy of the settings, or null when there are none or they are off. */
    public static ProxyInfo getProxyInfo(ProxySettings proxySettings)
    {
        if (proxySettings != null && proxySettings.isEnabled())
        {
            return new ProxyInfo(ProxySettings.SOCKS5_TYPE.equals(proxySettings.getType()) ? ProxyType.SOCKS5 : ProxyType.HTTP, proxySettings.getHost(), Integer.parseInt(proxySettings.getPort()), proxySettings.getUserName(), proxySettings.getPassword(), null);
        }
        return null;
    }

    /**
     * The 001 destinations make their fresh copies in clone().
     */
    public AbstractDestination createDefault()
    {
        return (AbstractDestination) clone();
    }

    /**
     * The 001 destinations name their cloud type in getTypeName().
     */
    public String getServiceName()
    {
        return getTypeName();
    }

    /**
     * The 001 destinations that build their access info in getAccessInfo override that one.
     */
    public IAccessInfo createAccessInfo(String key, ProxySettings proxySettings)
    {
        return getAccessInfo(key, proxySettings);
    }

    /**
     * To check whether destination is using proxy
     * @return true if using proxy, otherwise false
     */
    public final boolean isUsingProxy()
    {
        return useProxy;
    }

    /**
     * To add to {@link AbstractDestination#copyInto(AbstractDestination)}
     * to include useProxy attribute
     * @param obj OffsiteDestination object
     * @return copy of OffsiteDestination object
     */
    public AbstractDestination copyInto(AbstractDestination obj)
    {
        // With no target, newInstance() builds the copy, so the subclass decides the concrete
        // type.
        if (obj == null)
        {
            return newInstance();
        }
        else
        {
            // The target must be an OffsiteDestination because useProxy is written into it below.
            if (obj instanceof OffsiteDestination == false)
            {
                throw new IllegalArgumentException("[OffsiteDestination.clone] Incompatible type, OffsiteDestination object is required.");
            }
            OffsiteDestination o = (OffsiteDestination)obj;
            // Inherited fields are copied first, then the proxy flag this class adds.
            super.copyInto(o);
            o.useProxy = useProxy;
            return o;
        }
    }

    /**
     * To add to {@link AbstractDestination#equals(Object)}
     * to check if useProxy field is equal
     * @return true is fields are equal
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof OffsiteDestination))
        {
            return false;
        }

        OffsiteDestination dest = (OffsiteDestination)obj;
        if (!super.equals(dest))
        {
            return false;
        }
        else if (useProxy != dest.useProxy)
        {
            return false;
        }
        return true;
    }

    /**
     * To add to {@link AbstractDestination#postRead()} to read in is useProxy attributes
     */
    protected void postRead() throws ConfigException, com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt
    {
        super.postRead();
        // The key must match the one used in preWrite, or the flag would not survive a save and
        // reload.
        useProxy = getBooleanValue(
            "is-using-proxy");
    }

    /**
     * To add to {@link AbstractDestination#preWrite()} to write out is useProxy attributes
     */
    protected void preWrite()
    {
        super.preWrite();
        updateValue(
            "is-using-proxy", useProxy);
    }
}
