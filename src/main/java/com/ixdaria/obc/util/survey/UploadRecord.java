/*
 * Holds one upload schedule entry, the value type of the survey block database: a last upload
 * time, a retry flag and a next upload time. write and parseBytes map it to and from a byte layout
 * of a long, a UTF8 string form of the flag, and another long, in that order. getBytesSize
 * measures that layout by running write, and copy and clone give independent copies.
 */
package com.ixdaria.obc.util.survey;

import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.util.ByteOrderUtils;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.ConvertUtil;

import java.io.UnsupportedEncodingException;

public class UploadRecord extends IBptree.SimpleValue
{
    private long lastUploadTime;
    private boolean retry;
    private long nextUploadTime;

    public UploadRecord()
    {
    }

    public UploadRecord(long lastUploadTime, boolean retry, long nextUploadTime)
    {
        this.lastUploadTime = lastUploadTime;
        this.retry = retry;
        this.nextUploadTime = nextUploadTime;
    }

    /**
     * Field-by-field copy; copy() and clone() are built on it.
     */
    public UploadRecord(UploadRecord clone)
    {
        this.lastUploadTime = clone.getLastUploadTime();
        this.retry = clone.isRetry();
        this.nextUploadTime = clone.getNextUploadTime();
    }

    public long getLastUploadTime()
    {
        return this.lastUploadTime;
    }

    public void setLastUploadTime(long lastUploadTime)
    {
        this.lastUploadTime = lastUploadTime;
    }

    public boolean isRetry()
    {
        return this.retry;
    }

    public void setRetry(boolean retry)
    {
        this.retry = retry;
    }

    public long getNextUploadTime()
    {
        return this.nextUploadTime;
    }

    public void setNextUploadTime(long nextUploadTime)
    {
        this.nextUploadTime = nextUploadTime;
    }

    /**
     * Runs write from offset 0, so the end index it returns is the byte count: 8 for each long
     * plus whatever writeString takes for the flag string.
     */
    @Override
    public int getBytesSize()
    {
        return write(null, 0, Integer.MAX_VALUE);
    }

    /**
     * Each helper returns the index just past what it wrote, and that index feeds the next field,
     * so the field order here must match parseBytes.
     */
    @Override
    public int write(byte[] bytes, int offset, int length)
    {
        try
        {
            int iIdx = offset;
            iIdx = ByteOrderUtils.writeLong(lastUploadTime, bytes, iIdx, true);
            // The flag is stored as text from ConvertUtil.booleanToString, not as a single byte,
            // and parseBytes reads it back with ConvertUtil.toBoolean.
            iIdx = StringUtil.writeString(ConvertUtil.booleanToString(retry), "UTF8", bytes, iIdx, true);
            iIdx = ByteOrderUtils.writeLong(nextUploadTime, bytes, iIdx, true);
            return iIdx;
        }
        catch (UnsupportedEncodingException ex)
        {
            // UTF8 is a charset every Java platform must support, so this is wrapped as an
            // unchecked exception (DatabaseException is an IOException).
            throw new java.io.UncheckedIOException(new DatabaseException("[UploadRecord.write] Unexpected UnsupportedEncodingException", ex));
        }
    }

    /**
     * Reads fields in write's order and returns the index after the last one. Fields already read
     * stay set on this object even if a later step fails.
     */
    @Override
    public int parseBytes(byte[] bytes, int offset, int length) throws DatabaseException
    {
        StringBuffer sb = new StringBuffer(1024);
        int iIdx = offset;
        try
        {
            lastUploadTime = ByteOrderUtils.readLong(bytes, iIdx, true);
            // readLong returns the value, not a new index, so the 8 bytes of the long are skipped
            // here by hand.
            iIdx = iIdx + 8;
            iIdx = StringUtil.readString(bytes, iIdx, true, "UTF8", sb);
            retry = ConvertUtil.toBoolean(sb.toString());
            nextUploadTime = ByteOrderUtils.readLong(bytes, iIdx, true);
            iIdx = iIdx + 8;
            // The bounds check runs only after all three fields are read. Because it throws inside
            // the try, the catch below wraps that DatabaseException in another one.
            if (iIdx > offset + length)
            {
                throw new DatabaseException("[UploadRecord.parseBytes] iIdx=" + iIdx + " > iLength+iOffset=" + (length + offset));
            }
            else
            {
                return iIdx;
            }
        }
        catch (Exception ex)
        {
            throw new DatabaseException("[UploadRecord.parseBytes] Error='" + ex.getMessage() + "'", ex);
        }
    }

    @Override
    public Object clone()
    {
        return copy();
    }

    /**
     * The copy shares no state with this record, since all three fields are primitives.
     */
    @Override
    public Object copy()
    {
        return new UploadRecord(this);
    }
}
