package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FolderEntry;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.util.Iterator;
import java.util.List;

/**
 * Walks one folder of the container lazily, a page of at most 500 entries at a time, as
 * FileAttribute items.
 */
public final class OpenStackFolderIterator extends FolderIterator implements FolderEntry
{
	private OpenStackStorageService storage;
	String folderPath;
	boolean gzipped;
	OpenStackManager cloudManager;
	FileListListener listener;
	private boolean finished = false;

	/** Stores FileEntry List items */
	private Iterator pageIterator = null;
	/** Stores the object which contains the Next Marker */
	private ResultPage currentPage = null;
	/** Containers which retreive objects */
	private String containerName = null;

	protected OpenStackFolderIterator()
	{
		super();
	}

	private OpenStackFolderIterator( String si, boolean isgz, boolean b )
	{
		this();
		folderPath = si;
		gzipped = isgz;
	}

	public static OpenStackFolderIterator create( String si, boolean isgz, boolean b )
	{
		return ( new OpenStackFolderIterator( si, isgz, b ) );
	}

	/**
	 * Must be called before iterating. Any manager other than OpenStackManager is rejected.
	 */
	public final void setCloudManager( CloudManager manager ) throws CloudException
	{
		if( ( manager instanceof OpenStackManager ) )
		{
			cloudManager = ( OpenStackManager )manager;
			storage = cloudManager.getStorageService();
			listener = cloudManager.getFileListener();
			containerName = cloudManager.getContainerName();
		}
		else
			throw new CloudException( "[OpenStackFolderIterator.setCloudManager] OpenStackManager is expected!" );
	}

	@Override
	public final boolean hasNext()
	{
		try
		{
			// consider the iterator is finished if there is no more page or page iterator does have next
			if( finished )
			{
				return ( false );
			}

			// This exception is caught below, so an uninitialized iterator just reports no items.
			if( ( cloudManager == null ) || ( storage == null )	|| ( containerName == null ) )
				throw new CloudException( "[OpenStackFolderIterator.hasNext] Object is not initialized." );

			if( ( pageIterator == null ) || ( ( !pageIterator.hasNext() )  && ( currentPage != null ) && ( currentPage.hasMore() ) ) )
			{
				ResultPage page = null;
				if( pageIterator == null )
				{
					page = storage.listObjectPage( containerName, folderPath, null );
				}
				else
				{
					page = storage.listObjectPage( containerName, folderPath, currentPage.getMarker() );
				}

				// create a new page iterator and store the last entry of this page 
				List fileList = page.getItems();
				pageIterator = new FileAttributeIterator( this, fileList );
				currentPage = page;
			}

			// previous existing pages are exhausted. Check if there are any remaining items in the current newly created page
			if( ( pageIterator == null ) || ( !pageIterator.hasNext() ) )
			{
				// A page with no items ends the iteration.
				finished = true;
				
				// no new available page
				if( pageIterator == null )
				{
					return ( false );
				}
			}
			
			// page iterator has remaining items. Simply return its value.
			return ( pageIterator.hasNext() );
		}
		catch( CloudException c )
		{
			finished = true;
			return ( false );
		}
		catch( RestServiceException r )
		{
			finished = true;
			cloudManager.getLogger().fireErrorEvent( "[OpenStackFolderIterator.hasNext] Failed to list objects in " + folderPath + " of " + containerName + ": " + r.getMessage() );
			return ( false );
		}
	}

	@Override
	public final Object next()
	{
		// should not get here because hasNext() ensures it not null
		if( pageIterator == null )
			return ( null );
		return ( ( FileAttribute )pageIterator.next() );
	}
}
