package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.SftpAccessInfo;
import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

/**
 * Specifies the settings required to access a SFTP offsite destination.
 */
public class SftpDestination extends OffsiteDestination
{
	/**
	 * host name of the offsite destination
	 */
	private String hostName;
	
	/**
	 * port of the offsite destination
	 */
	private int port;
	
	/**
	 * username to log in to the offsite destination
	 */
	private String userName;
	
	/**
	 * password to log in to the offsite destination
	 */
	private String password;

	/**
	 * public key of the offsite destination
	 */
	private String publicKey;
	
	/**
	 * Constructs a SFTP offsite destination key.
	 */
	public SftpDestination()
	{
		// The default id is the current time in milliseconds. The access info is empty, with port
		// 0.
		this(Long.toString(System.currentTimeMillis()), "", new SftpAccessInfo("", 0, "", "", "", "", ""), false);
	}

	/**
	 * Constructs a SFTP offsite destination key.
	 *
	 * @param className subkey class name
	 * @param id id to uniquely identify the offsite destination
	 * @param name name of the offsite destination
	 * @param accessInfo access information of the offsite destination
	 * @param usingProxy whether a proxy is used
	 */
	protected SftpDestination(String className, String id, String name, IAccessInfo accessInfo, boolean usingProxy)
	{
		// Lets subclasses register under their own class name while keeping these fields and their
		// persistence.
		super(className, id, name, accessInfo, usingProxy);
	}

	/**
	 * Constructs a SFTP offsite destination key.
	 *
	 * @param id id to uniquely identify the offsite destination
	 * @param name name of the offsite destination
	 * @param accessInfo access information of the offsite destination
	 * @param usingProxy whether a proxy is used
	 */
	public SftpDestination(String id, String name, SftpAccessInfo accessInfo, boolean usingProxy)
	{
		this("com.ixdaria.obx.cxp.cloud.SftpDestination", id, name, accessInfo, usingProxy);
	}

	@Override
	public String getTypeName()
	{
		return CloudType.SFTP.name();
	}

	@Override
	public IAccessInfo createAccessInfo(String filter, ProxySettings proxySettings)
	{
		// A new config is built from the current fields on every call, and the filter and proxy
		// settings are passed through.
		return new SftpAccessInfo(this.hostName, this.port, this.userName, this.password, publicKey, this.getTopDir(), filter, this.getProxyAccessInfo(proxySettings));
	}

	@Override
	public void setAccessInfo(IAccessInfo accessInfo)
	{
		// Rejects null and any non-SftpAccessInfo. The top dir is stored in the base class, and the
		// other five fields here.
		if (accessInfo instanceof SftpAccessInfo == false)
		{
			throw new IllegalArgumentException("[SftpDestination.setAccessInfo] Incompatible type, IAccessInfo.Sftp object is required.");
		}

		SftpAccessInfo ftpInfo = (SftpAccessInfo) accessInfo;

		setTopDir(ftpInfo.getTopDir());

		this.hostName = ftpInfo.getHost();
		this.port = ftpInfo.getPort();
		this.userName = ftpInfo.getUsername();
		this.password = ftpInfo.getPassword();
		this.publicKey = ftpInfo.getPrivateKeyPath();
	}
	
	public String getDestinationHost()
	{
		return hostName == null ? "" : hostName;
	}

	public String getDestinationPort()
	{
		return port > 0 ? Integer.toString(port) : "";
	}

	/**
	 * Retrieves the host name of the offsite destination.
	 *
	 * @return host name of the offsite destination
	 */
	public final String getHostName()
	{
		return hostName;
	}
	
	/**
	 * Updates the host name of the offsite destination.
	 *
	 * @param host new host name of the offsite destination
	 */
	protected final void setHostName(String host)
	{
		hostName = host;
	}
	
	/**
	 * Retrieves the port of the offsite destination.
	 *
	 * @return port of the offsite destination
	 */
	public final int getPort()
	{
		return port;
	}
	
	/**
	 * Updates the port of the offsite destination.
	 *
	 * @param port new port of the offsite destination
	 */
	protected final void setPort(int port)
	{
		this.port = port;
	}
	
	/**
	 * Retrieves the username to log in to the offsite destination.
	 *
	 * @return username to log in to the offsite destination
	 */
	public final String getUserName()
	{
		return userName;
	}
	
	/**
	 * Updates the username to log in to the offsite destination.
	 *
	 * @param userName new username to log in to the offsite destination
	 */
	protected final void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	/**
	 * Retrieves the password to log in to the offsite destination.
	 *
	 * @return password to log in to the offsite destination
	 */
	public final String getPassword()
	{
		return password;
	}
	
