/*
 * OneDrive counterpart of the Drive attribute record: it extends FileAttribute with the full path,
 * the OneDrive id, the parent id and the StorageObject it describes. The shorter constructors
 * chain to the full one with defaults, and another constructor copies values from an existing
 * FileAttribute.
 */
package com.ixdaria.afc.cloud.onedrive;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.restclient.StorageObject;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.RowId;

public class OneDriveFileAttribute extends FileAttribute
{
	private String fullPath;
	private String fileId;
	private String parentFileId;
	private StorageObject storageObject;

	public OneDriveFileAttribute(String aParentId, StorageObject obj, String fullPath, String name, FileSystemObjectType fileSystemObjectType, long lastModified, long size, int crc, IKey cloudKey, RowId rowId, boolean gzip, boolean encrypt)
	{	
		super(name, fileSystemObjectType, lastModified, size, crc, cloudKey, rowId, gzip, encrypt);
		
		this.fullPath = fullPath;
		// obj must be non-null; its id is stored once.
		this.fileId = obj.getId();
		this.parentFileId = aParentId;
		this.storageObject = obj;
	}

	public OneDriveFileAttribute(String aParentId, StorageObject obj, String fullPath, String name, int crc, IKey cloudKey, RowId rowId, boolean gzip, boolean encrypt)
	{	
		// Unlike the Drive version, folders also take their modified time (epoch milliseconds from
		// the Date) and their size from the StorageObject. Only the type depends on isFolder.
		this(aParentId, obj, fullPath, name, 
			(obj.isFolder() ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE), 	
			obj.getModifiedDate().getTime(), obj.getSize(), crc, cloudKey, rowId, gzip, encrypt);
	}
	
	public OneDriveFileAttribute(String aParentId, StorageObject obj, String fullPath, String name, boolean gzip, boolean encrypt)
	{	
		// Passes CRC -1 with a null cloud key and row id, as the Drive version does.
		this(aParentId, obj, fullPath, name, -1, null, null, gzip, encrypt);
	}

	public OneDriveFileAttribute(String aParentId, StorageObject obj, String fullPath, String name)
	{	
		this(aParentId, obj, fullPath, name, -1, null, null, false, false);
	}

	public OneDriveFileAttribute(String aParentId, StorageObject obj, String fullPath, FileAttribute fileAttr)
	{	
		// Name, times, size, CRC and flags come from fileAttr rather than obj; the ids come from
		// obj.
		super(fileAttr.getName(), fileAttr.getFileSystemObjectType(), fileAttr.getLastModified(), fileAttr.getSize(), fileAttr.getCRC(), fileAttr.isGzip(), fileAttr.isEncrypt());
		
		this.fullPath = fullPath;
		this.fileId = obj.getId();
		this.parentFileId = aParentId;
		this.storageObject = obj;
	}

	
	public String getFullPath() { return fullPath; }
	
	public String getFileId() { return fileId; }
	
	public String getParentFileId() { return parentFileId; }
	
	protected StorageObject getStorageObject() { return storageObject; }
	
	@Override
	public String toString() 
	{
		// Appends both ids to the base text, for example "... ID: abc, Parent ID: root".
		return super.toString() + " ID: " + fileId + ", Parent ID: " + parentFileId;
	}
}
