/*
 * Represents a virtual disk whose local copy is only a placeholder. isCreatable makes a
 * zero-length file at localPath and records its last-modified time as the size. createDelta asks
 * the parent drive configuration for a VddkDeltaFile and gives it this file's folder, completion
 * flag and size. The relative path comes from the disk's encoded path. writeData appends the
 * VmDiskInfo after the base fields.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkOptions;
import com.ixdaria.afc.vmware.vddk.VddkSession;
import lombok.SneakyThrows;

import java.io.DataOutput;
import java.io.File;

/**
 * Base Object for a VM VDDK file
 */
public final class VddkDiskFile extends BackupFile2 
{
	//constants
	private static final ObjectType OBJECT_TYPE = ObjectType.FileVmVddkDisk;

	private VmDiskInfo vddkDisk;

	//Constructor
	private VddkDiskFile(ConnectionContext context, VmDiskInfo vddkDisk, ListingContext syncState, String directory, String fileName, InventoryNode parent)
	{
		super(context, (short) 0 , 0, 0, "<INIT>", EMPTY_BYTES);
		this.vddkDisk = vddkDisk;
		fileType = VmFileType.VmVddkDiskFile;

		name = "";
		String path = this.vddkDisk.getEncodedPath();
		String fileNamePart = NameDecoder.getFileName(path);
		relativePath = NameDecoder.getParentPath(path);
		// The file name part is appended only when the parent path does not already end with it,
		// so relativePath always ends with that name.
		if(!relativePath.endsWith(fileNamePart))
		{
			relativePath += fileNamePart;
		}
		this.directory = directory;
		this.fileName = fileName;
		this.parent = parent;
		
		setAlias(this.vddkDisk.getConfigFileName());
		if(syncState == null)
		{
			syncState = ListingContext.create();
			// A new ListingContext is named with the URL-decoded config file name.
			syncState.setName(ConnectionContext.urlDecode(this.vddkDisk.getConfigFileName()));
		}
		init(syncState);
	}
	
	public static VddkDiskFile create(ConnectionContext context, VmDiskInfo vddkDisk, ListingContext syncState, String directory, String fileName, InventoryNode parent)
	{
		if(context != null && vddkDisk != null && directory != null && fileName != null)
		{
			return new VddkDiskFile(context, vddkDisk, null, directory, fileName, parent);
		}
		else
		{
			return null;
		}
	}

	public final ObjectType getType2()
	{
		return OBJECT_TYPE;
	}
	
	public final String getTypeName()
	{
		return EntityKind.VddkFile.toString();
	}
		
	public final void writeData(DataOutput oOutput)
	{
		super.writeData(oOutput);
		vddkDisk.writeData(oOutput);
	}
	
    /**
     * Unlike the base no-op, this stores the new size directly.
     */
    public final void updateSize(long newSize)
	{
    	setSize(newSize);
	}
    
	@SneakyThrows
	public final boolean isCreatable()
	{
		File file = new File(localPath);
		if(file.exists())
		{
			setSize(file.lastModified());
			return true;
		}
		else
		{
			File path = new File(NameDecoder.getParentPath(localPath));
			if(!path.exists())
			{
				path.mkdirs();
			}
			//create a zero size file as a placeholder
			file.createNewFile();
			setSize(file.lastModified());
			return true;
		}
	}
	
    /**
     * Returns null unless the parent is a VmDriveConfig and it builds a delta. The delta's path
     * and resolved path put its label in the same parent folder as this file's paths. Its local
     * path sits beside this file's local path with the given extension.
     */
    public final VddkDeltaFile createDelta(com.ixdaria.afc.vmware.vddk.VddkLibrary vddkSession, com.ixdaria.afc.vmware.vddk.VddkConnection options, String vmId, String changeId, String fileName, String vmName, String fileExt)
    {
    	VddkDeltaFile deltaFile = null;

    	if(parent instanceof VmDriveConfig)
    	{
        	// The key is built from vmId and vmName and goes both to the parent and to the delta.
        	String diskKey = BackupUtil.normalizeType(vmId, vmName);
        	deltaFile = ((VmDriveConfig) parent).createVddkSpec(vddkSession, options, vmId, changeId, diskKey);
        	if(deltaFile != null)
        	{
            	deltaFile.setDiskKey(diskKey);
            	deltaFile.setDiskPath(changeId);
            	deltaFile.setDiskUuid(fileName);
            	String alias = deltaFile.getLabel2();
            	String pathPrefix = "";
            	String resolvedPathPrefix = "";
            	// A null or empty path gives an empty prefix, so the delta's path is then its
            	// label alone.
            	if(path != null && !"".equals(path))
            	{
            		pathPrefix = NameDecoder.getParentPath(path) + "/";
            	}
            	if(resolvedPath != null && !"".equals(resolvedPath))
            	{
            		resolvedPathPrefix = NameDecoder.getParentPath(resolvedPath) + "/";
            	}
            	deltaFile.setPath(pathPrefix + alias);
            	deltaFile.setResolvedPath(resolvedPathPrefix + alias);
            	deltaFile.setLocalPath(NameDecoder.getParentPath(localPath), alias, fileExt);
            	deltaFile.setComplete(complete);
            	deltaFile.setSize(size2);
        	}
    	}

    	return deltaFile;
    }
	
    /**
     * False whenever the parent is not a VmDriveConfig; otherwise it returns the parent's answer,
     * and any VddkException from the parent propagates.
     */
    public final boolean checkVddkSupport(com.ixdaria.afc.vmware.vddk.VddkLibrary vddkSession, com.ixdaria.afc.vmware.vddk.VddkConnection options) throws VddkException
    {
    	if((parent instanceof VmDriveConfig) && ((VmDriveConfig) parent).checkVddkSupport(vddkSession, options))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
}
