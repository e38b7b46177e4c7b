/*
 * Holds what a VM backup needs: the VDDK session, the connection settings it was opened with, the
 * requester, the debug flags and the options. VMHost's matches and lookup answer from the
 * session's host and the settings array. disconnect drops the session, after which matches fails
 * and host lookups return null.
 */
package com.ixdaria.afc.vmware;

import com.alrero.backupcmd.BackupSetContext;
import com.ixdaria.afc.vmware.vddk.VddkSession;

import java.util.Objects;

/**
 * The context of one VMware VM backup: its VDDK session on the host, the requester,
 * debug logging and the backup options.
 */
public class VmContext implements VMHost
{
	/** Options of the VM backup. */
	public static class Options
	{
		private final boolean cbtWarningSuppressed;

		public Options(boolean cbtWarningSuppressed)
		{
			this.cbtWarningSuppressed = cbtWarningSuppressed;
		}

		public boolean isCbtWarningSuppressed()
		{
			return cbtWarningSuppressed;
		}
	}

	private VddkSession session;
	/** The connection's settings (user, password, port, SSH port); none for a context of a session alone. */
	private String[] settings = new String[4];
	private final Object requester;
	private final boolean debug;
	private final boolean verbose;
	private final Options options;

	public VmContext(VddkSession session, Object requester, boolean debug, boolean verbose, Options options)
	{
		this.session = session;
		this.requester = requester;
		this.debug = debug;
		this.verbose = verbose;
		this.options = options;
	}

	/** Names the settings the session was opened with. */
	protected final void setConnection(String user, String password, String port, String sshPort)
	{
		// The slots are user, password, port and SSH port; matches and lookup read them by these
		// indexes.
		settings = new String[] { user, password, port, sshPort };
	}

	public boolean matches(String host, String user, String password, String port, String sshPort, BackupSetContext type)
	{
		// Only an ESX type can match; every setting is compared with Objects.equals, so two nulls
		// count as equal.
		return session != null && type == BackupSetContext.VM_ESX && Objects.equals(session.getHost(), host)
			&& Objects.equals(settings[0], user) && Objects.equals(settings[1], password) && Objects.equals(settings[2], port)
			&& Objects.equals(settings[3], sshPort);
	}

	/** Ends the session: the context is no longer connected. */
	public void disconnect()
	{
		session = null;
	}

	public String lookup(String key)
	{
		if ("host".equals(key))
			return session == null ? null : session.getHost();
		if ("username".equals(key))
			return settings[0];
		if ("port".equals(key))
			return settings[2];
		if ("ssh-port".equals(key))
			return settings[3];
		// The version is always ESX's display name, whatever the session.
		if ("version".equals(key))
			return BackupSetContext.VM_ESX.getDisplayName();
		return null;
	}

	public VddkSession getVddkSession()
	{
		return session;
	}

	public Object getRequester()
	{
		return requester;
	}

	public boolean isDebugEnabled()
	{
		return debug;
	}

	public boolean isVerboseDebug()
	{
		return verbose;
	}

	public void logDebug(String msg)
	{
		// Printed only when debug was set at construction.
		if (debug) System.out.println("[VmContext] " + msg);
	}

	public Options getOptions()
	{
		return options;
	}
}
