/*
 * Holds one proxy configuration (enabled flag, type, host, port, user name, password) as a
 * configuration key. preWrite flattens the fields into named key values before a save and postRead
 * loads them back after a read, so both must use the same names. equals compares all six fields,
 * toString masks the password, and copy and copyInto duplicate the fields into another instance.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.FolderEntry;
import com.ixdaria.afc.cloud.ProxyType;
import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.ConfigException;

public class ProxySettings extends Key implements FolderEntry
{
	public final static String SOCKS5_TYPE = ProxyType.SOCKS5.name();
	public final static String DEFAULT_TYPE = ProxyType.HTTP.name();
	
	private boolean enabled = false;
	private String type = "";
	private String host = "";
	private String port = "";
	private String userName = "";
	private String password = "";

	public ProxySettings()
	{
		// Defaults to disabled with every string empty.
		this(false, "", "", "", "", "");
	}
	
	public ProxySettings(boolean enabled, String type, String host, String port, String userName, String password)
	{
		super("com.ixdaria.obx.cxp.cloud.ProxySettings");
		// Marks the key as not allowing multiple entries; copyInto carries this flag over to its
		// target.
		setAllowMultiple(false);
		
		this.enabled = enabled;
		this.type = type;
		this.host = host;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final String getType()
	{
		return type;
	}
	
	public final String getHost()
	{
		return host;
	}
	
	public final String getPort()
	{
		return port;
	}
	
	public final String getUserName()
	{
		return userName;
	}
	
	public final String getPassword()
	{
		return password;
	}

	/**
	 * Same result as getUserName; the matching setter is setUsername.
	 */
	public final String getUsername()
	{
		return userName;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public final void setType(String type)
	{
		this.type = type;
	}

	public final void setHost(String host)
	{
		this.host = host;
	}

	public final void setPort(String port)
	{
		this.port = port;
	}

	public final void setUsername(String userName)
	{
		this.userName = userName;
	}

	public final void setPassword(String password)
	{
		this.password = password;
	}

	protected void preWrite()
	{
		// Clears the stored values first, then writes each field under its key name; postRead must
		// read the same names, e.g. the user name under "user-name" and the flag under "enable".
		clearValues();
		updateValue("enable", enabled);
		updateValue("type", type);
		updateValue("host", host);
		updateValue("port", port);
		updateValue("user-name", userName);
		updateValue("password", password);
	}

	protected void postRead() throws ConfigException
	{
		// Every field is overwritten from the stored values, so anything set before the read is
		// replaced.
		enabled = getBooleanValue("enable");
		type = getStringValue("type");
		host = getStringValue("host");
		port = getStringValue("port");
		userName = getStringValue("user-name");
		password = getStringValue("password");
	}
	
	// =========================================================================
	//   Override Methods from java.lang.Object
	// =========================================================================

	public boolean equals(Object obj)
	{
		// Fields are checked in order and the first mismatch returns false; a null or
		// non-ProxySettings argument is never equal.
		if (obj != null && obj instanceof ProxySettings)
		{
			ProxySettings other = (ProxySettings) obj;
			if (this.enabled != other.enabled)
			{
				return false; // enabled is not the same, return false
			}
			
			if (!StringSplitter.isEqual(this.type, other.type))
			{
				return false; // type is not the same, return false
			}

			if (!StringSplitter.isEqual(this.host, other.host))
			{
				return false; // host is not the same, return false
			}
			
			if (!StringSplitter.isEqual(this.port, other.port))
			{
				return false; // port is not the same, return false
			}
			
			if (!StringSplitter.isEqual(this.userName, other.userName))
			{
				return false; // username is not the same, return false
			}

			if (!StringSplitter.isEqual(this.password, other.password))
			{
				return false; // password is not the same, return false
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Proxy Settings: ");
		sb.append("Enabled = ").append(enabled);
		sb.append(", Type = ").append(type);
		sb.append(", Host = ").append(host);
		sb.append(", Port = ").append(port);
		sb.append(", Username = ").append(userName);
		// The password is always printed as asterisks, so toString output can be logged without
		// exposing it.
		sb.append(", Password = ").append("********");
		
		return sb.toString();
	}

	public final ProxySettings copy()
	{
		return copyInto(new ProxySettings());
	}

	/**
	 * Overwrites the target's fields with this object's and returns that same target; a null
	 * target gets a fresh instance through copy, which ends the recursion because copy passes a
	 * non-null object.
	 */
	public final ProxySettings copyInto(ProxySettings other)
	{
		if (other == null)
		{
			return copy();
		}
		else
		{
			other.setAllowMultiple(this.isAllowMultiple());
			other.enabled = this.enabled;
			other.type = this.type;
			other.host = this.host;
			other.port = this.port;
			other.userName = this.userName;
			other.password = this.password;

			return other;
		}
	}

	public Object clone()
	{
		return copy();
	}

}
