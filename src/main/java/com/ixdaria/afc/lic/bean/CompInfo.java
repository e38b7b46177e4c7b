/*
 * Holds a machine's host name, OS name, motherboard and hard disk identifiers, and local IP, and
 * maps them to and from named values of the Key base class. Before writing, preWrite clears the
 * values and stores each field under its key name. After reading, postRead loads each field back
 * from the same key name, so the two sets of key names must stay in step.
 */
package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.ConfigException;

public class CompInfo extends Key implements ShpConstant
{
    private String host;
    private String osName;
    private String motherboardUuid;
    private String harddiskUuid;
    private String localIp;

    /**
     * Passes the fully qualified class name as the class key. Subclasses use the protected
     * constructors to supply their own key instead.
     */
    public CompInfo()
    {
        this("com.ixdaria.afc.lic.bean.CompInfo");
    }

    protected CompInfo(String classKey)
    {
        super(classKey);
    }

    public CompInfo(String host, String osName, String motherboardUuid, String harddiskUuid, String localIp)
    {
        this("com.ixdaria.afc.lic.bean.CompInfo", host, osName, motherboardUuid, harddiskUuid, localIp);
    }

    /**
     * Runs the key-only constructor first, so the base is set up before the fields are assigned.
     */
    protected CompInfo(String classKey, String host, String osName, String motherboardUuid, String harddiskUuid, String localIp)
    {
        this(classKey);
        this.host = host;
        this.osName = osName;
        this.motherboardUuid = motherboardUuid;
        this.harddiskUuid = harddiskUuid;
        this.localIp = localIp;
    }

    public final String getHost()
    {
        return this.host;
    }

    public final void setHost(String host)
    {
        this.host = host;
    }

    public final String getOsName()
    {
        return this.osName;
    }

    public final void setOsName(String osName)
    {
        this.osName = osName;
    }

    public final String getMotherboardUuid()
    {
        return motherboardUuid;
    }

    public final void setMotherboardUuid(String motherboardUuid)
    {
        this.motherboardUuid = motherboardUuid;
    }

    public final String getHarddiskUuid()
    {
        return harddiskUuid;
    }

    public final void setHarddiskUuid(String harddiskUuid)
    {
        this.harddiskUuid = harddiskUuid;
    }

    public final String getLocalIp()
    {
        return localIp;
    }

    public final void setLocalIp(String localIp)
    {
        this.localIp = localIp;
    }

    /**
     * @see com.alrero.backupcmd.Key#preWrite()
     */
    protected void preWrite()
    {
        // Values are cleared before the update, so what is written comes only from the five
        // current fields.
        clearValues();

        updateValue("host",host);
        // The OS name is stored under the key "OS" rather than under a name matching the field,
        // and postRead reads that same key. Renaming it on one side only would make the value come
        // back null.
        updateValue("OS",osName);
        updateValue("motherboard-uuid", motherboardUuid);
        updateValue("harddisk-uuid", harddiskUuid);
        updateValue("local-ip", localIp);
    }

    /**
     * @see com.alrero.backupcmd.Key#postRead()
     */
    protected void postRead() throws ConfigException
    {
        host = getStringValue("host");
        osName = getStringValue("OS");
        motherboardUuid = getStringValue("motherboard-uuid");
        harddiskUuid = getStringValue("harddisk-uuid");
        localIp = getStringValue("local-ip");
    }

}
