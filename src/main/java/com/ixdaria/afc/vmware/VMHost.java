/*
 * Defines a connection to a VMware host that can be matched against a set's settings, queried for
 * those settings and dropped. create builds one only for ESX/ESXi, through a VDDK session, and
 * isDatabaseType tells from a version name whether the set is an ESX one.
 */
package com.ixdaria.afc.vmware;

import com.alrero.backupcmd.BackupSetContext;
import com.alrero.backupcmd.SerializationException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkSession;

/**
 * A VMware host that a backup reads its VMs' disks from; {@link VmContext} is the one reached
 * through VDDK.
 */
public interface VMHost
{
	/** The product's backups are database backups (full, then incremental by changed block tracking): ESX/ESXi. */
	static boolean isDatabaseType(String version)
	{
		try
		{
			// A name that fromName can't read is not an ESX name, so the answer is false rather
			// than an error.
			return BackupSetContext.fromName(version) == BackupSetContext.VM_ESX;
		}
		catch (SerializationException e)
		{
			return false;
		}
	}

	/**
	 * Connects to the host of a set's settings. ESX/ESXi is reached through VDDK; the hosted
	 * products (Server, Workstation, Player, Fusion) must be installed on this computer, which has
	 * none of them.
	 */
	static VMHost create(String host, String user, String password, String port, String sshPort, BackupSetEvent event,
		BackupSetContext type) throws VmwareException
	{
		// Every other type fails at once, with the type's display name as the message.
		if (type != BackupSetContext.VM_ESX)
			throw new NotInstalledLocallyException(type.getDisplayName());
		try
		{
			return new VddkVMHost(new VddkSession(host), user, password, port, sshPort);
		}
		catch (VddkException e)
		{
			// VDDK failures are rewrapped with their message and cause.
			throw new VmwareException(e.getMessage(), e);
		}
	}

	/** The host is the one of these settings, still connected. */
	boolean matches(String host, String user, String password, String port, String sshPort, BackupSetContext type);

	void disconnect();

	/** A setting of the connection by its key in the set's VMware settings ("host", "username", "port", "ssh-port", "version"). */
	String lookup(String key);
}
