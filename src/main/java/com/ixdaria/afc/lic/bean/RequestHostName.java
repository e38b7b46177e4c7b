/*
 * Wraps a single host name, which preWrite writes under the key "host" and postRead reads back
 * from that same key. There is no setter, so the value comes only from the constructor or from a
 * read.
 */
package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.ConfigException;

public class RequestHostName extends Key implements ShpConstant
{
    private String hostName;

    public RequestHostName()
    {
        super("com.ixdaria.afc.lic.bean.RequestHostName");
    }

    public RequestHostName(String host)
    {
        super("com.ixdaria.afc.lic.bean.RequestHostName");
        this.hostName = host;
    }

    public final String getHostName()
    {
        return hostName;
    }

    /**
     * @see com.alrero.backupcmd.Key#preWrite()
     */
    protected void preWrite()
    {
        clearValues();
        updateValue("host",hostName);
    }

    /**
     * @see com.alrero.backupcmd.Key#postRead()
     */
    protected void postRead() throws ConfigException
    {
        hostName = getStringValue("host");
    }
}
