/*
 * Holds the server address as fields and moves it to and from the settings store. preWrite copies
 * host, port and ssl into the store. postRead loads them back with the no-argument constructor's
 * defaults: empty host, port 443, ssl on. Setters change only the fields, so a change reaches the
 * store only at the next preWrite.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * The backup server a user profile logs in to: host, port and whether HTTPS is used.
 */
public class ServerSettings extends Key
{
    private String host;
    private int port;
    private boolean ssl;

    public ServerSettings()
    {
        this("", 443, true);
    }

    public ServerSettings(String host, int port, boolean ssl)
    {
        super("com.ixdaria.obx.cxp.cloud.ServerSettings");
        setAllowMultiple(false);
        this.host = host;
        this.port = port;
        this.ssl = ssl;
    }

    public final String getHost() { return host; }

    public final int getPort() { return port; }

    public final boolean isSsl() { return ssl; }

    /**
     * Returns the same field as isSsl.
     */
    public final boolean isSSLEnabled() { return ssl; }

    public final void setSSLEnabled(boolean ssl) { this.ssl = ssl; }

    public final void setHost(String host) { this.host = host; }

    public final void setPort(int port) { this.port = port; }

    protected void preWrite()
    {
        updateValue("host", host);
        updateValue("port", port);
        updateValue("ssl", ssl);
    }

    protected void postRead() throws ConfigException
    {
        host = getStringValue("host", "");
        port = getIntegerValue("port", 443);
        ssl = getBooleanValue("ssl", true);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ServerSettings)) { return false; }
        ServerSettings s = (ServerSettings) o;
        return isEqual(host, s.host) && port == s.port && ssl == s.ssl;
    }

    public int hashCode()
    {
        // Built from host and port only, e.g. a null host with port 443 gives 443. Objects that
        // differ only in ssl share a hash, which equals allows.
        return (host == null ? 0 : host.hashCode()) * 31 + port;
    }

    public String toString()
    {
        return new StringBuffer("Server Settings: Host = ").append(host).append(", Port = ").append(port)
            .append(", SSL = ").append(ssl).toString();
    }

    public final ServerSettings copy()
    {
        // Only the three fields are carried over to the new object.
        return new ServerSettings(host, port, ssl);
    }

    public Object clone()
    {
        return copy();
    }
}
