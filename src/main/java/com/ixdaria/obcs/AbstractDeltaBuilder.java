package com.ixdaria.obcs;

import com.ixdaria.afc.delta.ChecksumPair;
import com.ixdaria.afc.delta.ChecksumPairList;
import com.ixdaria.afc.delta.DefaultChecksumPair;
import com.ixdaria.afc.delta.DeltaBuilder;
import com.ixdaria.afc.delta.DeltaConstants;
import com.ixdaria.afc.delta.DeltaOutput;
import com.ixdaria.afc.delta.DeltaProcessException;
import com.ixdaria.afc.delta.FastChecksumPair;
import com.ixdaria.afc.delta.PresortedSourceData;
import com.ixdaria.afc.delta.SourceData;
import com.ixdaria.afc.delta.TaskListener;
import com.ixdaria.afc.delta.TaskListenerAdapter;
import com.ixdaria.afc.delta.TaskMonitor;
import com.ixdaria.afc.delta.WideChecksumPair;
import com.ixdaria.afc.io.SizedInputStream;
import com.ixdaria.afc.util.DateUtil;
import com.ixdaria.afc.util.XXH3Digest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public abstract class AbstractDeltaBuilder implements DeltaConstants, DeltaBuilder, Runnable
{
	/** Block size. */
	private final int blockSize;
	private final long blockMask;

	/** First index in the sorted checksum pairs for each 16-bit checksum key (see computeHashIndex), or -1 if there is none. */
	private int[] startIndexTable = new int[65536];

	/** Last index in the sorted checksum pairs for each 16-bit checksum key (see computeHashIndex), or -1 if there is none. */
	private int[] endIndexTable = new int[65536];

	protected String displayPath;
	protected TaskMonitor eventSource;
	protected ChecksumPairList fullPairs;
	protected SourceData sourceData;
	/**
	 * Volatile so close() called from another thread sees a run in progress.
	 */
	private volatile boolean executing = false;
	protected InputStream contentStream;
	protected ChecksumPair matcher;

	protected Throwable throwable = null;
	protected Object[] statusParams = new Object[2];

	protected boolean useHighBits = true;
	protected boolean fastPath = false;

	/**
	 * Volatile so that a flag set by the listener on another thread is seen by the running
	 * builder.
	 */
	protected volatile boolean interrupted = false;

	protected boolean initialized = false;

	protected boolean flagM = false;

	protected int counterN = 0;

	protected int counterO = 0;

	protected int counterP = 0;

	protected long rawFileSize;

	protected long deltaSizeLimit;

	protected long counterS = 0L;

	protected long originalDeltaFileSize = 0;

	/** Time-out five minutes later. */
	protected long deadline = System.currentTimeMillis() + 5 * 60 * 1000;

	protected boolean skipComparison = false;

	protected boolean verifyReadSize = false;

	/** Actual raw file read size. */
	protected long rawFileReadSize = 0L;

	protected XXH3Digest checksum = null;

	protected CDCRange cdcRange = CDCRange.RANGE_512K_2048K;

	// ===================================================================================================================================
	// Constructor
	// ===================================================================================================================================

	public AbstractDeltaBuilder(SourceData pData, String pDisplayPath, long pRawFileSize, TaskMonitor pEventSource, InputStream pContentStream, int iBlockSize, long lDeltaSizeLimit, boolean pFlagM, boolean pSkipComparison, boolean pVerifyReadSize)
	{
		sourceData = pData;
		displayPath = pDisplayPath;
		rawFileSize = pRawFileSize;
		eventSource = pEventSource;

		setContentStream(pContentStream);
		blockSize = iBlockSize;
		blockMask = iBlockSize - 1;
		deltaSizeLimit = lDeltaSizeLimit;
		flagM = pFlagM;
		skipComparison = pSkipComparison;
		verifyReadSize = pVerifyReadSize;

		// -1 marks a key that has no checksum pairs.
		for (int i = 0; i < startIndexTable.length; i++)
		{
			startIndexTable[i] = -1;
			endIndexTable[i] = -1;
		}
	}

	// ===================================================================================================================================
	// Abstract methods
	// ===================================================================================================================================

	/**
	 * Gets the checksum pairs of the source data.
	 * 
	 * @param pData The source data.
	 * 
	 * @return The checksum pairs, or <code>null</code> if there are none.
	 * 
	 * @throws DeltaProcessException If the checksum pairs cannot be obtained.
	 */
	public abstract ChecksumPairList getFullPairs(SourceData pData) throws DeltaProcessException;

	/**
	 * Emits a unit of the delta to the given output.
	 * 
	 * @param pData The source data.
	 * @param pOutput Delta output object.
	 * 
	 * @return The delta output object.
	 * 
	 * @throws DeltaProcessException If the unit cannot be emitted.
	 */
	public abstract DeltaOutput emitUnit(SourceData pData, DeltaOutput pOutput) throws DeltaProcessException;

	// ===================================================================================================================================
	// Other common methods
	// ===================================================================================================================================

	public String getDisplayPath()
	{
		return displayPath;
	}

	public Throwable getThrowable()
	{
		return throwable;
	}

	/**
	 * Run the delta calculation.
	 */
	@Override
	public void run()
	{
		try
		{
			execute();
		}
		catch (Throwable t)
		{
			throwable = t;
		}
	}

	/**
	 * Reads the checksum pairs so that a delta can be generated independently.
	 */
	@Override
	public void initChecksum() throws DeltaProcessException
	{
		if (skipComparison) return; // comparison no need to init checksum
		statusParams[1] = getDisplayPath();

		try
		{
			if (DEBUG) System.out.println(DateUtil.getTimestamp() + "[DeltaBuilder.initChecksum] Getting checksum pairs ...");
			fullPairs = getFullPairs(sourceData);
			// With no pairs the builder stays uninitialized, so execute() calls initChecksum()
			// again.
			if (fullPairs == null) return;

			// The class of the first pair decides the matcher and the key bits for the whole list.
			if (fullPairs.getFirst().getClass().equals(FastChecksumPair.class))
			{
				fastPath = true;
				useHighBits = false;
				matcher = new FastChecksumPair();
			}
			else if (fullPairs.getFirst().getClass().equals(WideChecksumPair.class))
			{
				useHighBits = false;
				matcher = new WideChecksumPair();
			}
			else
			{
				matcher = new DefaultChecksumPair();
			}

			// Presorted data is neither sorted nor indexed here, so both tables keep -1 for every
			// key.
			if (!(sourceData instanceof PresortedSourceData)) // other source data gets sorted and indexed for quick lookup
			{
				Comparator<ChecksumPair> cmpr = matcher.getComparator();

				if (cmpr != null) fullPairs.sort(cmpr);

				if (cmpr != null) initQuickTest();
			}

			initialized = true;
		}
		catch (OutOfMemoryError e)
		{
			// Frees the pairs before reporting, and passes the error on as a checked
			// DeltaProcessException.
			if (fullPairs != null) fullPairs.clear();

			eventSource.fireErrorEvent(e);
			throwable = e;
			throw new DeltaProcessException(e.getMessage());
		}
	}

	/**
	 * Set content stream, if required, then run the delta calculation.
	 */
	@Override
	public void execute(InputStream pContentStream) throws DeltaProcessException, IOException
	{
		setContentStream(pContentStream);
		execute();
	}

	/**
	 * Run the delta calculation.
	 */
	public void execute() throws DeltaProcessException, IOException
	{
		executing = true;
		statusParams[1] = getDisplayPath();
		// The listener is removed again in the finally block, so only a user interrupt during this
		// run sets the flag.
		eventSource.addListener(listener);

		try
		{
			if (!initialized) initChecksum();

			// Generate delta
			generateDelta();

			// Cleanup
			finishDelta();
		}
		catch (OutOfMemoryError e)
		{
			if (fullPairs != null) fullPairs.clear();

			eventSource.fireErrorEvent(e);
			throwable = e;
			throw new DeltaProcessException(e.getMessage());
		}
		finally
		{
			try
			{
				eventSource.removeListener(listener);
				// The pairs are released after every run, whether it succeeded or failed.
				if (fullPairs != null) fullPairs.clear();
			}
			finally
			{
				executing = false;
				close();
			}
		}
	}

	/**
	 * Fills the start and end index tables. For each 16-bit key of the checksums, the tables hold the first and the last index of the sorted checksum pairs having that key.
	 * 
	 * @throws DeltaProcessException if the checksum pairs are <code>null</code>
	 */
	private void initQuickTest() throws DeltaProcessException
	{
		if (fullPairs == null) throw new DeltaProcessException("[DeltaBuilder.initQuickTest] liFullPairs is null");

		if (DEBUG) System.out.println(DateUtil.getTimestamp() + "[DeltaBuilder.initQuickTest] Initializing QuickTest array ... size=" + fullPairs.size());

		int iLastKey = -1;
		int iIdx = 0;
		// Relies on the sort placing all pairs with the same key next to each other; a key that
		// came back after another key would keep its first start index and get a wrong range.
		for (ChecksumPair v : (Iterable<ChecksumPair>) fullPairs)
		{
			int iKey = computeHashIndex(v.getChecksum(), useHighBits);

			// A start index is set only when a key is first seen, and that is also the point where
			// the previous key's range ends.
			if (startIndexTable[iKey] == -1)
			{
				startIndexTable[iKey] = iIdx;

				if (iLastKey != -1) // close the range of the previous key
				{
					endIndexTable[iLastKey] = iIdx - 1;
				}
				iLastKey = iKey;
			}

			iIdx++;
		}
		// close the range of the last key
		if (iLastKey != -1)
		{
			endIndexTable[iLastKey] = iIdx - 1;
		}

		if (DEBUG)
		{
			for (int i = 0; i < startIndexTable.length; i++)
			{
				if (startIndexTable[i] == -1) continue;

				System.out.println(DateUtil.getTimestamp() + "[DeltaBuilder.initQuickTest][PrintTable] iIdx=" + i + " iStartIdx=" + startIndexTable[i] + " iEndIdx=" + endIndexTable[i]);
			}
		}
	}

	/**
	 * Maps a checksum to a key in 0..65535. With useHighBits the cast binds before the shift, so
	 * bits 16..31 are taken as a signed value; otherwise bits 48..63 are. Adding 32768 moves the
	 * signed range -32768..32767 to a table index, e.g. low 32 bits 0xFFFF0000 give -1 + 32768 =
	 * 32767.
	 */
	private static final int computeHashIndex(long pFullChecksum, boolean pUseHighBits)
	{
		return 32768 + ((pUseHighBits) ? ((int) pFullChecksum >> 16) : (int) (pFullChecksum >> 48));
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * Finds a block of the previous version equal to len bytes of b: same length, same weak
	 * checksum and same strong checksum. Indexed pairs are searched within the range of their key;
	 * presorted pairs by binary search.
	 *
	 * @return the matching pair, or <code>null</code>
	 */
	protected ChecksumPair findMatch(long weak, byte[] b, int off, int len)
	{
		if (fullPairs == null) return null;

		int iStart;
		int iEnd;
		if (sourceData instanceof PresortedSourceData)
		{
			Comparator<ChecksumPair> cmpr = matcher.getComparator();
			ChecksumPair probe = matcher.create(weak, null, Long.MIN_VALUE, len);
			iStart = -Collections.binarySearch(fullPairs, probe, cmpr) - 1;
			iEnd = fullPairs.size() - 1;
		}
		else
		{
			int iKey = matcher.key(weak);
			iStart = startIndexTable[iKey];
			iEnd = endIndexTable[iKey];
			if (iStart == -1) return null;
		}

		byte[] strong = null;
		for (int i = iStart; i <= iEnd; i++)
		{
			ChecksumPair pair = fullPairs.get(i);
			if (pair.getChecksum() != weak)
			{
				if (sourceData instanceof PresortedSourceData) break;
				continue;
			}
			if (pair.getLength() != len) continue;
			if (strong == null) strong = matcher.strong(b, off, len);
			if (Arrays.equals(strong, pair.getStrongChecksum())) return pair;
		}
		return null;
	}

	protected abstract void generateDelta() throws DeltaProcessException, IOException;

	protected abstract void finishDelta();

	public abstract long getDeltaFileSize();

	public abstract long getDeltaFileChecksum() throws DeltaProcessException;

	@Override
	public void setContentStream(InputStream pContentStream)
	{
		contentStream = pContentStream;
		// The size of a SizedInputStream replaces the raw file size given to the constructor.
		if (pContentStream instanceof SizedInputStream)
		{
			this.rawFileSize = ((SizedInputStream) pContentStream).getSize();
		}
	}

	public long getRawFileSize()
	{
		return rawFileSize;
	}

	public long getOriginalDeltaFileSize()
	{
		return originalDeltaFileSize;
	}

	public long getRawFileReadSize()
	{
		return rawFileReadSize;
	}

	public int getReadPercent()
	{
		// A zero size, or more bytes read than the expected size, reports 100; e.g. 250 of 1000
		// bytes gives 25.
		if ((rawFileSize != 0) && (rawFileReadSize <= rawFileSize)) return (int) ((100 * rawFileReadSize) / rawFileSize);
		return 100;
	}

	public boolean isVerifyReadSizeAfterUploadSupported()
	{
		return true;
	}
	
	@Override
	public boolean isSkipComparison()
	{
		return skipComparison;
	}

	public void close() throws IOException
	{
		// Refuses to close the stream while a run is using it.
		if (executing) throw new IOException("[DeltaBuilder.close] Execution in progress. ");

		if (contentStream != null)
		{
			contentStream.close();
			// Cleared so that a second close() does nothing.
			contentStream = null;
		}
	}


	/** Listener that flags a user interrupt. */
	private TaskListener listener = new TaskListenerAdapter()
	{
		@Override
		public void doInterruptedByUser(InterruptEvent e)
		{
			interrupted = true;
			if (DeltaConstants.DEBUG) System.out.println(DateUtil.getTimestamp() + "[DeltaEvent.Listener.doInterruptedByUser] Interrupt");
		}

	};
}
