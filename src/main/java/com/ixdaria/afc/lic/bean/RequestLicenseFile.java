/*
 * Builds a GetLicenseFile request on top of the shop request base, adding an e-mail, the machine
 * details as a CompInfo sub-key, and a version. preWrite lets the base write its own fields first
 * and then adds these. postRead follows the same order and, when no CompInfo sub-key is present,
 * falls back to a flat host value.
 */
package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.KeyNotFoundException;

public class RequestLicenseFile extends AbstractShopReqApi
{
    private String email;
    private CompInfo compInfo;
    private String version;

    public RequestLicenseFile()
    {
        super("com.ixdaria.afc.lic.bean.RequestLicenseFile");
        this.setActionName("GetLicenseFile");
    }

    public RequestLicenseFile(String product,
                              String ownerId,
                              String pek,
                              String resellerId,
                              String language,
                              byte[] digest,
                              long fraudproofTimestamp,
                              long computeTimestamp,

                              String email,
                              CompInfo compInfo,
                              String version)
    {
        super("com.ixdaria.afc.lic.bean.RequestLicenseFile", "GetLicenseFile", product, ownerId, pek, resellerId, language, digest, fraudproofTimestamp, computeTimestamp);
        this.email = email;
        this.compInfo = compInfo;
        this.version = version;
    }

    protected void preWrite()
    {
        super.preWrite();
        updateValue("email", email);
        try
        {
            // CompInfo sub-keys are removed before the current one is added, so repeated writes do
            // not pile up entries. The exception thrown when none exist is ignored.
            removeSubKeys("com.ixdaria.afc.lic.bean.CompInfo");
        }
        catch (KeyNotFoundException e)
        {
        }

        if(compInfo != null)
        {
            addSubKey(compInfo);
        }
        updateValue("version",version);
    }

    protected void postRead() throws ConfigException
    {
        super.postRead();
        email = getStringValue("email");

        try
        {
            compInfo = (CompInfo) getSubKey("com.ixdaria.afc.lic.bean.CompInfo");
        }
        catch (KeyNotFoundException e)
        {
            // If there is no sub-key but a flat "host" value exists, a CompInfo holding that host
            // is built, with null for its other four fields. If neither exists, compInfo ends up
            // null.
            String hostName = getStringValue("host");
            compInfo = hostName != null ? new CompInfo(hostName, null, null, null, null) : null;
        }
        version = getStringValue("version");
    }
}
