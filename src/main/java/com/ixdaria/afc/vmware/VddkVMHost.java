/*
 * A VmContext built around a VDDK session with no requester, debugging off and CBT warnings not
 * suppressed; its inventory is one VmFolderAttrib per VM the session lists. The five-argument
 * constructor also records the connection settings, so matches and lookup can answer for them.
 */
package com.ixdaria.afc.vmware;

import com.ixdaria.afc.vmware.attrib.VmAttrib;
import com.ixdaria.afc.vmware.attrib.VmFolderAttrib;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkSession;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A VMware host reached through VDDK: the context of its VM backup, and its inventory (the
 * virtual machines, each with its disks).
 */
public class VddkVMHost extends VmContext
{
	/** The folder the backup files a host's machines under. */
	private static final String DEFAULT_DIR_ALIAS = "VMware";
	/** The file of a backup's root: the host's inventory. */
	private static final String ROOT_FILENAME = "inventory";

	public VddkVMHost(VddkSession session)
	{
		super(session, null, false, false, new VmContext.Options(false));
	}

	/** The host of a set's settings, its session opened with them. */
	public VddkVMHost(VddkSession session, String user, String password, String port, String sshPort)
	{
		this(session);
		setConnection(user, password, port, sshPort);
	}

	/** Loads VDDK for the host: its datastore must be readable through the session. */
	public void loadVddk() throws VddkException
	{
		if (!isConnected())
			throw new VddkException("VDDK is not connected to a host");
		// Listing the VMs is the readability check; its result is dropped, and only a
		// VddkException matters.
		getVddkSession().listVms();
	}

	public static String getDefaultDirAlias()
	{
		return DEFAULT_DIR_ALIAS;
	}

	public static String getRootFilename()
	{
		return ROOT_FILENAME;
	}

	public boolean isConnected()
	{
		// Connected means the session is still held; disconnect clears it.
		return getVddkSession() != null;
	}

	/** The virtual machines of the host. */
	public Collection<VmAttrib> getChildren(boolean vmOnly) throws VmwareException
	{
		ArrayList<VmAttrib> vms = new ArrayList<VmAttrib>();
		try
		{
			for (String vm : getVddkSession().listVms())
				vms.add(new VmFolderAttrib(getVddkSession(), getVddkSession().getHost(), vm));
		}
		catch (VddkException e)
		{
			throw new VmwareException(e.getMessage(), e);
		}
		return vms;
	}
}
