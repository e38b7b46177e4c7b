/*
 * Holds a Graph user's id, names, mail address, enabled flag and assigned licences as plain
 * settable fields. toJSONObject writes only the five scalar fields, so the licence list never
 * appears in its output.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import com.ixdaria.afc.cloud.IEntity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Graph user (id, names, mail, whether the account is enabled).
 */
public class User implements IEntity, Serializable
{
	protected String id;
	protected String displayName;
	protected String userPrincipalName;
	protected String mail;
	/**
	 * Boxed so that a flag that was never set stays null and is left out of the JSON, instead of
	 * defaulting to false.
	 */
	protected Boolean accountEnabled;
	protected java.util.List<AssignedLicense> assignedLicenses;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getUserPrincipalName()
	{
		return userPrincipalName;
	}

	public void setUserPrincipalName(String userPrincipalName)
	{
		this.userPrincipalName = userPrincipalName;
	}

	public String getMail()
	{
		return mail;
	}

	public void setMail(String mail)
	{
		this.mail = mail;
	}

	public Boolean getAccountEnabled()
	{
		return accountEnabled;
	}

	public void setAccountEnabled(Boolean accountEnabled)
	{
		this.accountEnabled = accountEnabled;
	}

	/** The licences assigned to the user (null when not read). */
	public java.util.List<AssignedLicense> getAssignedLicenses()
	{
		return assignedLicenses;
	}

	public void setAssignedLicenses(java.util.List<AssignedLicense> assignedLicenses)
	{
		this.assignedLicenses = assignedLicenses;
	}

	/** The fields that are set, as Graph JSON. */
	public JSONObject toJSONObject()
	{
		JSONObject o = new JSONObject();
		// putOpt skips a null value, so a field that was never set is omitted from the object
		// rather than written as JSON null.
		o.putOpt("id", id);
		o.putOpt("displayName", displayName);
		o.putOpt("userPrincipalName", userPrincipalName);
		o.putOpt("mail", mail);
		o.putOpt("accountEnabled", accountEnabled);
		return o;
	}
}
