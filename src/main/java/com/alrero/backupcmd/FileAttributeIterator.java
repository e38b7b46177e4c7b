/*
 * Turns one page of FileEntry items from an OpenStackFolderIterator into FileAttribute objects as
 * they are read, using the owner's gzipped flag, cloud manager, folder path and listener. For
 * gzipped listings, file names are parsed by the manager, and a parse failure is logged. Each
 * attribute returned is also passed to the owner's listener under its resolved path.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;

import java.util.Iterator;
import java.util.List;

final class FileAttributeIterator implements Iterator
{
	private List entries;
	private Iterator iterator;
	private OpenStackFolderIterator owner;

	FileAttributeIterator( OpenStackFolderIterator iter, List containerItems )
	{
		this.owner = iter;
		this.entries = containerItems;
		this.iterator = this.entries.iterator();
	}

	public final boolean hasNext()
	{
		return ( this.iterator.hasNext() );
	}

	private FileAttribute nextAttribute()
	{
		FileEntry e = ( FileEntry )iterator.next();
		FileAttribute fa = null;
		if( ( owner.gzipped ) && ( !e.isFolder() ) )
		{
			try 
			{ 
				fa = owner.cloudManager.parseFileAttribute( e.getName() ); 
			}
			catch( CloudException ce )
			{
				String msg =
					"[OpenStackFolderIterator$Iterator.next] Failed to parseZipName, " 
						+ e.getName() 
						+ ", in " 
						+ owner.folderPath 
						+ ". Treating it file as not gzipped ...";
				owner.cloudManager.getLogger().fireErrorEvent( msg );
			}
		}
		// Reached for folders, for listings that are not gzipped, and after a failed parse. The
		// attribute is then built from the name, type, modification time and size, and a missing
		// modified date becomes 0.
		if( fa == null )
		{
			fa = new FileAttribute(
				e.getName(),
				( e.isFolder() ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE ),
				( ( e.getModifiedDate() == null ) ? 0 : e.getModifiedDate().getTime() ),
				e.getSize(),
				0
			);
		}

		String fp =
			owner.cloudManager.resolveFilePath( owner.folderPath, e.getName() );
		if( owner.listener != null )
			owner.listener.onFileListed( fp, fa );
		return ( fa );
	}

	public final void remove()
	{
	}

	@Override
	public final Object next()
	{
		return ( nextAttribute() );
	}
}
