/*
 * Opens a VM disk as an InputStream through the VDDK session of the host: the host must also be a
 * VmContext, and the stream is sized from the disk file's length.
 */
package com.ixdaria.alrero.core.profile;

import com.ixdaria.afc.vmware.VMHost;
import com.ixdaria.afc.vmware.VmContext;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkInputStream;
import com.ixdaria.afc.vmware.vddk.VddkSession;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.io.InputStream;

/**
 * Opens a VM disk of a VMware set's host for its backup: the whole disk, read through VDDK.
 */
public class VMwareStreamUtil implements BackupSet.VMwareUtil
{
	/**
	 * Protected and final so subclasses share the same host.
	 */
	protected final VMHost vmHost;

	public VMwareStreamUtil(VMHost vmHost)
	{
		this.vmHost = vmHost;
	}

	public InputStream openInputStream(String filepath, String type) throws VddkException
	{
		// Only a host that is also a VmContext has a VDDK session; for any other host this throws
		// VddkException naming the path instead of returning null.
		if (!(vmHost instanceof VmContext))
			throw new VddkException("No VDDK session to read \"" + filepath + "\"");
		// The session is fetched for each call to openInputStream.
		VddkSession session = ((VmContext) vmHost).getVddkSession();
		// The stream's length is the disk file's full length, so the whole disk is read; the type
		// argument is not used.
		return new VddkInputStream(session, filepath, "", session.getDiskFile(filepath, "").length(), null);
	}
}
