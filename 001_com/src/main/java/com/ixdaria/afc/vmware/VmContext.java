package com.ixdaria.afc.vmware;

import com.ixdaria.afc.vmware.vddk.VddkSession;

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

	private final VddkSession session;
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
		if (debug) System.out.println("[VmContext] " + msg);
	}

	public Options getOptions()
	{
		return options;
	}
}
