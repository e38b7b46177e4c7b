/*
 * Describes one stored file or directory: its name, kind, modified time, size and CRC, and whether
 * its content is gzip-compressed or encrypted. It serves as an IBptree.IValue. write lays the
 * fields out as a name string followed by a fixed 26-byte tail, and parseBytes reads them back in
 * the same order, so the two must change together. getBytesSize measures a record by running write
 * from offset 0. The key and row id tie an attribute to its tree entry, and hashCode follows the
 * row id alone. isSameFile decides whether two attributes describe the same file, allowing a
 * second of slack where either side keeps coarse times.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.RowException;
import com.ixdaria.afc.db.bdb.RowId;
import com.ixdaria.afc.util.ByteOrderUtils;
import com.ixdaria.afc.util.StringUtil;

import java.io.UnsupportedEncodingException;

/**
 * Encapsulates a cloud object's file attributes, which include the name, file size, last modification date, and CRC.
 */
public class FileAttribute  implements CloudConstants, IBptree.IValue
{
	private String name;
	protected long lastModified;
	private long size;
	/**
	 * A value of -1 means the CRC is unknown, as the two-argument constructor sets it; isSameFile
	 * then skips the CRC comparison.
	 */
	private int crc;
	
	private FileSystemObjectType fileSystemObjectType;
	
	/**
	 * Null unless given to the nine-argument constructor or to setKey.
	 */
	private IBptree.IKey key;
	private RowId rowId;
	
	private boolean gzip;
	private boolean encrypt;
	
	/**
	 * Leaves every field at its default, to be filled by parseBytes or the setters.
	 */
	public FileAttribute()
	{

	}
	
	/**
	 * Time, size and CRC start at -1, there is no key or row id, and the content is neither
	 * compressed nor encrypted.
	 */
	public FileAttribute(String name, FileSystemObjectType fileSystemObjectType)
	{
		this(name, fileSystemObjectType, -1, -1, -1, null, null, false, false);
	}

	public FileAttribute(String name, FileSystemObjectType fileSystemObjectType, long lastModified, long size, int crc)
	{
		this(name, fileSystemObjectType, lastModified, size, crc, false, false);
	}
	
    public FileAttribute(String name, FileSystemObjectType fileSystemObjectType, long lastModified, long size, int crc, boolean gzip, boolean encrypt)
	{
		this(name, fileSystemObjectType, lastModified, size, crc, null, null, gzip, encrypt);
	}
	
	public FileAttribute(String name, FileSystemObjectType fileSystemObjectType, long lastModified, long size, int crc, IBptree.IKey key, RowId rowId, boolean gzip, boolean encrypt)
	{
		this.name = name;
		this.fileSystemObjectType = fileSystemObjectType;
		this.lastModified = lastModified;
		this.size = size;
		this.crc = crc;
		this.key = key;
		this.rowId = rowId;
		this.gzip = gzip;
		this.encrypt = encrypt;
	}
	
	public FileAttribute(FileAttribute fileAttribute)
	{
		this(fileAttribute.name, fileAttribute);
	}
	
	/**
	 * Copies every field except the name; it takes the key through its copy method and builds a
	 * new RowId from the source's row id instead of reusing the source's references.
	 */
	public FileAttribute(String name, FileAttribute fileAttribute)
	{
		this(name, fileAttribute.fileSystemObjectType, fileAttribute.lastModified, fileAttribute.size, fileAttribute.crc,
			fileAttribute.key == null? null: (IBptree.IKey) fileAttribute.key.copy(),
			new RowId(fileAttribute.rowId), fileAttribute.gzip, fileAttribute.encrypt);
	}
	
    /**
     * Reads a record laid out by write, beginning at piStart, and returns the offset just past it.
     * For example, a record at 100 whose stored name takes 10 bytes has its tail from 110, so the
     * method returns 110 + 26 = 136.
     */
    public int parseBytes( byte[] pcPage, int piStart, int piLength)
            throws RowException
    {
        try
        {
			int liStart  = piStart;
        	StringBuffer buffer = new StringBuffer(128);
        	
			// readString returns the offset after the stored name, and the fixed fields follow
			// from there.
			liStart = StringUtil.readString( pcPage, liStart, true, "UTF8", buffer);
			this.name = buffer.toString();
			
			int index =	ByteOrderUtils.readInt(pcPage, liStart, true); liStart += 4;
			
			// write stores ordinal(), so reordering the constants of FileSystemObjectType changes
			// the numbers that records hold.
			this.fileSystemObjectType = FileSystemObjectType.fromIndex(index);

			this.lastModified =	ByteOrderUtils.readLong(pcPage, liStart, true); liStart += 8;
			this.size = ByteOrderUtils.readLong(pcPage, liStart, true); liStart += 8;
			this.crc = ByteOrderUtils.readInt(pcPage, liStart, true); liStart += 4;
			
			// Each flag takes one byte, which is the last 2 of the 26-byte tail (4 + 8 + 8 + 4 + 1
			// + 1).
			gzip = ByteOrderUtils.readBoolean(pcPage, liStart); liStart += 1;
			encrypt = ByteOrderUtils.readBoolean(pcPage, liStart); liStart += 1;

			return liStart;
        }
        catch( UnsupportedEncodingException e )
        {
			// The encoding name is fixed in the code, so this case is rethrown unchecked rather
			// than declared.
			throw new RuntimeException("[FileAttribute.parseBytes] Unexpected UnsupportedEncodingException" , e );
        }
    }

