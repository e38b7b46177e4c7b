/*
 * Models one file in a backup inventory tree. It holds the file's type, remote directory and name,
 * local path, a completion flag and a recorded size, and it serializes some of these after the
 * base node data. Subclasses fill the protected fields in their constructors and override isLocal,
 * getLocalPath, isCreatable, buildBytes and the remote-size hooks. getSize and getLocalSize choose
 * between local and remote values through isLocal. localPath stays empty until setLocalPath is
 * called, and the unique id is built from the parent chain.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataOutput;
import java.io.File;
import java.util.ArrayList;

/**
 * Base Object for a VM file
 */
public class BackupFile2 extends InventoryNode 
{
	//constants
	private static final ObjectType OBJECT_TYPE = ObjectType.File;
	
	/**
	 * Set by subclasses and returned by getName2; HostProfileFile can leave it null.
	 */
	protected String name = "";
	protected VmFileType fileType;

	protected String directory = "";
	protected String fileName = "";
	protected String relativePath = "";
	
	protected InventoryNode parent;
	protected String localPath = "";
	/**
	 * Copied into deltas by VddkDiskFile.createDelta; when set, accept returns true whatever the
	 * incremental flag is.
	 */
	protected boolean complete = false;
	/**
	 * Value stored by setSize; subclasses put a last-modified time or 0 here, and getSize returns
	 * it while isLocal is true.
	 */
	protected long size2 = 0;
	
	//Constructor called during de-serialization
	BackupFile2(ConnectionContext context, short cVersion, int iOffset, int iLength, String identifier, byte[] oBytes)
	{
		super(context, cVersion, iOffset, iLength, identifier, oBytes);
	}
	
	public ObjectType getType2()
	{
		return OBJECT_TYPE;
	}
	
	public String getTypeName()
	{
		return EntityKind.File.toString();
	}
		
	public final String getDisplayType()
	{
		return "";
	}
	
	public final ManagedEntity getEntity()
	{
		return null;
	}
	
	protected final ArrayList loadChildren(boolean b)
	{
		return null;
	}
	
	public final ExtensibleManagedObject getManagedObject()
	{
		return null;
	}
	
	public final void loadCustomValues()
	{
		super.loadCustomValues();
	}
	
	/**
	 * After the base data the order is type, relativePath, directory, fileName, and a reader must
	 * take them in that order; localPath, complete and size2 are not written.
	 */
	public void writeData(DataOutput oOutput)
	{
		super.writeData(oOutput);
		//write file type
		writeEnum(oOutput, fileType);
		writeString(oOutput, relativePath);
		writeString(oOutput, directory);
		writeString(oOutput, fileName);
	}

    /**
     * Two files are equal when their checksums match, even if they are different subclasses or
     * have different paths.
     */
    public boolean equals(Object oObj)
    {
    	if(oObj == null)
    	{
    		return false;
    	}
    	if(!(oObj instanceof BackupFile2))
    	{
    		return false;
    	}
    	BackupFile2 other = (BackupFile2) oObj;
    	if(getChecksum() != other.getChecksum())
    	{
    		return false;
    	}
    	else
    	{
    		return true;
    	}
    }
    
	public Object buildBytes()
	{
		return null;
	}
	
	public final VmFileType buildIdentifier()
	{
		return fileType;
	}
	
    public final String getName2()
    {
    	return name;
    }
    
    /**
     * Joins directory and fileName with the platform separator, so "vm1" and "disk.vmdk" give
     * "vm1/disk.vmdk" on Unix; an empty fileName gives the directory alone.
     */
    public final String getFullName()
    {
    	String fullName = directory;
    	if(fileName.length() > 0)
    	{
    		fullName += File.separator + fileName;
    	}
    	return fullName;
    }
    
    public String getLocalPath()
    {
    	return localPath;
    }
    
    /**
     * Builds parentDirectory, a separator, then the alias (or getLabel2() when the alias is null
     * or empty), then an optional dot and extension; ("/bk", "", "vmx") with label "web" gives
     * "/bk/web.vmx" on Unix.
     */
    public final void setLocalPath(String parentDirectory, String alias, String extension)
    {
    	localPath = parentDirectory + File.separator;
    	if(alias == null || "".equals(alias))
    	{
    		localPath += getLabel2();
    	}
    	else
    	{
    		localPath += alias;
    	}
    	if(extension != null && !"".equals(extension))
    	{
    		localPath += "." + extension;
    	}
    }
    
    public final void setComplete(boolean complete)
    {
    	this.complete = complete;
    }
    
    public final void setSize(long oldSize)
    {
    	this.size2 = oldSize;
    }
    
    /**
     * Does nothing here; VddkDiskFile and VmFile2 override it to store the size.
     */
    public void updateSize(long newSize)
    {
    	return;
    }
    
    public final long getSize()
    {
    	if(isLocal())
    	{
    		return size2;
    	}
    	else
    	{
    		return getRemoteSize();
    	}
    }
    
    /**
     * For local files it reads the length of the file at getLocalPath(), and File.length() gives 0
     * when that file does not exist.
     */
    public final long getLocalSize()
    {
    	if(isLocal())
    	{
        	File file = new File(getLocalPath());
        	return file.length();
    	}
    	else
    	{
    		return getRemoteLocalSize();
    	}
    }
    
    public long getRemoteSize()
    {
    	return getContext().getConnection().getLastModified(getLocalPath());
    }
    
    public long getRemoteLocalSize()
    {
    	return getContext().getConnection().getSize(getLocalPath());
    }
    
    /**
     * Joins the parent's unique id and this identifier with '/', so ids grow with tree depth; a
     * file with no parent uses its identifier alone.
     */
    protected final String computeUniqueId()
    {
    	if(parent != null)
    	{
        	return parent.getUniqueId() + "/" + getIdentifier();
    	}
    	else
    	{
    		return getIdentifier();
    	}
    }

	public final boolean accept(boolean incremental)
	{
		//if file is complete, then its covered by a vmdk/vmx/vmxf in this backup set, or any previous incremental backup
		//if file is incomplete, we use it if it is a full or updated file
		if(complete || incremental)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public final String getRawPath()
	{
		return getResolvedPath();
	}
	
	public final String getChangedResolvedPath()
	{
		return null;
	}
	
	/**
	 * Defaults to true, so getSize and getLocalSize use local values unless a subclass overrides
	 * this.
	 */
	public boolean isLocal()
	{
		return true;
	}
	
	public boolean isCreatable()
	{
		return true;
	}
}
