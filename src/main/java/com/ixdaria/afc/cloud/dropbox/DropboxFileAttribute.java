/*
 * Extends the generic FileAttribute with a Dropbox full path and, when built from a listing entry,
 * that DbxEntry. File entries take their name, modification time in milliseconds and size from the
 * entry, while folder entries use -1 for time and size. write appends the full path after the base
 * fields, and parseBytes reads it back after them, so the two must keep the same order. Attributes
 * built from another attribute keep its full path but carry no DbxEntry.
 */
package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.db.bdb.RowId;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.util.StringSplitter;
import com.dropbox.core.DbxEntry;

import java.io.UnsupportedEncodingException;

/**
 * Dropbox File Attribute.
 */
public class DropboxFileAttribute extends com.ixdaria.afc.cloud.FileAttribute
{
	/**
	 * Construction of an DropboxFileAttribute just a place holder.
	 */
	public DropboxFileAttribute() { }

	/**
	 * Construction for an DropboxFileAttribute.
	 */
	public DropboxFileAttribute(com.dropbox.core.DbxEntry.File dbxEntry, int sequence, IKey key, RowId dbHandler, boolean isGzipped, boolean isEncrypted)
	{
		// lastModified is a Date, and getTime() turns it into epoch milliseconds for the base
		// class.
		super(dbxEntry.name, com.ixdaria.afc.cloud.FileSystemObjectType.FILE, dbxEntry.lastModified.getTime(), dbxEntry.numBytes, sequence, key, dbHandler, isGzipped, isEncrypted);
		fullPath = dbxEntry.path;
		this.dbxEntry = dbxEntry;
	}

	/**
	 * Construction for an DropboxFileAttribute.
	 */
	@SuppressWarnings("unused")
	public DropboxFileAttribute(com.dropbox.core.DbxEntry.File dbxEntry, boolean isGzipped, boolean isEncrypted)
	{
		// Passes sequence -1 and no key or row handle, keeping the given gzip and encryption
		// flags.
		this(dbxEntry, -1, null, null, isGzipped, isEncrypted);
	}

	public DropboxFileAttribute(com.dropbox.core.DbxEntry.File dbxEntry)
	{
		// Same as above, with both gzip and encryption flags off.
		this(dbxEntry, -1, null, null, false, false);
	}

	public DropboxFileAttribute(String fullname, String filename, FileAttribute fa)
	{
		// dbxEntry is left null here, so getDbxEntry returns null for attributes made this way.
		super(filename, fa);
		fullPath = fullname;
	}

	public DropboxFileAttribute(String fullname, FileAttribute fa)
	{
		this(fullname, fa.getName(), fa);
	}

	public DropboxFileAttribute(DropboxFileAttribute fa)
	{
		this(fa.fullPath, fa);
	}

	/**
	 * Construction for an DirectoryAttribute.
	 */
	public DropboxFileAttribute(com.dropbox.core.DbxEntry.Folder dbxEntry, int sequence, IKey key, RowId dbHandler, boolean isGzipped, boolean isEncrypted)
	{
		// A folder has no modification time or size in the listing, so -1 is stored for both.
		super(dbxEntry.name, com.ixdaria.afc.cloud.FileSystemObjectType.DIRECTORY, -1L, -1L, sequence, key, dbHandler, isGzipped, isEncrypted);
		fullPath = dbxEntry.path;
		this.dbxEntry = dbxEntry;
	}

	/**
	 * Construction for an DirectoryAttribute.
	 */
	@SuppressWarnings("unused")
	public DropboxFileAttribute(com.dropbox.core.DbxEntry.Folder dbxEntry)
	{
		this(dbxEntry, -1, null, null, false, false);
	}

	public String getFullPath()
	{
		return fullPath;
	}

	public com.dropbox.core.DbxEntry getDbxEntry()
	{
		return dbxEntry;
	}

	public int parseBytes(byte[] b, int offset, int length) throws com.ixdaria.afc.db.bdb.RowException
	{
		try
		{
			int read = super.parseBytes(b, offset, length);
			StringBuffer sb = new StringBuffer(1024);
			// Reads the UTF-8 full path starting where the base fields ended, and the offset it
			// returns becomes this method's result.
			read = StringSplitter.readString(b, read, true, "UTF8", sb);
			fullPath = sb.toString();

			return read;
		}
		catch(UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this only wraps a checked exception that
			// is not expected to occur.
			throw new RuntimeException("[DropboxFileAttribute.parseBytes] Unexpected UnsupportedEncodingException", e);
		}
	}

	public int write(com.alrero.backupcmd.BytesWriter out)
	{
		super.write(out);
		out.writeString(fullPath);
		// The length returned covers the base fields and the full path together.
		return out.getLength();
	}

	public DropboxFileAttribute copy()
	{
		// The copy keeps the full path and base fields but not the DbxEntry.
		return new DropboxFileAttribute(this);
	}

	private String fullPath;
	private DbxEntry dbxEntry;
}
