/*
 * Abstract offsite destination that adds a user id, a display name, a location and one extra user
 * value saved under a key each subclass picks through getUserKey. postRead and preWrite call the
 * base class first and then read or write the four values. copyInto and equals extend the base
 * behaviour with the same four fields.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

public abstract class OAuth2CloudStorageDestination extends OffsiteDestination
{
	private static final String USER_ID = "user-id";
	private static final String USER_DISPLAY_NAME = "user-display-name";
	private static final String LOCATION = "location";

	private String userId;
	private String userDisplayName;
	/**
	 * Saved under the key from getUserKey rather than a fixed key, and reachable only from
	 * subclasses.
	 */
	private String userValue;
	/**
	 * Has no accessor here, but is still saved, loaded, copied and compared like the other fields.
	 */
	private String location;
	
	/**
	 * @return the userId
	 */
	public final String getUserId()
	{
		return userId;
	}

	/**
	 * @param aUserId the userId to set
	 */
	public final void setUserId(String aUserId)
	{
		this.userId = aUserId;
	}

	/**
	 * @return the userDisplayName
	 */
	public final String getUserDisplayName()
	{
		return userDisplayName;
	}

	/**
	 * @param aUserDisplayName the userDisplayName to set
	 */
	public final void setUserDisplayName(String aUserDisplayName)
	{
		this.userDisplayName = aUserDisplayName;
	}
	
	/**
	 * @return the userValue
	 */
	protected final String getUserValue()
	{
		return userValue;
	}

	/**
	 * @param aUserValue the userValue to set
	 */
	protected final void setUserValue(String aUserValue)
	{
		this.userValue = aUserValue;
	}

	protected OAuth2CloudStorageDestination(String aContext, String aName, String aDir, IAccessInfo aCloudConfig, boolean aScanDestination)
	{
		super(aContext, aName, aDir, aCloudConfig, aScanDestination);
	}

	/**
	 * Must return the same key each time: preWrite writes userValue under it and postRead reads it
	 * back from it, so a different key on read would load another setting.
	 */
	protected abstract String getUserKey();
	
	public AbstractDestination copyInto(AbstractDestination aDestination)
	{
		if (aDestination == null) { return createDefault(); }
		// This throws IllegalArgumentException for a target of another type. A null target yields
		// createDefault() instead.
		if (!(aDestination instanceof OAuth2CloudStorageDestination))
			{ throw new IllegalArgumentException("[OAuth2CloudStorageDestination.clone] Incompatible type, OAuth2CloudStorageDestination object is required."); }

		OAuth2CloudStorageDestination s = (OAuth2CloudStorageDestination) aDestination;
		// Base fields are copied before the four fields declared here.
		super.copyInto(s);
		s.userId = this.userId;
		s.userDisplayName = this.userDisplayName;
		s.userValue = this.userValue;
		s.location = this.location;
		return s;
	}
	
	public boolean equals(Object aObject)
	{
		// The type test comes before super.equals, so the base class only ever receives another
		// OAuth2CloudStorageDestination.
		if (!(aObject instanceof OAuth2CloudStorageDestination)) { return false; }
		OAuth2CloudStorageDestination s = (OAuth2CloudStorageDestination) aObject;
		if (!super.equals(s)) { return false; }
		
		if (!StringSplitter.isEqual(userId, s.userId)) { return false; }
		if (!StringSplitter.isEqual(userDisplayName, s.userDisplayName)) { return false; }
		if (!StringSplitter.isEqual(userValue, s.userValue)) { return false; }
		if (!StringSplitter.isEqual(location, s.location)) { return false; }
		
		return true;
	}
	
	protected void postRead() throws ConfigException, com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt
	{
		super.postRead();

		userId = getStringValue(USER_ID);
		userDisplayName = getStringValue(USER_DISPLAY_NAME);
		// userValue is read from the subclass key, so a subclass must be able to answer getUserKey
		// during postRead.
		userValue = getStringValue(getUserKey());
		location = getStringValue(LOCATION);
	}
	
	protected void preWrite()
	{
		super.preWrite();
		
		updateValue(USER_ID, userId);
		updateValue(USER_DISPLAY_NAME, userDisplayName);
		String key = getUserKey();
		updateValue(key, userValue);
		updateValue(LOCATION, location);
	}
}
