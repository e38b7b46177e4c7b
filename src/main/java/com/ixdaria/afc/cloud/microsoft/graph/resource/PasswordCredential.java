/*
 * A serializable bean for one client secret of an application registration: its key id, display
 * name, secret text, hint and validity window. Only plain accessors, with every field null until
 * set.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import java.io.Serializable;

/**
 * Client secret of an application registration; secretText is only returned when it is created.
 */
public class PasswordCredential implements Serializable
{
	/**
	 * The key id tells one credential apart from another in the registration's list.
	 */
	protected String keyId;
	protected String displayName;
	/**
	 * This holds the full secret when it is set, so avoid logging or serializing it along with the
	 * rest of the object.
	 */
	protected String secretText;
	protected String hint;
	/**
	 * The start and end are kept as the response's text and are not parsed.
	 */
	protected String startDateTime;
	protected String endDateTime;

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getSecretText()
	{
		return secretText;
	}

	public void setSecretText(String secretText)
	{
		this.secretText = secretText;
	}

	public String getHint()
	{
		return hint;
	}

	public void setHint(String hint)
	{
		this.hint = hint;
	}

	public String getStartDateTime()
	{
		return startDateTime;
	}

	public void setStartDateTime(String startDateTime)
	{
		this.startDateTime = startDateTime;
	}

	public String getEndDateTime()
	{
		return endDateTime;
	}

	public void setEndDateTime(String endDateTime)
	{
		this.endDateTime = endDateTime;
	}
}
