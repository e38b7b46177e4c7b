/*
 * Holds the Exchange Online account of a Microsoft 365 set and its options as a config key on top
 * of the base application settings. preWrite and postRead handle the base first, then the user
 * name, password, unlicensed-user flag, app client ID, secret and tenant ID; the last four read as
 * false or "" when missing. copyTo copies the base values into any target, but these fields only
 * into settings of this type.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

/**
 * Office 365 Exchange Online backup settings: the account (user name and password) that signs in
 * to the tenant. The version is kept by the base class.
 */
public class Office365ExchangeOnlineSettings extends AbstractApplicationSettings
{
	private static final String CONTEXT = "com.ixdaria.obx.cxp.cloud.Office365ExchangeOnlineSettings";

	private static final String USERNAME = "user-name";
	private static final String PASSWORD = "password";
	private static final String UNLICENSED_USER_EXCLUDED = "unlicensed-user-excluded";
	private static final String APP_CLIENT_ID = "app-client-id";
	private static final String APP_CLIENT_SECRET = "app-client-secret";
	private static final String TENANT_ID = "tenant-id";

	private String username;
	private String password;
	private boolean unlicensedUserExcluded;
	private String appClientId = "";
	private String appClientSecret = "";
	private String tenantId = "";

	public Office365ExchangeOnlineSettings()
	{
		// An empty version, user name and password.
		this("", "", "");
	}

	public Office365ExchangeOnlineSettings(String aVersion, String aUsername, String aPassword)
	{
		super(CONTEXT);
		setVersion(aVersion);
		this.username = aUsername;
		this.password = aPassword;
	}

	public final String getUsername()
	{
		return username;
	}

	public final String getPassword()
	{
		return password;
	}

	/**
	 * Same value as getUsername.
	 */
	public final String getUserName()
	{
		return username;
	}

	/** Users without a licence are left out of a backup. */
	public boolean isUnlicensedUserExcluded()
	{
		return unlicensedUserExcluded;
	}

	public void setUnlicensedUserExcluded(boolean excluded)
	{
		unlicensedUserExcluded = excluded;
	}

	/** The client id of the application registered in the tenant for the set ("" for none). */
	public String getAppClientId()
	{
		return appClientId;
	}

	public void setAppClientId(String id)
	{
		// A null ID is stored as "", as is a null secret below.
		appClientId = id == null ? "" : id;
	}

	public String getAppClientSecret()
	{
		return appClientSecret;
	}

	public void setAppClientSecret(String secret)
	{
		appClientSecret = secret == null ? "" : secret;
	}

	public String getTenantId()
	{
		// The tenant ID has no setter, so it changes only through postRead or copyTo.
		return tenantId;
	}

	/** Copies the account and its options into the given settings (of this type). */
	@Override
	public AbstractApplicationSettings copyTo(AbstractApplicationSettings s)
	{
		super.copyTo(s);
		// A target of another type gets only the base values, with no error.
		if (s instanceof Office365ExchangeOnlineSettings)
		{
			Office365ExchangeOnlineSettings o = (Office365ExchangeOnlineSettings) s;
			o.username = username;
			o.password = password;
			o.unlicensedUserExcluded = unlicensedUserExcluded;
			o.appClientId = appClientId;
			o.appClientSecret = appClientSecret;
			o.tenantId = tenantId;
		}
		return s;
	}

	protected void preWrite()
	{
		super.preWrite();
		updateValue(USERNAME, username);
		updateValue(PASSWORD, password);
		updateValue(UNLICENSED_USER_EXCLUDED, unlicensedUserExcluded);
		updateValue(APP_CLIENT_ID, appClientId);
		updateValue(APP_CLIENT_SECRET, appClientSecret);
		updateValue(TENANT_ID, tenantId);
	}

	protected void postRead() throws ConfigException
	{
		super.postRead();
		// Unlike the other values, the user name and password are read without a default.
		username = getStringValue(USERNAME);
		password = getStringValue(PASSWORD);
		unlicensedUserExcluded = getBooleanValue(UNLICENSED_USER_EXCLUDED, false);
		appClientId = getStringValue(APP_CLIENT_ID, "");
		appClientSecret = getStringValue(APP_CLIENT_SECRET, "");
		tenantId = getStringValue(TENANT_ID, "");
	}

	public boolean equals(Object obj)
	{
		if (!super.equals(obj) || !(obj instanceof Office365ExchangeOnlineSettings)) { return false; }
		Office365ExchangeOnlineSettings s = (Office365ExchangeOnlineSettings) obj;
		// Only the base values, user name and password decide equality; the licence flag, app
		// client ID, secret and tenant ID do not.
		return StringSplitter.isEqual(username, s.username) && StringSplitter.isEqual(password, s.password);
	}
}
