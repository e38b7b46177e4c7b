/*
 * A serializable bean for an application registration read from a Graph response: its two ids,
 * display name, sign-in audience and client secrets. Each getter and setter only reads or replaces
 * one field, with no checks, so every field stays null until it is set.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import java.io.Serializable;

/**
 * Application registration (id = object id, appId = client id).
 */
public class Application implements Serializable
{
	protected String id;
	protected String appId;
	protected String displayName;
	protected String signInAudience;
	/**
	 * The setter stores the list reference it is given without copying it, so changes to that list
	 * show through this object.
	 */
	protected java.util.List<PasswordCredential> passwordCredentials;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getAppId()
	{
		return appId;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getSignInAudience()
	{
		return signInAudience;
	}

	public void setSignInAudience(String signInAudience)
	{
		this.signInAudience = signInAudience;
	}

	public java.util.List<PasswordCredential> getPasswordCredentials()
	{
		return passwordCredentials;
	}

	public void setPasswordCredentials(java.util.List<PasswordCredential> passwordCredentials)
	{
		this.passwordCredentials = passwordCredentials;
	}
}
