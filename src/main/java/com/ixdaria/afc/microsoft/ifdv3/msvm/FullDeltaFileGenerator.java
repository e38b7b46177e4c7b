package com.ixdaria.afc.microsoft.ifdv3.msvm;

import com.ixdaria.afc.delta.DeltaOption;
import com.ixdaria.afc.delta.DeltaProcessException;
import com.ixdaria.afc.delta.TaskMonitor;
import com.ixdaria.afc.io.RandomAccessInput;
import com.ixdaria.afc.microsoft.DeltaFileGenerator$CBT$Change;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.microsoft.VirtualDiskDataMap;
import com.ixdaria.afc.microsoft.VirtualHardDisk;
import com.ixdaria.ani.util.BitMap;
import com.ixdaria.obcs.DeltaContext;
import com.ixdaria.obcs.DeltaInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * <b>The FullDeltaFileGenerator class generates the full delta of a virtual
 * hard disk, leaving out the data found to be unused.</b>
 */
public class FullDeltaFileGenerator extends DeltaInputStream
{
    private VirtualHardDisk virtualDisk = null;

    public FullDeltaFileGenerator(DeltaOption option, TaskMonitor monitor, String fileName, long fileSize, String filePath, File fDelta, InputStream prev, RandomAccessInput out, long offset, boolean compressed, boolean encrypted, boolean md5Enabled, DeltaContext context) throws IOException
    {
        super(option, monitor, fileName, fileSize, filePath, fDelta, prev, out, -1, offset, false, compressed, encrypted, md5Enabled, false, context);

        // Must be set before loadUnusedData runs, because that method reads virtualDisk.
        this.virtualDisk = VirtualHardDisk.getVirtualDisk(filePath, fileName, fileSize, (RandomAccessInput) input, (RandomAccessInput) input);

        bitMap = loadUnusedData();
    }

    @Override
    protected BitMap loadUnusedData() throws IOException
    {
        try
        {
            VirtualDiskDataMap dataMap = MSVMManager.loadEffectiveDataRange(virtualDisk, dataRangeOption, deltaOption.isSkipUnusedCluster(), deltaOption.isSkipSwapFile());

            addRequiredHeader(dataMap);

            return dataMap;
        }
        catch (Exception e)
        {
            // Fail to load unused data, treat all data is required
            taskMonitor.fireInfoEvent("Cannot load unused data for disk \"" + fileName + "\", reason = " + e.getMessage());
            BitMap dataMap = new BitMap(getBlockSize());
            dataMap.set();
            return dataMap;
        }
    }

    @Override
    protected void addZeroUnit(int iIndex, long offset, int zeroCount) throws DeltaProcessException
    {
        // The digest is fed the zero bytes so the checksum matches the data as if the zeros had
        // been written. zeroCount is read from zeroBuffer, so it cannot exceed that buffer's
        // length.
        emitZeroUnit(deltaOption, iIndex, 0, offset, zeroCount);
        if (digest != null)
            digest.update(zeroBuffer, 0, zeroCount);
    }

    @Override
    public long getSkippedClusterSize()
    {
    	long size = 0;
		// Returns 0 when bitMap is not a VirtualDiskDataMap, for example after the all-set
		// fallback map.
		if (bitMap instanceof VirtualDiskDataMap)
		{
			size = ((VirtualDiskDataMap)bitMap).getSkippedClusterSize();
		}

    	return size;
    }

    @Override
    public long getSkippedSwapFileSize()
    {
    	long size = 0;

		if (bitMap instanceof VirtualDiskDataMap)
		{
			size = ((VirtualDiskDataMap)bitMap).getSkippedSwapFileSize();
		}

    	return size;
    }

    /**
     * <p>The addRequiredHeader() method is used to load the necessary
     * header from the selected virtual hard disk for entire disk image.</p>
     *
     * @param dataMap the reference to data map of changed data (large data
     *       type).
     * @throws IOException if there was an I/O related error occurred.
     */
    @Override
    protected void addRequiredHeader(BitMap dataMap) throws IOException
    {
        ArrayList<DeltaFileGenerator$CBT$Change> changeList = virtualDisk.getRequiredHeader();

        for (DeltaFileGenerator$CBT$Change change : changeList)
            addRange(change.getOffset(), (int)change.getLength(), dataMap);
    }
}