	/**
	 * Updates the password to log in to the offsite destination.
	 *
	 * @param password new password to log in to the offsite destination
	 */
	protected final void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Return the public key 
	 * @return public key
	 */
	public final String getPublicKey()
	{
		return this.publicKey;
	}
	/**
	 * Creates a copy of this SFTP offsite destination.
	 *
	 * @return a new object with the settings of this one
	 */
	public SftpDestination copy()
	{
		return cloneInto(new SftpDestination());
	}
	
	/**
	 * Copies the settings of this offsite destination into the given object.
	 *
	 * @param src the offsite destination to copy into
	 * @return the resultant offsite destination object
	 * @throws IllegalArgumentException if the parameter does not contain a valid SftpDestination object
	 */
	public SftpDestination cloneInto(AbstractDestination src)
	{
		// A null target gets a fresh copy. A subclass target is accepted, because only
		// SftpDestination is checked.
		if (src == null)
		{
			return copy();
		}
		else if (src instanceof SftpDestination == false)
		{
			throw new IllegalArgumentException("[SftpDestination.clone] Incompatible type, SftpDestination object is required.");
		}
		
		SftpDestination dst = (SftpDestination)src;
		// Base fields are copied first, then the five fields of this class. The strings are
		// shared, which Java's immutable String allows.
		super.copyInto(dst);
		
		dst.hostName = this.hostName;
		dst.port = this.port;
		dst.userName = this.userName;
		dst.password = this.password;
		dst.publicKey = this.publicKey;
		
		return dst;
	}
	
	/**
	 * Compares this offsite destination with the given object for equality.
	 *
	 * @param obj the object to be compared
	 * @return true if the given object represents an offsite destination's settings equivalent to this one; false otherwise
	 */
	public boolean equals(Object obj)
	{
		// A null argument fails the instanceof check and returns false. The base fields are
		// compared first, then each field of this class in turn.
		if (obj instanceof SftpDestination == false)
		{
			return false;
		}
		
		SftpDestination ftpDest = (SftpDestination)obj;
		
		//checks the super class
		if (!super.equals(ftpDest))
		{
			return false;
		}
		
		if (!StringSplitter.isEqual(this.hostName, ftpDest.hostName))
		{
			return false;
		}
		
		if (this.port != ftpDest.port)
		{
			return false;
		}
		
		if (!StringSplitter.isEqual(this.userName, ftpDest.userName))
		{
			return false;
		}
		
		if (!StringSplitter.isEqual(this.password, ftpDest.password))
		{
			return false;
		}

		if (!StringSplitter.isEqual(this.publicKey, ftpDest.publicKey))
		{
			return false;
		}
		return true;
	}
	
	protected void preWrite()
	{
		// Base values are written first, then the host name, port, user name, password and public
		// key under their own names.
		super.preWrite();

		updateValue("host-name", hostName);
		updateValue("port", port);
		updateValue("user-name", userName);
		updateValue("password", password);
		updateValue("public-key", publicKey);
	}
	
	protected void postRead() throws ConfigException, com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt
	{
		// Base values are read first. The port is read as an integer value, the others as strings.
		super.postRead();

		hostName = getStringValue("host-name");
		port = getIntegerValue("port");
		userName = getStringValue("user-name");
		password = getStringValue("password");
		publicKey = getStringValue("public-key");
	}
	
	/**
	 * Retrieves a string representation of the offsite destination's settings.
	 *
	 * @return the settings in string format
	 */
	public String toString()
	{
		return new StringBuffer("SFTP Destination: ID = ")
		.append(getId())
		.append(", Name = ")
		.append(getName())
		.append(", Top Dir = ")
		.append(getTopDir())
		.append(", Host Name = ")
		.append(hostName)
		.append(", Port = ")
		.append(port)
		.append(", Username = ")
		.append(userName)
		.append(", Password = ")
		.append(password == null ? "null" : "******")
		.append(", Public Key = ")
		.append(publicKey)
		.append(", Is using proxy = ")
		.append(isUsingProxy())
		.toString();
	}

	/**
	 * copyInto, copyAbstract and clone delegate to cloneInto and copy, so a subclass that
	 * overrides those two changes every copy path.
	 */
	public AbstractDestination copyInto(AbstractDestination src)
	{
		return cloneInto(src);
	}

	public AbstractDestination copyAbstract()
	{
		return copy();
	}

	public Object clone()
	{
		return copy();
	}
}
