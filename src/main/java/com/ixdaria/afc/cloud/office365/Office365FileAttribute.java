/*
 * Extends FileAttribute with the entry's full path and its item id. It can be built from another
 * attribute, from an upload result, or from explicit values. The CRC is -1 and the compression and
 * encryption flags are false, except when the fields are copied from another attribute.
 */
package com.ixdaria.afc.cloud.office365;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.alrero.cbs.UploadResult;

/**
 * OneDrive for Business entry: the plain attribute plus its full "/"-separated path and, when the
 * service reported one, its item id.
 */
public class Office365FileAttribute extends FileAttribute
{
	private String fullPath;
	private String itemId;

	public Office365FileAttribute()
	{
		super();
	}

	public Office365FileAttribute(String fullPath, String name, FileAttribute attr)
	{
		super(name, attr.getFileSystemObjectType(), attr.getLastModified(), attr.getSize(), attr.getCRC(), attr.isGzip(), attr.isEncrypt());
		this.fullPath = fullPath;
		// The item id is carried over only when the source is itself an Office365FileAttribute;
		// otherwise it stays null.
		if (attr instanceof Office365FileAttribute) {
			this.itemId = ((Office365FileAttribute) attr).itemId;
		}
	}

	public Office365FileAttribute(UploadResult result, String fullPath, String name)
	{
		super(name, FileSystemObjectType.FILE, result.getLastModified(), result.getSize(), -1, false, false);
		this.fullPath = fullPath;
		this.itemId = result.getId();
	}

	public Office365FileAttribute(String itemId, String fullPath, String name, FileSystemObjectType type, long lastModified, long size)
	{
		super(name, type, lastModified, size, -1, false, false);
		this.fullPath = fullPath;
		this.itemId = itemId;
	}

	public String getFullPath()
	{
		return fullPath;
	}

	public String getItemId()
	{
		return itemId;
	}

	public Object copy()
	{
		// Uses the copying constructor, so the path, name, plain fields and item id all carry
		// over.
		return new Office365FileAttribute(fullPath, getName(), this);
	}
}
