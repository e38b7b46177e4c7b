/*
 * Opens VMware disk data for VmwareBackupFile, trying a VDDK delta stream on VmContext hosts and
 * otherwise using the stream from VMwareStreamUtil.
 */
package com.ixdaria.alrero.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.vmware.VMHost;
import com.ixdaria.afc.vmware.VmContext;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.alrero.core.profile.VMwareStreamUtil;
import com.ixdaria.obcs.VddkDeltaStream;

import java.io.InputStream;

class VmwareStreamProvider extends VMwareStreamUtil
{
	final BackupFile backupFile;
	final boolean fastPath;
	/**
	 * Receives VmwareBackupFile's ignoreEmptyFiles setting.
	 */
	final boolean dedup;
	final VmwareBackupFile owner;
	
	VmwareStreamProvider(VmwareBackupFile owner, VMHost vmHost, BackupFile backupFile, boolean fastPath, boolean dedup)
	{
		super(vmHost);
		this.owner = owner;
		this.backupFile = backupFile;
		this.fastPath = fastPath;
		this.dedup = dedup;
	}
	
	@Override
	public InputStream openInputStream(String filepath, String type) throws VddkException
	{
		// try a delta stream first, otherwise fall back to the parent's stream
		if ((vmHost instanceof VmContext))
		{
			int iListSize = 8388608;
			// The final flag is true only for the DATABASE type; a null result means no delta
			// stream, and the parent's stream is opened instead.
			InputStream in = VddkDeltaStream.openDeltaStream((VmContext) vmHost, backupFile, iListSize, fastPath, dedup, owner.eventHandler, "DATABASE".equals(type));
			if (in != null)
			{
				return in;
			}
		}
		
		return super.openInputStream(filepath, type);
	}
}
