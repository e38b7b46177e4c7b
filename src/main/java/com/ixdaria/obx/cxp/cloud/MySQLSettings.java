/*
 * Holds connection settings for a MySQL application backup: user name, password, host, port and
 * the path to the mysqldump program, plus a version kept by the base class. preWrite and postRead
 * store and load these five values under fixed keys after the base class handles its own. equals,
 * toString and the copy methods cover the same fields, and every copy path ends in copyInto.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

public class MySQLSettings extends AbstractApplicationSettings
{
	private static final String CONTEXT = "com.ixdaria.obx.cxp.cloud.MySQLSettings";
	
	/**
	 * Keys under which the five fields are saved; preWrite and postRead use the same ones.
	 */
	private static final String USERNAME = "user-name";
	private static final String PASSWORD = "password";
	private static final String HOST = "host";
	private static final String PORT = "port";
	private static final String MYSQL_DUMP = "mysqldump-path";
	
	private String username;
	private String password;
	private String host;
	/**
	 * Kept as a string and never parsed here; the default is an empty string.
	 */
	private String port;
	private String mysqldumpPath;
	
	public MySQLSettings()
	{
		// The version and all five fields default to empty strings.
		this("", "", "", "", "", "");
	}
	
	public MySQLSettings(String aVersion, String aUsername, String aPassword, String aHost, String aPort, String aMySQLDumpPath)
	{
		super(CONTEXT);
		
		// The version goes through setVersion in the base class rather than a field here.
		setVersion(aVersion);
		this.username = aUsername;
		this.password = aPassword;
		this.host = aHost;
		this.port = aPort;
		this.mysqldumpPath = aMySQLDumpPath;
	}

	/**
	 * @return the username
	 */
	public final String getUsername()
	{
		return username;
	}

	/**
	 * @return the password
	 */
	public final String getPassword()
	{
		return password;
	}

	/**
	 * @return the host
	 */
	public final String getHost()
	{
		return host;
	}

	/**
	 * @return the port
	 */
	public final String getPort()
	{
		return port;
	}

	/**
	 * @return the mysqldumpPath
	 */
	public final String getMysqldumpPath()
	{
		return mysqldumpPath;
	}

	protected void preWrite() 
	{
		super.preWrite();
		
		updateValue(USERNAME, username);
		updateValue(PASSWORD, password);
		updateValue(HOST, host);
		updateValue(PORT, port);
		updateValue(MYSQL_DUMP, mysqldumpPath);
	}
	
	protected void postRead() throws ConfigException 
	{
		super.postRead();
		
		// A ConfigException from the base postRead stops the method before these five fields are
		// read.
		username = getStringValue(USERNAME);
		password = getStringValue(PASSWORD);
		host = getStringValue(HOST);
		port = getStringValue(PORT);
		mysqldumpPath = getStringValue(MYSQL_DUMP);
	}

	public boolean equals(Object obj)
	{
		if (!super.equals(obj)) { return false; }
		
		/* check obj type */
		if (!(obj instanceof MySQLSettings)) { return false; }
		
		MySQLSettings s = (MySQLSettings) obj;
		
		if (!StringSplitter.isEqual(username, s.username)) { return false; }
		if (!StringSplitter.isEqual(password, s.password)) { return false; }
		if (!StringSplitter.isEqual(host, s.host)) { return false; }
		if (!StringSplitter.isEqual(port, s.port)) { return false; }
		if (!StringSplitter.isEqual(mysqldumpPath, s.mysqldumpPath)) { return false; }
		
		return true;
	}
	
	public String toString()
	{
		StringBuffer sBuffer = new StringBuffer("MySQL Settings: ");
		sBuffer.append("Version = ").append(version);
		sBuffer.append(", Username = ").append(username);
		// The password appears as eight asterisks when present and as an empty string when null or
		// empty, so neither its content nor its length shows in the text.
		sBuffer.append(", Password = ").append((password == null || password.length() == 0) ? "" : "********");
		sBuffer.append(", Host = ").append(host);
		sBuffer.append(", Port = ").append(port);
		sBuffer.append(", Path to mysqldump = ").append(mysqldumpPath);
		return sBuffer.toString();
	}
	
	public final MySQLSettings copy() { return copyInto(new MySQLSettings()); }

	public Object clone() { return copy(); }
	
	public final MySQLSettings copyInto(AbstractApplicationSettings aSettings)
	{
		if (aSettings == null) { return copy(); }
		// A null target returns a new copy; any other settings type throws RuntimeException.
		if (!(aSettings instanceof MySQLSettings)) { throw new RuntimeException("Incompatible type for cloning, MySQLSettings object is required."); }
		
		MySQLSettings sCopy = (MySQLSettings) aSettings;
		// The base class copies its state into the target before the five fields here are set.
		super.copyTo(sCopy);
		sCopy.username = this.username;
		sCopy.password = this.password;
		sCopy.host = this.host;
		sCopy.port = this.port;
		sCopy.mysqldumpPath = this.mysqldumpPath;
		
		return sCopy;
	}
	
	public final AbstractApplicationSettings copyTo(AbstractApplicationSettings aSettings) { return copyInto(aSettings); }
	
	public final AbstractApplicationSettings copyAsBase() { return copy(); }		
}
