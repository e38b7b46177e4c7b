/*
 * Lists one Google Drive folder page by page and turns each listed item into a
 * GDriveFileAttribute. setCloudManager must run first, because hasNext sends the stored list
 * request through the manager and next uses it to join paths. setCloudManager also takes the
 * manager's attribute cache, which receives each built attribute. hasNext fetches pages as needed
 * and keeps the next-page token in the request. next must follow a true hasNext, since it reads
 * the current page without fetching.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.AttributeCache;
import com.google.api.services.drive.Drive.Files;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class GDriveFolderIterator extends FolderIterator implements CloudConstants
{
	private String folderPath;
	private String parentFileId;
	private GoogleDriveManager manager;
	private AttributeCache listener;
	private boolean gzip;
	private boolean encrypt;

	private boolean finished;
	
	private Iterator<File> iterator;
	private Files.List request;
	
	protected GDriveFolderIterator()
	{
	}
	
	private GDriveFolderIterator(String folderId, String folderPath, boolean gzip)
	{
		this(folderId, folderPath, gzip, null);
	}
	
	private GDriveFolderIterator(String parentId, String folderPath, boolean gzip, Files.List request)
	{
		this(parentId, folderPath, gzip, false, request);
	}
		
	/**
	 * The iterator starts unfetched and unfinished. With a null request, hasNext ends at once,
	 * which is the case for instances made by create.
	 */
	protected GDriveFolderIterator(String folderId, String folderPath, boolean gzip, boolean encrypt, Files.List request)
	{
		this();
		
		this.parentFileId = folderId;
		this.folderPath = folderPath;
		this.gzip = gzip;
		this.encrypt = encrypt;
		this.request = request;
		this.iterator = null;
		this.finished = false;
		this.listener = null;
	}
	
	/**
	 * Create an instance of GDriveFolderIterator to iterator over items in a folder
	 * @param folderPath the full path of the folder, e.g. /folder1/folder2
	 * @return an instance of GDriveFolderIterator to iterator over items in a folder
	 */
	public static GDriveFolderIterator create(String folderId, String folderPath)
	{
		return new GDriveFolderIterator(folderId, folderPath, false);
	}

	public final void setCloudManager(CloudManager manager) throws CloudException
	{
		if (manager instanceof GoogleDriveManager)
		{
			this.manager = (GoogleDriveManager)manager;
			this.listener = this.manager.getCache();
		}
		else
			throw new CloudException("[GDriveFolderIterator.setCloudManager] GDriveManager is expected!");
	}

	@Override
	public final boolean hasNext()
	{
		// already finished, return
		if (finished)
		{
			return false;
		}
				
		// no list request, nothing to list
		if (request == null)
		{
			finished = true;
			iterator = null;
			return false;
		}
				
		// always create a iterator for a list request returned from cloud
		if (iterator == null)
		{
			try
			{
				FileList l;
				l = manager.executeRequest(request);
				// Storing the token in the request makes the next execute of the same request
				// fetch the following page.
				request.setPageToken(l.getNextPageToken());
				List<File> lst = new ArrayList<File>();
				lst.addAll(l.getItems());
				iterator = lst.iterator();
			}
			catch (IOException e)
			{
				// An IOException ends the listing and reaches the caller, so a partial listing is
				// not taken for the whole folder.
				iterator = new ArrayList<File>().iterator();
				finished = true;
				// finished is set before throwing, so a caller that catches the exception then
				// sees hasNext return false.
				throw new RuntimeException("[GDriveFolderIterator.hasNext] Failed to list \"" + folderPath + "\"", e);
			}
		}
		else if (!iterator.hasNext())
		{
			// A non-empty token means more pages remain; a null or empty one ends the listing.
			if ((request.getPageToken() != null) && (request.getPageToken().length() > 0))
			{
				try
				{
					FileList l;
					l = manager.executeRequest(request);
					request.setPageToken(l.getNextPageToken());
					List<File> lst = new ArrayList<File>();
					lst.addAll(l.getItems());
					iterator = lst.iterator();
				}
				catch (IOException e)
				{
					iterator = new ArrayList<File>().iterator();
					finished = true;
					throw new RuntimeException("[GDriveFolderIterator.hasNext] Failed to list \"" + folderPath + "\"", e);
				}
			}
			else
			{
				finished = true;
				return false;
			}
		}
		// If the page just fetched is empty, the recursive call fetches the next page or finishes.
		// For example, an empty first page that carries a token leads straight to a second
		// request.
		return iterator.hasNext() || hasNext();
	}

	private FileAttribute createAttribute()
	{
		// The iterator is null when hasNext has never fetched a page.
		if (iterator == null)
		{
			return null;
		}
		else
		{
			File i = (File)iterator.next();

			// try to parse zip name if gzip is enabled
			FileAttribute attribute = null;
			String fullName = manager.concatPath(folderPath, i.getTitle());
			// Only non-folder items have their gzip name parsed. The attribute's path uses the
			// parsed name, and its values come from the parsed attribute.
			if (gzip && !i.getMimeType().equals("application/vnd.google-apps.folder"))
			{
				try 
				{
					FileAttribute zipNameAttr = null;
					zipNameAttr = GoogleDriveManager.parseZipName(i.getTitle());
					attribute = new GDriveFileAttribute(this.parentFileId, i, manager.concatPath(folderPath, zipNameAttr.getName()), zipNameAttr);
				}
				catch (CloudException e)
				{
					e.printStackTrace();
					// A name that cannot be parsed yields null for this item, and nothing is added
					// to the cache.
					return null;
				}
			}
			else
			{
				attribute = new GDriveFileAttribute(this.parentFileId, i, fullName, i.getTitle(), gzip, encrypt);
			}
			
			if (listener != null)
			{	
				// The cache key is the path built from the raw Drive title, even when the
				// attribute's own path uses the parsed name.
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
