/*
 * Builds an UploadUsage request that writes the machine details as flat values on itself rather
 * than as a CompInfo sub-key. Module entries are collected as sub-keys through addModule. postRead
 * rebuilds a CompInfo only when at least one of the five machine values is present, and otherwise
 * sets it to null.
 */
package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.alrero.backupcmd.ConfigException;

public class RequestLicenseUsage extends AbstractShopReqApi
{
	private CompInfo compInfo;
    private String version;

    public RequestLicenseUsage()
    {
        super("com.ixdaria.afc.lic.bean.RequestLicenseUsage");
        this.setActionName("UploadUsage");
    }

	public RequestLicenseUsage(String product,
			String ownerId,
			String pek,
			String resellerId,
			String language,
			byte[] digest,
			long fraudproofTimestamp,
			long computeTimestamp,

			CompInfo compInfo,
            String version)
	{
		super("com.ixdaria.afc.lic.bean.RequestLicenseUsage", "UploadUsage", product, ownerId, pek, resellerId, language, digest, fraudproofTimestamp, computeTimestamp);
		this.compInfo = compInfo;
        this.version = version;
	}

	public final void addModule(RequestModule module)
	{
		// Each call adds one more sub-key; nothing in this class removes or de-duplicates them.
		addSubKey(module);
	}
	
	protected void preWrite()
	{
		super.preWrite();
		
		if (compInfo != null) {
		    updateValue("host",compInfo.getHost());
	        updateValue("OS",compInfo.getOsName());
	        updateValue("motherboard-uuid", compInfo.getMotherboardUuid());
	        updateValue("harddisk-uuid", compInfo.getHarddiskUuid());
	        updateValue("local-ip", compInfo.getLocalIp());
		} else {
		    // With no CompInfo, all five values are removed, so a reused object does not write
		    // machine details left over from an earlier read or write.
		    removeValue("host");
		    removeValue("OS");
		    removeValue("motherboard-uuid");
		    removeValue("harddisk-uuid");
		    removeValue("local-ip");
		}
		updateValue("version",version);
	}

	protected void postRead() throws ConfigException
	{
		super.postRead();
		
		String host = getStringValue("host");
		String os = getStringValue("OS");
		String motherboardUuid = getStringValue("motherboard-uuid");
		String harddiskUuid = getStringValue("harddisk-uuid");
		String localIp = getStringValue("local-ip");
		
		// All five values must be absent for compInfo to be null. A single value, such as only
		// "host", still produces a CompInfo whose other fields are null.
		if (host == null && os == null 
		    && motherboardUuid == null && harddiskUuid == null && localIp == null) {
		    compInfo = null;
		} else {
		    compInfo = new CompInfo(host, os, motherboardUuid, harddiskUuid, localIp);
		}
		version = getStringValue("version");
	}
}
