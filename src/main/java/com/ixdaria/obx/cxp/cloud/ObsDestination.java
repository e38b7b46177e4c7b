/*
 * Holds a destination on the backup server: host, port, SSL flag and login, stored next to the
 * base destination values. postRead and preWrite handle the base values first and then these
 * fields, with port 443 and SSL on when they are missing. setAccessInfo takes all of them from an
 * ObsAccessInfo, and createAccessInfo builds one back together with the top folder and proxy info.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.ConfigException;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ObsAccessInfo;

/**
 * A destination on the backup server (OBS): its host and port, whether it is reached over SSL,
 * and the user's login there.
 */
public class ObsDestination extends OffsiteDestination
{
    private String host = "";
    private int port = 443;
    private boolean secure = true;
    private String userName = "";
    private String password = "";

    public ObsDestination()
    {
        // The ID defaults to the current time in milliseconds as text.
        super(ObsDestination.class.getName(), Long.toString(System.currentTimeMillis()), "", null, false);
    }

    public final String getTypeName()
    {
        return "OBS";
    }

    public String getDestinationHost()
    {
        return host;
    }

    /**
     * The port is handed out as text, e.g. "443".
     */
    public String getDestinationPort()
    {
        return Integer.toString(port);
    }

    public final IAccessInfo createAccessInfo(String id, ProxySettings proxySettings)
    {
        return new ObsAccessInfo(host, port, userName, password, getTopDir(), secure, "", getProxyAccessInfo(proxySettings));
    }

    public final void setAccessInfo(IAccessInfo accessInfo)
    {
        // Any other kind of access info is refused before a field changes.
        if (!(accessInfo instanceof ObsAccessInfo))
        {
            throw new IllegalArgumentException("[ObsDestination.setAccessInfo] Incompatible type, ObsAccessInfo object is required.");
        }
        ObsAccessInfo obs = (ObsAccessInfo) accessInfo;
        setTopDir(obs.getTopDir());
        host = obs.getHost();
        port = obs.getPort();
        secure = obs.isSecure();
        userName = obs.getUsername();
        password = obs.getPassword();
    }

    public Object clone()
    {
        // copyInto fills the base values; the server fields are copied here, since they are
        // private to this class.
        ObsDestination copy = (ObsDestination) copyInto(new ObsDestination());
        copy.host = host;
        copy.port = port;
        copy.secure = secure;
        copy.userName = userName;
        copy.password = password;
        return copy;
    }

    protected void postRead() throws ConfigException, com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt
    {
        super.postRead();
        host = getStringValue("host", "");
        port = getIntegerValue("port", 443);
        secure = getBooleanValue("ssl", true);
        userName = getStringValue("user-name", "");
        password = getStringValue("password", "");
    }

    protected void preWrite()
    {
        super.preWrite();
        updateValue("host", host);
        updateValue("port", port);
        updateValue("ssl", secure);
        updateValue("user-name", userName);
        updateValue("password", password);
    }
}
