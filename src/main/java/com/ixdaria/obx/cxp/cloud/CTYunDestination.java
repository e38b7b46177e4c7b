/*
 * Binds an offsite destination to CTYun storage by naming the config keys for its access key
 * fields and converting between its stored fields and a CtyunAccessInfo. createAccessInfo builds a
 * CtyunAccessInfo from the stored key id, secret, top dir and location plus the caller's top dir
 * and proxy, and setAccessInfo copies those values back from one. Every copy path runs through
 * copyChecked, which leaves the field copying to CloudStorageDestination.copyInto.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.CtyunAccessInfo;

/**
 * <p>
 * Offsite destination to CTYun cloud storage
 * </p>
 */
public class CTYunDestination extends CloudStorageDestination {
	public CTYunDestination() {
		// The id is the current time in milliseconds, the access info starts as five empty
		// strings, and the proxy is off.
		this(Long.toString(System.currentTimeMillis()),
			 "",
			 new CtyunAccessInfo("", "", "", "", ""),
			 false);
	}

	public CTYunDestination(String id, String name, CtyunAccessInfo ctyunInfo, boolean isUsingProxy) {
		super("com.ixdaria.obx.cxp.cloud.CTYunDestination", id, name, ctyunInfo, isUsingProxy);
	}

	public final String getTypeName() {

		return CloudType.CTYun.name();
	}

	protected final String getAccessKeyIdKey() {

		return "access-key-id";
	}

	protected final String getAccessSecretKeyKey() {

		return "access-secret-key";
	}

	public final IAccessInfo createAccessInfo(String topDir, ProxySettings proxySettings) {
		ProxyInfo proxy = getProxyAccessInfo(proxySettings);
		return new CtyunAccessInfo(getAccessKeyId(), getAccessSecretKey(), getTopDir(), topDir, getLocation(), proxy);
	}

    /**
     * Only a CtyunAccessInfo is accepted. Any other type, and null, throws IllegalArgumentException.
     */
    public final void setAccessInfo(IAccessInfo config) {
		if (config instanceof CtyunAccessInfo) {
			CtyunAccessInfo ctyunInfo = (CtyunAccessInfo)config;
			setTopDir(ctyunInfo.getTopDir());
			setAccessKeyId(ctyunInfo.getAccessKeyId());
			setAccessSecretKey(ctyunInfo.getSecretKey());
			// Only the top dir, key id, secret and location are taken over; the proxy flag is left
			// as it is.
			setLocation(ctyunInfo.getLocation());
		} else
			throw new IllegalArgumentException("[CTYunDestination.setAccessInfo] Incompatible type, IAccessInfo.CTYun object is required.");
	}

	private CTYunDestination copy() {

		return copyChecked(new CTYunDestination());
	}

	private CTYunDestination copyChecked(AbstractDestination dest) {

		if (dest == null)
			return copy();

		if (dest instanceof CTYunDestination) {
			CTYunDestination newDest = (CTYunDestination)dest;
			// super.copyInto goes straight to CloudStorageDestination's version; calling copyInto
			// here would return to copyChecked through the final override below and loop.
			super.copyInto(newDest);
			return newDest;
		} else
			throw new IllegalArgumentException("[CTYunDestination.clone] Incompatible type, CTYunDestination object is required.");
	}

    public boolean equals(Object obj) {
	    if(!(obj instanceof CTYunDestination))
	    	return false;

	   	// super.equals compares the access fields and the inherited fields.
	   	return super.equals(obj);
    }

	public String toString() {

		// The secret key is printed as a fixed mask, never its value.
		return new StringBuffer("CTYun Destination:")
			.append(" ID = ").append(getId())
			.append(", Name = ").append(getName())
			.append(", Top Dir = ").append(getTopDir())
			.append(", AccessKeyID = ").append(getAccessKeyId())
			.append(", AccessSecretKey = ").append("******")
			.append(", Location = ").append(getLocation())
			.append(", Is using proxy = ").append(isUsingProxy())
			.toString();
	}

	public final AbstractDestination copyInto(AbstractDestination dest) {

		return copyChecked(dest);
	}

	public final AbstractDestination cloneDestination() {

		return copy();
	}

	public Object clone() {

		return copy();
	}
}
