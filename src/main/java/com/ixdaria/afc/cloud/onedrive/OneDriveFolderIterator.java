package com.ixdaria.afc.cloud.onedrive;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.restclient.OneDriveStorageService;
import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.cloud.restclient.StorageObject;
import com.ixdaria.afc.cloud.restclient.StorageObjectsChunk;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.AttributeCache;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lists a OneDrive folder chunk by chunk, by offset. Each chunk is fetched inside hasNext.
 */
public final class OneDriveFolderIterator extends FolderIterator implements CloudConstants
{
	private String folderPath;
	private String parentFileId;
	private OneDriveCloudManager manager;
	private OneDriveStorageService restClient;
	private AttributeCache listener;
	private boolean gzip;
	private boolean encrypt;

	private boolean finished;
	
	private Iterator<StorageObject> objectIterator;
	/**
	 * Offset of the next chunk to request. It starts at 0 and is taken from the last chunk.
	 */
	private int nextOffset;
	private StorageObjectsChunk lastChunk;
	
	protected OneDriveFolderIterator()
	{
	}
	
	private OneDriveFolderIterator(String folderId, String folderPath, boolean gzip)
	{
		this(folderId, folderPath, false, false);
	}
		
	protected OneDriveFolderIterator(String folderId, String folderPath, boolean gzip, boolean encrypt)
	{
		this();
		
		this.parentFileId = folderId;
		this.folderPath = folderPath;
		this.gzip = gzip;
		this.encrypt = encrypt;
		this.objectIterator = null;
		this.finished = false;
		this.listener = null;
		this.nextOffset = 0;
		this.lastChunk = null;
	}
	
	/**
	 * Create an instance of OneDriveFolderIterator to iterator over items in a folder
	 * @param folderPath the full path of the folder, e.g. /folder1/folder2
	 * @return an instance of OneDriveFolderIterator to iterator over items in a folder
	 */
	public static OneDriveFolderIterator create(String folderId, String folderPath)
	{
		return new OneDriveFolderIterator(folderId, folderPath, false);
	}

	public final void setCloudManager(CloudManager manager) throws CloudException
	{
		if (manager instanceof OneDriveCloudManager)
		{
			this.manager = (OneDriveCloudManager)manager;
			this.restClient = this.manager.getRestClient();
			this.listener = this.manager.getFileCache();
		}
		else
			throw new CloudException("[OneDriveFolderIterator.setCloudManager] OneDriveManager is expected!");
	}

	@Override
	public final boolean hasNext()
	{
		// already finished or no next offset returned from last request
		if (finished)
		{
			return false;
		}
				
		// always create a iterator for a list request returned from cloud
		if (objectIterator == null)
		{
			try
			{
				// A null parent id lists nothing and ends the iteration.
				if (parentFileId == null)
				{
					objectIterator = new ArrayList<StorageObject>().iterator();
					finished = true;
					return false;
				}
				else
				{
					// First request for objects chunk
					StorageObjectsChunk l = restClient.getObjectsChunk(parentFileId, nextOffset);
					objectIterator = l.getObjects().iterator();
					lastChunk = l;
				}
			}
			catch (CloudException e)
			{
				// A failed first request ends the listing and is reported as an error event. A
				// runtime failure below also ends the listing.
				manager.getEventHandler().fireErrorEvent("[OneDriveFolderIterator.hasNext] Failed to list " + folderPath + ": " + e.getMessage());
				objectIterator = new ArrayList<StorageObject>().iterator();
				lastChunk = null;
				finished = true;
				return false;
			}
			catch (RuntimeException e)
			{
				objectIterator = new ArrayList<StorageObject>().iterator();
				lastChunk = null;
				finished = true;
				return false;
			}
			
		}
		else if (!objectIterator.hasNext())
		{
			// Further chunks are requested only while the last one reports an incomplete listing.
			// Its next offset is used for the request.
			if ((lastChunk != null) && (!lastChunk.isListingComplete()))
			{
				try
				{
					// prepare next offset
					nextOffset = lastChunk.getNextOffset();
					// request for objects chunk
					StorageObjectsChunk l = restClient.getObjectsChunk(parentFileId, nextOffset);
					objectIterator = l.getObjects().iterator();
					lastChunk = l;
					
				}
				catch (CloudException e)
				{
					// A failed later request ends the listing and is reported as an error event.
					// Items already returned stay as they were.
					manager.getEventHandler().fireErrorEvent("[OneDriveFolderIterator.hasNext] Listing of " + folderPath + " is incomplete: " + e.getMessage());
					objectIterator = new ArrayList<StorageObject>().iterator();
					lastChunk = null;
					finished = true;
					return false;
				}
				catch (RuntimeException e)
				{
					objectIterator = new ArrayList<StorageObject>().iterator();
					lastChunk = null;
					finished = true;
					return false;
				}
			}
			else
			{
				finished = true;
				return false;
			}
		}
		return objectIterator.hasNext();
	}

	private FileAttribute createAttribute()
	{
		// Returns null before the first hasNext. Otherwise call it only after hasNext returned
		// true.
		if (objectIterator == null)
		{
			return null;
		}
		else
		{
			StorageObject obj = (StorageObject)objectIterator.next();

			// try to parse zip name if gzip is enabled
			FileAttribute attribute = null;
			String fullName = manager.concatPath(folderPath, obj.getName());
			if (gzip && !obj.isFolder())
			{
				try 
				{
					FileAttribute zipNameAttr = null;
					zipNameAttr = OneDriveCloudManager.parseZipName(obj.getName());
					attribute = new OneDriveFileAttribute(this.parentFileId, obj, manager.concatPath(folderPath, zipNameAttr.getName()), zipNameAttr);
				}
				catch (CloudException e)
				{
					// A name that fails to parse is reported as an error event, and the item falls
					// through to a plain attribute instead of being dropped.
					String msg = "[OneDriveFolderIterator.next] Failed to parseZipName, " + obj.getName() + ", in " + folderPath + ". Treating it file as not gzipped ...";
					manager.getEventHandler().fireErrorEvent(msg);
				}
			}
			
			// Reached with a null attribute when gzip is off, the item is a folder, or parsing
			// failed.
			if (attribute == null)
			{
				attribute = new OneDriveFileAttribute(this.parentFileId, obj, fullName, obj.getName(), gzip, encrypt);
			}
			
			if (listener != null)
			{	
				// Cached under the path of the stored name, not the parsed name.
				listener.put(fullName, attribute);
			}

			return attribute;
		}
	}
	
	@Override
	public final Object next()
	{
		return createAttribute();
	}
}
