/*
 * Represents an ordinary virtual machine file (configuration, floppy or disk image) that is either
 * stored at a local path or referenced in place on the remote side. The local flag decides which
 * path getLocalPath returns and whether isCreatable touches the local disk. The deleteOnFinish
 * flag decides whether isCreatable downloads the file or only makes an empty placeholder, and
 * whether updateSize stores sizes. buildBytes hands the wrapped VmFile to serialization.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.NameDecoder;
import lombok.SneakyThrows;

import java.io.File;

/**
 * Base Object for a VM file
 */
public final class VmFile2 extends BackupFile2 
{
	//constants
	private static final ObjectType OBJECT_TYPE = ObjectType.FileVm;

	private VmFile vmFile;
	private boolean local = false;
	private boolean deleteOnFinish = false;

	//Constructor
	private VmFile2(ConnectionContext context, VmFile vmFile, ListingContext syncState, String directory, String fileName, InventoryNode parent, boolean local)
	{
		super(context, (short) 0 , 0, 0, "<INIT>", EMPTY_BYTES);
		this.vmFile = vmFile;

		String fileExt = this.vmFile.getFileName();
		// The type comes from the file name's ending, with case-sensitive matching: "disk1.vmdk"
		// is a hard disk and ".flp" a floppy, while anything else, including "disk1.VMDK", is a
		// config file.
		if(fileExt.endsWith(".flp"))
		{
			fileType = VmFileType.VmFloppyFile;
		}
		else if(fileExt.endsWith(".vmdk"))
		{
			fileType = VmFileType.VmHardDiskFile;
		}
		else
		{
			fileType = VmFileType.VmConfigFile;
		}

		name = this.vmFile.getName();
		String path = this.vmFile.getPath();
		String fileNamePart = NameDecoder.getFileName(path);
		relativePath = NameDecoder.getParentPath(path);
		if(!relativePath.endsWith(fileNamePart))
		{
			relativePath += fileNamePart;
		}
		this.directory = directory;
		this.fileName = fileName;
		this.parent = parent;
		
		this.local = local;
		
		setAlias(this.vmFile.getFileName());
		init(syncState);
	}
	
	//Constructor called during de-serialization
	private VmFile2(ConnectionContext context, short cVersion, int iOffset, int iLength, String identifier, byte[] oBytes)
	{
		super(context, (short) 0, 0, 0, identifier, oBytes);
	}
	
	/**
	 * Unlike the other file types here, create passes syncState to the constructor as given,
	 * possibly null.
	 */
	public static VmFile2 create(ConnectionContext context, VmFile vmFile, ListingContext syncState, String directory, String fileName, InventoryNode parent, boolean local)
	{
		if(context != null && vmFile != null && directory != null && fileName != null)
		{
			return new VmFile2(context, vmFile, syncState, directory, fileName, parent, local);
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
	
	public final Object buildBytes()
	{
		return vmFile;
	}
		
    public final String getLocalPath()
    {
    	if(local)
    	{
    		return super.getLocalPath();
    	}
    	else
    	{
    		return vmFile.getRemotePath();
    	}
    }
    
	public final boolean isLocal()
	{
		return local;
	}
	
    /**
     * Sizes are stored only for placeholder files, that is when deleteOnFinish is set; otherwise
     * the value recorded by isCreatable stays.
     */
    public final void updateSize(long newSize)
	{
    	if(deleteOnFinish)
    	{
        	setSize(newSize);
    	}
	}
    
	@SneakyThrows
	public final boolean isCreatable()
	{
		if(!local)
		{
			return true;
		}
		
		VMHostVCenter vmConnection = getContext().getConnection();
		File file = new File(localPath);
		if(file.exists())
		{
			setSize(vmConnection.getLastModified(vmFile.getRemotePath()));
			return true;
		}
		else
		{
			File path = new File(NameDecoder.getParentPath(localPath));
			if(!path.exists())
			{
				path.mkdirs();
			}
			//create a zero size file if we need to only check if it's modified
			//so we don't download anymore, else, we download it
			if(deleteOnFinish)
			{
				file.createNewFile();
			}
			else
			{
				vmConnection.download(vmFile.getRemotePath(), localPath);
			}
			setSize(vmConnection.getLastModified(vmFile.getRemotePath()));
			return true;
		}
	}
	
	/**
	 * Must be set before isCreatable runs, since it decides between a placeholder and a full
	 * download.
	 */
	public final void setDeleteOnFinish(boolean flag)
	{
		this.deleteOnFinish = flag;
	}
}
