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

	private String username;
	private String password;

	public Office365ExchangeOnlineSettings()
	{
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

	protected void preWrite()
	{
		super.preWrite();
		updateValue(USERNAME, username);
		updateValue(PASSWORD, password);
	}

	protected void postRead() throws ConfigException
	{
		super.postRead();
		username = getStringValue(USERNAME);
		password = getStringValue(PASSWORD);
	}

	public boolean equals(Object obj)
	{
		if (!super.equals(obj) || !(obj instanceof Office365ExchangeOnlineSettings)) { return false; }
		Office365ExchangeOnlineSettings s = (Office365ExchangeOnlineSettings) obj;
		return StringSplitter.isEqual(username, s.username) && StringSplitter.isEqual(password, s.password);
	}
}
