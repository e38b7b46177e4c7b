/*
 * Licence record built from the licence server's reply, with final fields. The type decides
 * whether it is a trial, the expiry time decides whether it has expired, and inactive means
 * expired.
 */
package com.alrero.backupcmd;

import java.util.Properties;

/**
 * A licence as the licence server confirmed it: key, type ("trial" or other), expiry time and
 * whether its use is restricted.
 */
public final class LicenseInfo implements License, LicenseStatus
{
	private final String key;
	private final String type;
	private final long expiry;
	private final boolean restricted;

	public LicenseInfo(String key, String type, long expiry, boolean restricted)
	{
		this.key = key;
		this.type = type;
		this.expiry = expiry;
		this.restricted = restricted;
	}

	/**
	 * Reads the licence server's reply (key, type, expiry in ms, restricted).
	 */
	static LicenseInfo fromReply(Properties reply)
	{
		long expiry;
		try
		{
			// A missing or unparsable expiry becomes 0.
			expiry = Long.parseLong(reply.getProperty("expiry", "0").trim());
		}
		catch (NumberFormatException e)
		{
			expiry = 0L;
		}
		// Only the text "true", in any case, makes the licence restricted; a missing value means
		// unrestricted.
		return new LicenseInfo(reply.getProperty("key", ""), reply.getProperty("type", ""), expiry,
				"true".equalsIgnoreCase(reply.getProperty("restricted")));
	}

	public final String getKey() { return key; }

	public final String getType() { return type; }

	public final long getExpiry() { return expiry; }

	public final boolean isTrial() { return "trial".equalsIgnoreCase(type); }

	/**
	 * An expiry of 0 or less never expires; otherwise it is a time in ms compared with the clock,
	 * so an expiry of 1000 counts as expired once the clock passes 1000.
	 */
	public final boolean isExpired() { return expiry > 0 && expiry < System.currentTimeMillis(); }

	public final boolean isRestricted() { return restricted; }

	public final boolean isInactive() { return isExpired(); }

	public String toString()
	{
		return "License[" + key + ", " + type + ", expiry=" + expiry + (restricted ? ", restricted" : "") + "]";
	}
}
