/*
 * Copies a DVSNetworkResourcePool's allocation info, config version, description, key and name
 * into a config spec and serializes part of it. writeData writes a presence marker before each
 * nullable part. A reader then decodes the spec, its allocation info and its shares only where the
 * marker shows they were present.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.DVSNetworkResourcePool;
import com.vmware.vim25.DVSNetworkResourcePoolAllocationInfo;
import com.vmware.vim25.DVSNetworkResourcePoolConfigSpec;
import com.vmware.vim25.SharesInfo;

import java.io.DataOutput;

public final class NetworkResourcePoolWriter extends ConfigNode implements Persistable
{
	private DVSNetworkResourcePoolConfigSpec poolSpec = null;

	public NetworkResourcePoolWriter(ConnectionContext context, DVSNetworkResourcePool pool)
	{
		super(context);

		// A null pool leaves poolSpec null, and writeData then writes only the absent marker.
		poolSpec = pool == null ? null : new DVSNetworkResourcePoolConfigSpec();
		if(poolSpec != null)
		{
			poolSpec.setAllocationInfo(pool.getAllocationInfo());
			poolSpec.setConfigVersion(pool.getConfigVersion());
			poolSpec.setDescription(pool.getDescription());
			poolSpec.setKey(pool.getKey());
			poolSpec.setName(pool.getName());
		}
	}

	public final void writeData(DataOutput oOutput)
	{
		if(writeNullable(oOutput, poolSpec))
		{
			DVSNetworkResourcePoolAllocationInfo info = poolSpec.getAllocationInfo();
			// Inside the allocation info the order is limit, shares (count then level) and
			// priority tag; name, key and description follow at the spec level.
			if(writeNullable(oOutput, info))
			{
				writeObject(oOutput, info.getLimit());
				SharesInfo share = info.getShares();
				if(writeNullable(oOutput, share))
				{
					writeInt(oOutput, share.getShares());
					writeEnum(oOutput, share.getLevel());
				}
				writeIntegerObject(oOutput, info.getPriorityTag());
			}
			writeString(oOutput, poolSpec.getName());
			writeString(oOutput, poolSpec.getKey());
			writeString(oOutput, poolSpec.getDescription());
		}
	}
}
