/*
 * Delta input stream that takes its data map from a VddkDeltaStream: the constructor passes every
 * argument to DeltaInputStream and then takes the map that VddkDeltaStream.openDeltaStream loaded.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.delta.DeltaSource;
import com.ixdaria.afc.delta.TaskMonitor;
import com.ixdaria.afc.vmware.vddk.VddkDataMap;
import com.ixdaria.ani.util.DataMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class VddkMapInputStream extends DeltaInputStream
{
	public VddkMapInputStream(DeltaSource p_source , TaskMonitor p_monitor, String p_fileName, long p_fileSize, String p_extList, 
			File p_deltaMap, InputStream p_baseStream, VddkDeltaStream p_inputStream,
	        int p_clusterSize, long p_readTimeoutMs,
	        boolean p_useProactiveChecking, boolean p_usePartialAccess, boolean p_useLenientMode,
	        boolean p_logHexData, boolean p_skipZeroClusters, DeltaContext p_debugContext)
			throws IOException
	{
		super(p_source, p_monitor, p_fileName, p_fileSize, p_extList,
	              p_deltaMap, p_baseStream, p_inputStream,
	              p_clusterSize, p_readTimeoutMs,
	              p_useProactiveChecking, p_usePartialAccess, p_useLenientMode,
	              p_logHexData, p_skipZeroClusters, p_debugContext);

		// Runs after super, as resolveDataMap reads the inherited dataStream. An input that is not
		// a VddkDeltaStream makes construction fail with an IOException, and a stream with no
		// loaded map gives null.
		dataMap = resolveDataMap();
	}
	
	@Override
	protected DataMap resolveDataMap() throws IOException
	{
		if (dataStream instanceof VddkDeltaStream)
			return ((VddkDeltaStream)dataStream).getDataMap();
		else
			throw new IOException("VMwareVddkDataInputStream is required");
	}

	/**
	 * The cast holds because resolveDataMap only returns a VddkDeltaStream's map, which is a
	 * VddkDataMap.
	 */
	@Override
	public long getSkippedClusterSize()
	{
		return ((VddkDataMap)dataMap).getSkippedClusterSize();
	}

	@Override
	public long getSkippedSwapFileSize()
	{
		return ((VddkDataMap)dataMap).getSkippedSwapFileSize();
	}
}
