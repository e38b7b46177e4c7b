/*
 * Google Drive file-attribute record that extends FileAttribute with the item's full path, its
 * Drive id, its parent folder's id and the Drive File it came from. The shorter constructors fill
 * in defaults and chain to the full one. The last constructor instead copies name, type, times,
 * size, CRC and flags from another FileAttribute.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.RowId;
import com.google.api.services.drive.model.File;

public class GDriveFileAttribute extends FileAttribute
{
	private String fullPath;
	private String fileId;
	private String parentFileId;
	private File file;
	
	public GDriveFileAttribute(String aParentId, File aFile, String fullPath, String name, FileSystemObjectType fileSystemObjectType, long lastModified, long size, int crc, IKey cloudKey, RowId rowId, boolean gzip, boolean encrypt)
	{
		super(name, fileSystemObjectType, lastModified, size, crc, cloudKey, rowId, gzip, encrypt);
		
		this.fullPath = fullPath;
		// aFile must be non-null; fileId is read from it once here, and setFile refreshes it when
		// the File is replaced.
		this.fileId = aFile.getId();
		this.parentFileId = aParentId;
		this.file = aFile;
	}
	
	public GDriveFileAttribute(String aParentId, File aFile, String fullPath, String name, int crc, IKey cloudKey, RowId rowId, boolean gzip, boolean encrypt)
	{	
		// Folders are recognised by the Drive folder MIME type and get type DIRECTORY with
		// lastModified and size 0. Any other item is a FILE with its Drive modified time in epoch
		// milliseconds and its byte size.
		this(aParentId, aFile, fullPath, name, 
			(aFile.getMimeType().equals("application/vnd.google-apps.folder") ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE), 	
			(aFile.getMimeType().equals("application/vnd.google-apps.folder") ? 0 : aFile.getModifiedDate().getValue()), 
			(aFile.getMimeType().equals("application/vnd.google-apps.folder") ? 0 : aFile.getFileSize().longValue()),
			crc, cloudKey, rowId, gzip, encrypt);
	}
	
	public GDriveFileAttribute(String aParentId, File aFile, String fullPath, String name, boolean gzip, boolean encrypt)
	{
		// No CRC is known here, so -1 is passed, with a null cloud key and row id.
		this(aParentId, aFile, fullPath, name, -1, null, null, gzip, encrypt);
	}
	
	public GDriveFileAttribute(String aParentId, File aFile, String fullPath, String name)
	{
		this(aParentId, aFile, fullPath, name, false, false);
	}
	
	public GDriveFileAttribute(String aParentId, File aFile, String fullPath, FileAttribute fileAttr)
	{
		// Values come from fileAttr (in the folder iterator, one parsed from a gzip name), not
		// from aFile; only the ids are read from aFile.
		super(fileAttr.getName(), fileAttr.getFileSystemObjectType(), fileAttr.getLastModified(), fileAttr.getSize(), fileAttr.getCRC(), fileAttr.isGzip(), fileAttr.isEncrypt());
		
		this.fullPath = fullPath;
		this.fileId = aFile.getId();
		this.parentFileId = aParentId;
		this.file = aFile;
	}
	
	public String getFullPath() { return fullPath; }
	
	public String getFileId() { return fileId; }
	
	public String getParentFileId() { return parentFileId; }
	
	protected void setParentFileId(String parentFileId) { this.parentFileId = parentFileId; }
	
	public File getFile() { return file; }
	
	protected void setFile(File file) { this.file = file; this.fileId = file.getId(); }
		
}
