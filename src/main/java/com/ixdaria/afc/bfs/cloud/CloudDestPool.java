/*
 * Keeps two parallel lists, where destination id i belongs to cloud manager i, and maps a
 * destination id to its manager. A pre-poolable id of 0 marks the pool as unpooled. In that case
 * lookup ignores the id and always returns the first manager. The index-based getters rely on the
 * constructor's checks that both lists are non-null and the same size.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.util.StringUtil;

import java.util.ArrayList;

public final class CloudDestPool
{
	private ArrayList<Long> destIds; // cloud id pool
	private ArrayList<CloudManager> cloudManagers; // cloud manager pool
	private long prePoolableDestId; // non-pooled destination id used before poolable destination
	
	public CloudDestPool(final ArrayList<Long> destIds, final ArrayList<CloudManager> cloudManagers, final long prePoolableDestId)
	{
		if (destIds == null)
		{
			throw new RuntimeException("[IConstant.Dest2Cloud.init] alDestIDs cannot be null");
		}
		if (cloudManagers == null)
		{
			throw new RuntimeException("[IConstant.Dest2Cloud.init] alCldMgrs cannot be null");
		}
		// Equal sizes keep every index valid in both lists. The lists are stored by reference as
		// given.
		if (destIds.size() != cloudManagers.size())
		{
			throw new RuntimeException("[IConstant.Dest2Cloud.init] alCldMgrs and alDestIDs do not have the same size");
		}

		this.destIds = destIds;
		this.cloudManagers = cloudManagers;
		this.prePoolableDestId = prePoolableDestId;
	}

	public final long getPrePoolableDestId() { return prePoolableDestId; }

	public final long getDestId(final int index)
	{
		return this.destIds.get(index);
	}

	public final CloudManager getCloudManager(final int index)
	{
		return this.cloudManagers.get(index);
	}

	public final CloudManager findCloudManager(long destId)
	{
		if (isUnpooled())
		{
			return this.cloudManagers.get(0);
		}

		// An id of 0 stands for a job from before pooling. For example, with prePoolableDestId 7,
		// findCloudManager(0) searches for 7.
		if (destId == 0l)
		{  // for legacy backup job with non-poolable destination return the cloud manager for non-poolable destination
			destId = prePoolableDestId;
		}
		
		// A linear search returns the manager at the first matching index, or null when the id is
		// not in the pool.
		for(int i = 0; i < destIds.size(); i++)
		{
			if(destId == destIds.get(i))
			{
				return cloudManagers.get(i);
			}
		}
		
		// error. dest id cannot be found in dest pool
		return null; 
	}

	public final int getDestCount()
	{
		return this.destIds.size();
	}

	public final boolean isUnpooled()
	{
		if (this.prePoolableDestId == 0)
		{
			return true;
		}
		
		return false;
	}

	@Override
	public final String toString()
	{
		final String destOut = StringUtil.join(destIds.toArray(), ",");
		final String cldMgrOut = StringUtil.join(cloudManagers.toArray(), ",");

		final StringBuilder sb = new StringBuilder("Dest2Cloud{");
		sb.append("alDestIDs=").append(destOut);
		sb.append(", alCldMgrs=").append(cldMgrOut);
		sb.append(", lPrePoolableDestID=").append(prePoolableDestId);
		sb.append('}');
		return sb.toString();
	}
}
