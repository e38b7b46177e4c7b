/*
 * Adds an access key id, an access secret key and a location to an offsite destination, and lets
 * each subclass name the config keys for the first two, while location is always stored under
 * "location". postRead, preWrite, copyInto and equals all hand the inherited fields to the
 * superclass first and then deal with these three.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

/**
 * <p>
 * Abstract offsite destination to cloud storage provider
 * </p>
 */
public abstract class CloudStorageDestination extends OffsiteDestination {

	private String accessKeyId;

	private String accessSecretKey;

	private String location;

	/**
	 * Both postRead and preWrite ask for these names, so a subclass must return the same name each
	 * time or a written value will not read back.
	 */
	protected abstract String getAccessKeyIdKey();

	protected abstract String getAccessSecretKeyKey();

	protected CloudStorageDestination(String className, String id, String name, IAccessInfo cloudInfo, boolean isUsingProxy) {
		super(className, id, name, cloudInfo, isUsingProxy);
	}

	public final String getAccessKeyId() {

		return accessKeyId;
	}

	/**
	 * The setters are protected, so these values are set only from subclasses or this package, as
	 * CTYunDestination.setAccessInfo does.
	 */
	protected final void setAccessKeyId(String accessKeyId) {

		this.accessKeyId = accessKeyId;
	}

	public final String getAccessSecretKey() {

		return accessSecretKey;
	}

	protected final void setAccessSecretKey(String accessSecretKey) {

		this.accessSecretKey = accessSecretKey;
	}

	public final String getLocation() {

		return location;
	}

	protected final void setLocation(String location) {

		this.location = location;
	}

	/**
	 * Copies the base fields through super first, then the three access fields. A null dest yields
	 * createDefault(), and a dest that is not a CloudStorageDestination throws
	 * IllegalArgumentException.
	 */
	public AbstractDestination copyInto(AbstractDestination dest) {

		if (dest == null)
			return createDefault();

		if (dest instanceof CloudStorageDestination) {
			CloudStorageDestination newDest = (CloudStorageDestination)dest;
			super.copyInto(newDest);
			newDest.accessKeyId = accessKeyId;
			newDest.accessSecretKey = accessSecretKey;
			newDest.location = location;
			return newDest;
		} else
			throw new IllegalArgumentException("[CloudStorageDestination.clone] Incompatible type, CloudStorageDestination object is required.");
	}

	public boolean equals(Object obj) {

		// A null obj fails the instanceof test, so it gives false without a separate null check.
		if (!(obj instanceof CloudStorageDestination)) return false;
		CloudStorageDestination csd = (CloudStorageDestination)obj;
		if (!super.equals(csd)) return false;
		if (!StringSplitter.isEqual(accessKeyId, csd.accessKeyId)) return false;
		if (!StringSplitter.isEqual(accessSecretKey, csd.accessSecretKey)) return false;
		if (!StringSplitter.isEqual(location, csd.location)) return false;

		return true;
	}

	/**
	 * If the superclass read throws, the three fields here are left as they were.
	 */
	protected void postRead() throws ConfigException, com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt {

		super.postRead();

		accessKeyId = getStringValue(getAccessKeyIdKey());
		accessSecretKey = getStringValue(getAccessSecretKeyKey());
		location = getStringValue("location");
	}

	protected void preWrite() {

		super.preWrite();

		updateValue(getAccessKeyIdKey(), accessKeyId);
		updateValue(getAccessSecretKeyKey(), accessSecretKey);
		updateValue("location", location);
	}
}
