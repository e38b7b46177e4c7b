/*
 * Represents a changed-block delta of a virtual disk that is read through a VddkSession and
 * streamed into a local file. It wraps a VddkDiskSpec, which supplies the alias, the disk name,
 * the change id and byte counts. It also carries the disk key, path and uuid that
 * VddkDiskFile.createDelta sets. The object is not local until download begins writing, so before
 * then getSize and getLocalSize use the remote hooks. writeData appends the spec after the base
 * fields.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.vmware.vddk.VddkDeltaFormat;
import com.ixdaria.afc.vmware.vddk.VddkDeltaReader;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkOptions;
import com.ixdaria.afc.vmware.vddk.VddkSession;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Base Object for a VM VDDK file
 */
public final class VddkDeltaFile extends BackupFile2
{
	//constants
	private static final ObjectType OBJECT_TYPE = ObjectType.FileVmVddkDelta;

	private VddkDiskSpec vddkSpec;
	private String diskKey = "";
	private String diskPath = "";
	private String diskUuid = "";
	/**
	 * Set to true just before the output file is opened in download; isLocal reports it.
	 */
	private boolean downloaded = false;
	/**
	 * Returned as the remote local size while downloaded is false; only setDeltaSize changes it.
	 */
	private long deltaSize = 0;
	
	//Constructor
	private VddkDeltaFile(ConnectionContext context, VddkDiskSpec vddkSpec, ListingContext syncState, String directory, String fileName, InventoryNode parent)
	{
		super(context, (short) 0 , 0, 0, "<INIT>", EMPTY_BYTES);
		this.vddkSpec = vddkSpec;
		fileType = VmFileType.VmVddkDeltaFile;

		name = "";
		relativePath = "";
		this.directory = directory;
		this.fileName = fileName;
		this.parent = parent;
		
		setAlias(vddkSpec.getDiskPath());
		if(syncState == null)
		{
			syncState = ListingContext.create();
			syncState.setName(this.vddkSpec.getDiskName());
		}
		init(syncState);
	}
	
	public static VddkDeltaFile create(ConnectionContext context, VddkDiskSpec vddkSpec, ListingContext syncState, String directory, String fileName, InventoryNode parent)
	{
		if(context != null && vddkSpec != null && directory != null && fileName != null)
		{
			return new VddkDeltaFile(context, vddkSpec, null, directory, fileName, parent);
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
		vddkSpec.write(oOutput);
	}

	public final VddkDiskSpec getVddkSpec()
	{
		return vddkSpec;
	}
	
	public final boolean isVddkValid()
	{
		return vddkSpec.isValid();
	}
	
	public final String getVddkName()
	{
		return vddkSpec.getChangeId();
	}
	
	public final int getVddkVersion()
	{
		return vddkSpec.getDiskKey();
	}
	
	public final String getDiskKey()
	{
		return diskKey;
	}
	
	public final void setDiskKey(String diskKey)
	{
		this.diskKey = diskKey;
	}
	
	public final String getDiskPath()
	{
		return diskPath;
	}
	
	public final void setDiskPath(String diskPath)
	{
		this.diskPath = diskPath;
	}
	
	public final String getDiskUuid()
	{
		return diskUuid;
	}
	
	public final void setDiskUuid(String diskUuid)
	{
		this.diskUuid = diskUuid;
	}
	
	public final void setDeltaSize(long deltaSize)
	{
		this.deltaSize = deltaSize;
	}
	
	public final long getRemoteSize()
	{
		return Calendar.getInstance().getTimeInMillis();
	}
	
    public final long getRemoteLocalSize()
    {
    	return deltaSize;
    }

    public final boolean isLocal()
	{
		return downloaded;
	}
	
	/**
	 * Returns false so that no placeholder is made; in this class the local file is written only
	 * by download.
	 */
	public final boolean isCreatable()
	{
		return false;
	}
	
	/**
	 * Streams the delta to getLocalPath() in reads of up to 500 bytes. Before each read it checks
	 * that the connection still allows VDDK access, and throws VddkException if not. An existing
	 * file is taken as already downloaded and left alone. The finally block also runs on that
	 * early return, so the reader is closed and 100 is reported there too.
	 */
	public final boolean download(VddkSession vddkSession, VddkOptions options) throws VddkException, IOException
	{
		// The reader gets this class's format version, this object's bytes (getBytes2() converted
		// by ByteCodec) and the target path.
		VddkDeltaReader vddkReader = new VddkDeltaReader(vddkSession, options, vddkSpec, getVersion(), ByteCodec.convert(getBytes2()).getBytes(), getLocalPath());
		byte[] buffer = new byte[500];

		BufferedOutputStream out = null;
		int percentage = -1;
		int newPercentage = -1;
		try
		{
			File file = new File(getLocalPath());
			if(file.exists())
			{
				return true;
			}
			else
			{
				File path = new File(NameDecoder.getParentPath(file.getAbsolutePath()));
				if(!path.exists())
				{
					path.mkdirs();
				}
				// Set before any bytes are written, so isLocal is true from this point even if the
				// transfer later throws.
				downloaded = true;
				out = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath()));
				int read = 0;
				while(true)
				{
					if(!getContext().getConnection().isVddkAvailable())
					{
						throw new VddkException("Interrupted (VDDK)");
					}
					
					// A negative count marks the end of data; a count of 0 writes nothing but
					// still goes through the progress check.
					if((read = vddkReader.read(buffer)) < 0)
					{
						return true;
					}
					
					if(read > 0)
					{
						out.write(buffer, 0, read);
						out.flush();
					}

					//calculate new percentage and report
					newPercentage = (int) (vddkReader.getBytesRead() * 100 / vddkReader.getTotalBytes());
					if(percentage != newPercentage)
					{
						percentage = newPercentage;
						getContext().getConnection().reportProgress(vddkSpec.getVmId(), percentage);
					}
				}
			}
		}
		finally
		{
			if(out != null)
			{
				out.flush();
				out.close();
			}
			vddkReader.close();
			//always report 100 when finished
			getContext().getConnection().reportProgress(vddkSpec.getVmId(), 100);
		}
	}
		
	public static String getVersion()
	{
		return "1.0";
	}
	
    /**
     * Adds the fixed delta header size, the length of this object's converted bytes and the spec's
     * total length.
     */
    public final long getDownloadSize()
    {
    	long size = VddkDeltaFormat.getHeaderSize();
    	size += ByteCodec.convert(getBytes2()).getBytes().length;
    	size += vddkSpec.getTotalLength();
    	return size;
    }
}
