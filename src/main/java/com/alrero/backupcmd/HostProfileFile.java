/*
 * Treats a host profile as a backup file whose content is the exported profile text of a
 * HostProfileNode. The constructor escapes the node's file name to use it as the alias.
 * isCreatable writes the exported text to localPath when no file exists there yet. buildBytes
 * returns the same text as the payload and clears the initialized flag when the text is empty.
 * create returns null when context, node, directory or fileName is null.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.StringSplitter;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Base Object for a VM HostProfile
 */
public final class HostProfileFile extends BackupFile2
{
	//constants
	private static final ObjectType OBJECT_TYPE = ObjectType.FileHostProfile;

	private HostProfileNode node;

	//Constructor
	private HostProfileFile(ConnectionContext context, HostProfileNode node, ListingContext syncState, String directory, String fileName, InventoryNode parent)
	{
		super(context, (short) 0 , 0, 0, "<INIT>", EMPTY_BYTES);
		this.node = node;
		fileType = VmFileType.HostProfile;

		name = this.node.getFileName();
		// An empty or missing file name becomes null, and setAlias then receives null.
		if(name == null || name.length() == 0)
		{
			name = null;
		}
		else
		{
			//escape '%' first to avoid double encoding
			name = StringSplitter.replace(name, "%", "%25");
			// For example, "prod/web%1" becomes "prod/web%251" and then "prod%2fweb%251".
			name = StringSplitter.replace(name, "/", "%2f");
			name = StringSplitter.replace(name, "\\", "%5c");	
		}
		relativePath = "";
		this.directory = directory;
		this.fileName = fileName;
		this.parent = parent;
		
		setAlias(name);
		// A new ListingContext is named with the unescaped file name, not the escaped alias.
		if(syncState == null)
		{
			syncState = ListingContext.create();
			syncState.setName(this.node.getFileName());
		}
		init(syncState);
	}
	
	//Constructor called during de-serialization
	private HostProfileFile(ConnectionContext context, short cVersion, int iOffset, int iLength, String identifier, byte[] oBytes)
	{
		super(context, (short) 0, 0, 0, identifier, oBytes);
	}
	
	public static HostProfileFile create(ConnectionContext context, HostProfileNode node, ListingContext syncState, String directory, String fileName, InventoryNode parent)
	{
		if(context != null && node != null && directory != null && fileName != null)
		{
			return new HostProfileFile(context, node, null, directory, fileName, parent);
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
		String profileString = node.getExportedProfile();
		if(profileString == null)
		{
			profileString = "";
		}
		if("".equals(profileString))
		{
			// Marks the object as not initialized when there is no profile text to store.
			initialized = false;
		}
		return profileString;
	}
		
	@SneakyThrows
	public final boolean isCreatable()
	{
		File file = new File(localPath);
		if(file.exists())
		{
			setSize(0);
			return true;
		}
		else
		{
			File path = new File(NameDecoder.getParentPath(localPath));
			if(!path.exists())
			{
				path.mkdirs();
			}
			//Do not create empty file if host profile is empty
			if(node.getEntity() == null)
			{
				return false;
			}
			else
			{
				String profileString = node.getExportedProfile();
				if(profileString == null || profileString.length() == 0)
				{
					return false;
				}
				else
				{
					PrintWriter out = new PrintWriter(new FileWriter(localPath));
					out.print(profileString);
					out.close();
					setSize(0);
					return true;
				}
			}
		}
	}
}
