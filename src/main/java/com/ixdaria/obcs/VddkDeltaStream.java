/*
 * Opens a VDDK disk read stream limited to the blocks that changed, for backup files whose ext
 * type is the VDDK data file, and returns null for any other file. It reads the V2 delta info
 * stored with the file and loads the changed areas for the reference key into a VddkDataMap. It
 * can narrow that map by dropping unneeded clusters and swap files, then attaches the map to the
 * stream, where VddkMapInputStream reads it. On success it writes back the delta info and saves
 * the change ids; on failure it closes the stream and throws a VddkException.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.delta.IObmDeltaProcessData;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.ByteConverter;
import com.ixdaria.afc.vmware.IConstants;
import com.ixdaria.afc.vmware.VmContext;
import com.ixdaria.afc.vmware.attrib.ChangedAreaLoader;
import com.ixdaria.afc.vmware.attrib.VddkDeltaInfo;
import com.ixdaria.afc.vmware.attrib.VddkDeltaRecord;
import com.ixdaria.afc.vmware.vddk.ChangeIdChecker;
import com.ixdaria.afc.vmware.vddk.VddkCbtException;
import com.ixdaria.afc.vmware.vddk.VddkDataMap;
import com.ixdaria.afc.vmware.vddk.VddkDiskUtil;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkInputStream;
import com.ixdaria.afc.vmware.vddk.VddkRequester;
import com.ixdaria.afc.vmware.vddk.VddkSession;

import java.io.InputStream;

public class VddkDeltaStream extends VddkInputStream
{
	/**
	 * Copies the caller's useFallback flag once a data map has loaded; it does not show whether
	 * the INVALID_KEY retry ran.
	 */
	private boolean fallbackUsed = false;
	/**
	 * Null until openDeltaStream loads the changed areas; VddkMapInputStream reads it through
	 * getDataMap.
	 */
	private VddkDataMap dataMap = null;
	
	public VddkDeltaStream(VddkSession sourceVmDisk, String path, String extName, long fileSize, VddkRequester requester) throws VddkException
	{
		super(sourceVmDisk, path, extName, fileSize, requester);
	}
	
	public boolean isFallbackUsed()
	{
		return fallbackUsed;
	}

	protected VddkDataMap getDataMap()
	{
		return dataMap;
	}
	
	public static InputStream openDeltaStream(VmContext vm, BackupFile file, 
            int clusterSize, boolean skipCA, boolean skipSW, 
            BackupSetEvent event, boolean useFallback) throws VddkException
	{
		if (IConstants.Type.VddkDataFile.toString().equals(file.getExtType()))
		{
			String xmlString = DeltaInfoFile.read(file);

			if (DeltaInfoCodec.isV2(xmlString))
			{
				VddkDeltaInfo info = VddkDeltaInfo.parse(DeltaInfoCodec.extractDeltaInfo(xmlString));
				if (info != null)
				{
					// Key to retry with when loading the delta with the current key fails
					String fallbackKey = null;
					String keyString;
					String newRefdId;
					String currentChangeId;
					
					// In fallback mode the initial ref id is tried first, INVALID_KEY is kept as a
					// single retry key, and the current change id becomes the next change id.
					// Otherwise an INVALID_KEY ref id throws at once and there is no retry.
					if (useFallback)
					{
						keyString = info.getInitialRefId();
						if (!"INVALID_KEY".equals(keyString))
							fallbackKey = "INVALID_KEY";
						currentChangeId = newRefdId = info.getNextChangeId();
					}
					else
					{
						keyString = info.getRefId();
						currentChangeId = info.getChangeId();
						newRefdId = info.getNextChangeId();
						if ("INVALID_KEY".equals(keyString))
							throw new VddkCbtException("VDDK delta is broken");
					}

					// The requester is passed only when the VM's requester is a VddkRequester;
					// otherwise it is null.
					VddkDeltaStream vddkDeltaStream = new VddkDeltaStream(vm.getVddkSession(), info.getPath(), info.getDiskName(), info.getTotalSize(), 
							vm.getRequester() instanceof VddkRequester ? (VddkRequester)vm.getRequester() : null);

					try
					{
						IObmDeltaProcessData processData = new IObmDeltaProcessData()
						{
							@Override
							public int getDebugLevel()
							{
								if (!vm.isDebugEnabled())
									return 0;
								else
									return vm.isVerboseDebug() ? 3 : 1;
							}
	
							@Override
							public void log(String msg)
							{
								vm.logDebug(msg);
							}
						};
	
						// Runs once, or twice when a fallback key exists. The key is cleared
						// before the retry, so a second failure is rethrown.
						while (true)
						{
							// Retrieve data map records for the delta
							try
							{
								// A new map is built on each attempt, so areas loaded under a
								// failed key do not carry into the retry.
								VddkDataMap dataMap = new VddkDataMap(info.getTotalSize(), ByteConverter.resolveClusterSize(clusterSize, false), processData);
								ChangedAreaLoader.loadChangedAreas(vm, keyString, info, dataMap);
								
								processData.log("VDisk '" + info.getDiskName() + "' delta info:");
								processData.log(" - Total size: " + dataMap.numToString(info.getTotalSize()));
								processData.log(" - Ref-Id: '" + keyString + "'");
								processData.log(" - Next-Change-Id: '" + info.getNextChangeId() + "'");
								
								String extraInfo = info.getExtra();
								if (extraInfo != null && !"".equals(extraInfo))
									processData.log(" - Extra: " + extraInfo);
								
								// Show some additional info regarding the used size
								final long UsedSize = dataMap.getUsedSize();
								processData.log(" - Used size (raw): " + dataMap.numToString(UsedSize));
								// Narrowing is skipped when the raw used size is zero or neither
								// skip option is set. A failed narrowing throws and, like any
								// failure in this block, can start the fallback retry.
								if (UsedSize > 0 && (skipCA || skipSW))
								{
									// This call will further reduce the data range by skipping unnecessary data clusters and/or swap files
									if (!VddkDiskUtil.loadEffectiveDataRange(vm.getVddkSession(), info.getPath(), info.getDiskName(), skipCA, skipSW, dataMap))
										throw new VddkException("Fail to load effective data range");
									
									processData.log(" - Used size: " + dataMap.numToString(dataMap.getUsedSize()));
									final long SkippedClusterSize = dataMap.getSkippedClusterSize();
									if (SkippedClusterSize > 0)
										processData.log(" - Dropped size (ca): " + dataMap.numToString(SkippedClusterSize));
									final long SkippedSwapFileSize = dataMap.getSkippedSwapFileSize();
									if (SkippedSwapFileSize > 0)
										processData.log(" - Dropped size (sw): " + dataMap.numToString(SkippedSwapFileSize));
								}
		
								// this provides VddkMapInputStream.resolveDataMap()
								vddkDeltaStream.dataMap = dataMap;
								// The map and flag are set only after loading and narrowing
								// succeed, so a failed attempt leaves the stream without a map.
								vddkDeltaStream.fallbackUsed = useFallback;
							}
							catch(Throwable Err)
							{
								// Each failed attempt is logged as a hidden info line before the
								// code decides whether to retry.
								if (event != null)
									event.fireLogHideInfoEvent("VM changed block tracking data for VDDK mode is corrupted (Ref-Id: " + keyString + "). Reason = \"" + (Err.getMessage() == null ? "" : Err.getMessage()) + "\"");
								
								if (fallbackKey == null)
									throw Err;
								
								// The CBT message is logged only for VddkCbtException, and it is
								// downgraded from warning to info when the VM options suppress CBT
								// warnings.
								if (Err instanceof VddkCbtException && event != null)
								{
									String msg = ErrorMessages.instance.getMessage("MSG_WITH_REASON", ErrorMessages.instance.getMessage("VMWARE_QUERY_CBT_FAIL"), Err.getMessage());
									if (vm.getOptions().isCbtWarningSuppressed())
										event.fireLogInfoEvent(msg);
									else
										event.fireLogWarnEvent(msg);
								}
									
								// Fall back mode
								keyString = fallbackKey;
								fallbackKey = null;
								continue;
							}
							
							// An invalid next change id does not stop the backup; it only logs a
							// message, and the delta info is still written.
							if (ChangeIdChecker.isInvalid(newRefdId))
							{
								if (event != null)
								{
									String msg = ErrorMessages.instance.getMessage("VMWARE_GET_NEXT_CHANGE_ID_FAIL");
									if (vm.getOptions().isCbtWarningSuppressed())
										event.fireLogInfoEvent(msg);
									else
										event.fireLogWarnEvent(msg);
								}
							}
			
							// Save new delta info. data
							VddkDeltaRecord newInfo = new VddkDeltaRecord(info.getDiskId(), info.getTotalSize(), keyString, 
									info.getNextChangeId(), 
									VddkDiskUtil.getExtraInfo(vm.getVddkSession(), info.getPath(), info.getDiskName()));
							// Rewrites the info file with its original header. The new record
							// holds the key actually used (INVALID_KEY after a fallback retry),
							// the next change id and fresh extra disk info.
							DeltaInfoFile.write(file, 
									DeltaInfoCodec.compose(DeltaInfoCodec.extractHeader(xmlString), 
									newInfo.toString()));
							// In fallback mode both saved ids are the next change id.
							ChangeIdStore.save(file, currentChangeId, newRefdId);
							
							return vddkDeltaStream;
						}
					}
					catch(Throwable Err)
					{
						// Any failure closes the stream before the rethrow. A close error is only
						// printed, so the first error is the one thrown.
						try
						{
							vddkDeltaStream.close();
						}
						catch(Throwable Err2)
						{
							Err2.printStackTrace();
						}
						
						// VddkException and its subtypes pass through unchanged; any other
						// throwable is wrapped with its cause kept.
						if (Err instanceof VddkException)
							throw (VddkException)Err;
						else
							throw new VddkException(Err.getMessage(), Err);
					}
				}
				else
					throw new RuntimeException("No VDDK delta info is defined");
			}
			else
				throw new RuntimeException("V2 VDDK delta info is required");
		}
		else
			return null;
	}
}
