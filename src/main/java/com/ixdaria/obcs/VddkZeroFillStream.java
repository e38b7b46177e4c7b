/*
 * Specializes the VDDK map stream by fixing zero-cluster skipping off in its constructor and by
 * overriding how a zero run is emitted and reported to the watchdog.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.delta.DeltaProcessException;
import com.ixdaria.afc.delta.DeltaSource;
import com.ixdaria.afc.delta.TaskMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Map input stream that does not skip zero clusters; zero runs are emitted as zero units.
 */
public class VddkZeroFillStream extends VddkMapInputStream
{
	public VddkZeroFillStream(DeltaSource p_source , TaskMonitor p_monitor, 
			String p_fileName, long p_fileSize, String p_extList, 
			File p_deltaMap, InputStream p_baseStream, VddkDeltaStream p_inputStream,
	        int p_clusterSize, long p_readTimeoutMs,
	        boolean p_useProactiveChecking, boolean p_usePartialAccess, boolean p_useLenientMode,
	        boolean p_logHexData,
	        DeltaContext p_debugContext)
			throws IOException
	{
		// The skip-zero-clusters argument is always false, so callers of this constructor cannot
		// turn it on.
		super(p_source, p_monitor, p_fileName, p_fileSize, p_extList,
				p_deltaMap, p_baseStream, p_inputStream,
				p_clusterSize, p_readTimeoutMs,
				p_useProactiveChecking, p_usePartialAccess, p_useLenientMode,
				p_logHexData, false, p_debugContext);
	}

	@Override
	protected void emitZeroRun(int streamId, long runSize, int runStartRowId) throws DeltaProcessException
	{
		// The whole run goes out as a single unit at offset 0, tagged with the run's start row id.
		// The watchdog, when present, is then updated with 0 and that row id.
		emitZeroUnit(deltaOutput, streamId, 0, runSize, runStartRowId);

		// update watchdog
		if (watchdog != null)
			watchdog.update(watchdogKey, 0, runStartRowId);
	}
}
