/*
 * Holds the connection details for a VMware host, username, password, host, port and SSH port, all
 * as strings, on top of the version kept by AbstractApplicationSettings. preWrite and postRead
 * call the base class first, then store or load the five fields under "username", "password",
 * "host", "port" and "ssh-port". Every copy path, copyInto, copy, clone and newCopy, ends in
 * copyTo, which copies the base fields and then these five into a VMwareSettings target.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

public class VMwareSettings extends AbstractApplicationSettings {
	// Username
	private String username;

	// Password
	private String password;

	// Host
	private String host;

	// Port
	private String port;

	// SSH Port
	private String sshPort;

	public VMwareSettings() {
		// Every field, version included, starts as "", so a new instance has no null fields.
		this("", "", "", "", "", "");
	}

	public VMwareSettings(String version, String username, String password, String host, String port, String sshPort) {
		super("com.ixdaria.obx.cxp.cloud.VMwareSettings");

		this.setVersion(version);
		this.username = username;
		this.password = password;
		this.host = host;
		this.port = port;
		this.sshPort = sshPort;
	}

	public final String getUsername() {
		return this.username;
	}

	public final String getPassword() {
		return this.password;
	}

	public final String getHost() {
		return this.host;
	}

	public final String getPort() {
		return this.port;
	}

	public final String getSshPort() {
		return this.sshPort;
	}

	protected void preWrite() {
		super.preWrite();
		this.updateValue("username", this.username);
		this.updateValue("password", this.password);
		this.updateValue("host", this.host);
		this.updateValue("port", this.port);
		this.updateValue("ssh-port", this.sshPort);
	}

	protected void postRead() throws ConfigException {
		super.postRead();
		this.username = this.getStringValue("username");
		this.password = this.getStringValue("password");
		this.host = this.getStringValue("host");
		this.port = this.getStringValue("port");
		this.sshPort = this.getStringValue("ssh-port");
	}

	public boolean equals(Object o) {
		// The base comparison runs first; if it fails, false is returned before the type check.
		if (!super.equals(o)) {
			return false;
		}

		if (!(o instanceof VMwareSettings)) {
			return false;
		}

		VMwareSettings c = (VMwareSettings) o;
		if (!StringSplitter.isEqual(this.username, c.username)) {
			return false;
		}

		if (!StringSplitter.isEqual(this.password, c.password)) {
			return false;
		}

		if (!StringSplitter.isEqual(this.host, c.host)) {
			return false;
		}

		if (!StringSplitter.isEqual(this.port, c.port)) {
			return false;
		}

		if (!StringSplitter.isEqual(this.sshPort, c.sshPort)) {
			return false;
		}

		return true;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The password is replaced by eight asterisks, so it never appears in this text.
		sb.append("VMware Settings: Version = ").append(super.version).append(", Username = ").append(this.username).append(", Password = ").append("********").append(", Host = ").append(this.host).append(", Port = ").append(this.port).append(", SSH Port = ").append(this.sshPort);

		return sb.toString();
	}

	// Return a new VMwareSettings object
	private VMwareSettings newCopy() {

		return this.copyTo(new VMwareSettings());

	}

	// Copy the contents of this object to the specified object, and return the specified object.
	public final VMwareSettings copyTo(AbstractApplicationSettings ss) {

		if (ss == null) {
			// A null target gets a fresh VMwareSettings, filled through this same method.
			return this.newCopy();
		}

		if (!(ss instanceof VMwareSettings)) {
			// Any other AbstractApplicationSettings subclass is refused with a RuntimeException,
			// since the five fields exist only here.
			throw new RuntimeException("Incompatible type for cloning, VMwareSettings object is required.");
		}

		VMwareSettings c = (VMwareSettings) ss;

		// Base fields such as the version are copied before the VMware ones.
		super.copyInto(c);

		c.username = this.username;
		c.password = this.password;
		c.host = this.host;
		c.port = this.port;
		c.sshPort = this.sshPort;

		return c;

	}

	// Copy the contents of this object to the specified object, and return the specified object.
	public final AbstractApplicationSettings copyInto(AbstractApplicationSettings ss) {

		return this.copyTo(ss);

	}

	// Clone this VMwareSettings object.
	public final AbstractApplicationSettings copy() {

		return this.newCopy();

	}

	public Object clone() {

		return this.newCopy();

	}
}