	/**
	 * Writes the record at start and returns the offset after it, in the same field order that
	 * parseBytes reads; a null fileSystemObjectType throws NullPointerException at ordinal().
	 */
	public int write(byte[] bytes, int start, int length)
    {
        try
        {
			int liStart = start;
	        
			liStart = StringUtil.writeString( name, "UTF8", bytes, liStart, true);

			liStart = ByteOrderUtils.writeInt(fileSystemObjectType.ordinal(), bytes, liStart, true);

			liStart = ByteOrderUtils.writeLong(lastModified, bytes, liStart, true);
			liStart = ByteOrderUtils.writeLong(size, bytes, liStart, true);
			liStart = ByteOrderUtils.writeInt(crc, bytes, liStart, true);

			liStart = ByteOrderUtils.writeBoolean(gzip, bytes, liStart);
			liStart = ByteOrderUtils.writeBoolean(encrypt, bytes, liStart);
			
			
			return liStart;
        }
        catch( UnsupportedEncodingException e )
        {
        	throw new RuntimeException("[FileAttribute.write] Unexpected UnsupportedEncodingException" , e );
        }
    }
    
	/**
	 * Appends what write(byte[], int, int) stores to out; returns out's length.
	 */
	public int write(com.alrero.backupcmd.BytesWriter out)
	{
		// The first pass sizes the array exactly; the second fills it, and its end offset says how
		// many bytes to append.
		byte[] b = new byte[getBytesSize()];
		out.write(b, 0, write(b, 0, b.length));
		return out.getLength();
	}

    public int getBytesSize()
    {
    	// The record length is the end offset that write returns when started at 0; because the
    	// buffer passed is null, the writers it calls must accept null in this mode.
    	return write(null, 0, Integer.MAX_VALUE);
    }

	public RowId getRowID()
	{
		return rowId;
	}
	
	public void setRowID(RowId rowID)
	{
		this.rowId = rowID;
	}
	
	public IBptree.IKey getKey()
	{
		return key;
	}
	
	public void setKey(IBptree.IKey key)
	{
		this.key = key;
	}
	
	/**
	 * Depends only on the row id, so every attribute without one hashes to -1, and changing the
	 * row id changes the hash; do not change it while the attribute sits in a hash-based
	 * collection.
	 */
	public int hashCode()
	{
		if (rowId == null)
			return -1;
		return rowId.hashCode();
	}
	
	/**
	 * Returns a new attribute built by the copy constructor, with its own RowId object.
	 */
	public Object copy()
	{
		return new FileAttribute(this);
	}
	
	public String toString()
	{
		// Uses Object's identity hash, not the row-id hash above; a directory named docs prints
		// its name in quotes as "docs/", and a file prints it without the slash.
		if (fileSystemObjectType == FileSystemObjectType.DIRECTORY)
		{
			return this.getClass().getName() + "@" + Integer.toHexString(super.hashCode()) + " \"" + getName() + "/\"";
		}
		else
		{
			return this.getClass().getName() + "@" + Integer.toHexString(super.hashCode()) + " \"" + getName() + "\"";
		}
	}
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public int getCRC()
	{
		return crc;
	}

	public void setCRC(int crc)
	{
		this.crc = crc;
	}

	public boolean isGzip()
	{
		return gzip;
	}
	
	public void setGzip(boolean gzip)
	{
		this.gzip = gzip;
	}
	
	public boolean isEncrypt()
	{
		return encrypt;
	}
	
	public void setEncrypt(boolean encrypt)
	{
		this.encrypt = encrypt;
	}
	
	public FileSystemObjectType getFileSystemObjectType()
	{
		return fileSystemObjectType;
	}
	
	public void setFileSystemObjectType(FileSystemObjectType fileSystemObjectType)
	{
		this.fileSystemObjectType = fileSystemObjectType;
	}

	/**
	 * Check if the given object is the same file
	 * @param object - the object to compare with
	 * @param ignoreFileSize - true to skip comparing the file size
	 * @return true if file name, modify time, file system object type, CRC value (when known on both sides) and,
	 *         unless ignored, size matched; FTP attributes allow a modify time difference of up to one second
	 */
	public boolean isSameFile(Object object, boolean ignoreFileSize)
	{
		// Anything that is not a FileAttribute, null included, never matches.
		if (!(object instanceof FileAttribute))
		{
			return false;
		}
		
		FileAttribute anotherFile = (FileAttribute)object;
		// If either side is FTP (second-precision times), modify times may differ by up to 1000 ms.
		// For example, 12000 and 12900 match, but 12000 and 13001 do not.
		if (this.hasCoarseModifiedTime() || anotherFile.hasCoarseModifiedTime())
		{
			if ((ignoreFileSize || this.size == anotherFile.size)
					&& this.fileSystemObjectType == anotherFile.fileSystemObjectType
					&& ((this.crc == -1 || anotherFile.crc == -1) || this.crc == anotherFile.crc)
					&& this.name.equals(anotherFile.name)
					&& Math.abs((this.getLastModified() - anotherFile.getLastModified())) <= 1000)
			{
				return true;
			}
		}
		else
		{
			// Here neither side has coarse times, so modified times must be equal to the
			// millisecond: 12000 and 12001 do not match.
			if ((ignoreFileSize || this.size == anotherFile.size)
					&& this.fileSystemObjectType == anotherFile.fileSystemObjectType
					&& ((this.crc == -1 || anotherFile.crc == -1) || this.crc == anotherFile.crc)
					&& this.name.equals(anotherFile.name)
					&& this.getLastModified() == anotherFile.getLastModified())
			{
				return true;
			}
		}
			
		return false;
	}

	/**
	 * True for attributes whose modified time is only known to the second (FTP listings);
	 * FtpFileAttribute says so.
	 */
	protected boolean hasCoarseModifiedTime()
	{
		// The base class keeps millisecond times; a subclass overrides this to widen the time
		// match in isSameFile.
		return false;
	}
}
