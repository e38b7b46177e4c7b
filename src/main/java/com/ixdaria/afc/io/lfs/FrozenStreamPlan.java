package com.ixdaria.afc.io.lfs;

import java.io.IOException;
import java.util.List;

/**
 * <b>FrozenStreamPlan</b> defines which regions are read in the <t>read</t> method, either from the original file or
 * from the temp file, and the index range to read from each of them.
 */
public final class FrozenStreamPlan
{
	private ExecutionContext owner;
	// Start index of the range to read.
	private long rangeStill;
	// End index (inclusive) of the range to read.
	private long rangeEnd;
	private List regions;

	/**
	 * Construct by key data
	 * @param ownerX
	 *            ExecutionContext providing the temp file.
	 * @param rangeStillX
	 *            long value of the start index to read from.
	 * @param rangeTillX
	 *            long value of the end index to read till.
	 * @param regionsX
	 *            ordered list of regions to read from.
	 */
	FrozenStreamPlan(final ExecutionContext ownerX, long rangeStillX, long rangeTillX, final List regionsX)
	{
		this.owner = ownerX;
    this.rangeStill = rangeStillX;
    this.rangeEnd = rangeTillX;
    this.regions = regionsX;
	}

	/**
	 * Stores in viewPort the overlap of region r with the wanted range: the later of the two
	 * starts and the earlier of the two ends. For example, region 100..199 with range 150..400
	 * gives 150..199.
	 */
	private void clipToRange(long[] viewPort, ReadRegion r)
	{
		long _f = (r.startIndex > this.rangeStill ? r.startIndex : this.rangeStill);
		long _t = (r.endIndex <= this.rangeEnd ? r.endIndex : this.rangeEnd);
		viewPort[0] = _f;
		viewPort[1] = _t;
	}

	/**
	 * Read the planned regions from the original file or the temp file.
	 * @param dest
	 *            destination of real read data.
	 * @param offset
	 * 						destination starting point.
	 * @param realReader
	 *            reader of the original file
	 * @return
	 * 				long value of read size of data.
   * @throws IOException
   *        if error in reading
	 */
	final long read(byte[] dest, int offset, FrozenStreamReader realReader) throws IOException
  {
    long n = 0;
    long[] viewPort = new long[2];
    for(int i = 0; i < this.regions.size(); i++)
    {
      ReadRegion r = (ReadRegion)this.regions.get(i);
      clipToRange(viewPort, r);
      long _f = viewPort[0];
      long _t = viewPort[1];

      // Both ends are inclusive, so 150..199 is 50 bytes.
      long nNeedToRead = _t - _f + 1;
      int nGot = -1;

      if(r instanceof OriginalFileRegion)
      {
        // Original file.
        try
        {
        	// Data goes into dest right after the bytes already read, because n is the running
        	// total across all regions.
        	nGot = realReader.readAt(_f, dest, (int) (offset + n), (int)nNeedToRead);
        }
        catch(IOException ioe)
        {
      		if(FrozenStreamReader.debug)
            {
            	System.out.println("read orig file problem!!");
            	System.out.println("readPerExecutionPlan(): #i:" + i + "\n" + this.describe());
            	ioe.printStackTrace();
            }
          // The exception is rethrown after the optional debug output, so the caller still sees
          // the failure.
          throw ioe;
        }

      }
      else
      {
        // Temp file.
      	TempFileRegion tf = (TempFileRegion)r;
        // The temp file is shared through owner.source, so the seek and the read happen under its
        // lock. Without the lock, another thread could move the file pointer between the two
        // calls.
        synchronized(this.owner.source.tempFile)
        {
          try
          {
          	TempFileSegment src = tf.segment;
            // The file position is the segment offset plus how far _f lies past the region start.
            // For example, offset 4096, region start 100 and _f 150 give 4146.
            this.owner.source.tempFile.seek(src.offset + _f - tf.startIndex);
            nGot = this.owner.source.tempFile.read(dest, (int) (offset + n), (int)nNeedToRead);
          }
          catch(IOException ioe)
          {
            if(FrozenStreamReader.debug)
            {
              System.out.println("read tmp file problem!!");
              System.out.println("readPerExecutionPlan(): #i:" + i + "\n" + this.describe());
              ioe.printStackTrace();
            }
            throw ioe;
          }
        }
      }

      // A negative count stops at the first region that hits end of file. The bytes already read
      // are still returned.
      if(nGot < 0)
      {
      	// Encounter end of file (EOF).
      	break;
      }
      n += nGot;
    }
    return n;
  }

	/**
	 * Description of the key data when to read and where to read from.
	 */
	final String describe()
  {
    String ret = "";
    long[] viewPort = new long[2];
    ret += "---------- read frozen stream - execution plan ----------\n";
    for(int i = 0; i < regions.size(); i++)
    {
    	ReadRegion r = (ReadRegion)regions.get(i);
      clipToRange(viewPort, r);
      ret += "read from_idx:" + viewPort[0] + " till_idx:" + viewPort[1] + ", in region: " + r.describe() + "\n";
    }
    return ret;
  }
}
