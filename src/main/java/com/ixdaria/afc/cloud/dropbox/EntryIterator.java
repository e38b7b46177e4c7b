/*
 * Turns each Dropbox listing entry of a DropboxFolderIterator into a DropboxFileAttribute and
 * stores it in that iterator's attribute cache. For gzipped folders, the cloud manager parses each
 * file's stored name, and the full path is rebuilt from the parent folder and the parsed name. If
 * parsing fails, an error event is fired and the unparsed attribute is kept. setCloudManager must
 * be called on the folder iterator before next, which otherwise throws.
 */
package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.util.NameDecoder;
import com.dropbox.core.DbxEntry;

import java.util.Iterator;

final class EntryIterator implements Iterator
{
	EntryIterator(DropboxFolderIterator folderIterator)
	{
		this.folderIterator = folderIterator;
		// The listing iterator is taken once here, so the folder iterator's entries must already
		// be set, as its constructor does before creating this object.
		entries = this.folderIterator.entries.iterator();
	}

	public final boolean hasNext()
	{
		return entries.hasNext();
	}

	private FileAttribute nextFileAttribute()
	{
		if(folderIterator.cloudManager == null)
		{
			throw new NullPointerException("[DropboxFolderIterator.next] CloudManager is null!");
		}

		// Advancing the listing happens only after the manager check, so a failed check consumes
		// no entry.
		DbxEntry entry = (DbxEntry) entries.next();

		if(entry instanceof DbxEntry.File)
		{
			DropboxFileAttribute item = new DropboxFileAttribute((DbxEntry.File) entry, folderIterator.zipped, folderIterator.encrypted);
			try
			{
				if(folderIterator.zipped)
				{
					// The parsed attribute supplies the real name, size and other base fields
					// encoded in the stored file name.
					FileAttribute da = folderIterator.cloudManager.parseFileAttribute(item.getDbxEntry().name);

					String folderName = NameDecoder.getParentPath(entry.path);
					// A null or empty parent is replaced by "/", so resolveFilePath always gets a
					// folder.
					if(folderName == null || folderName.equals(""))
					{
						folderName = "/"; // root level
					}
					String fullName = folderIterator.cloudManager.resolveFilePath(folderName, da.getName());
					// The rebuilt attribute carries no DbxEntry; only the unparsed one created
					// above has it.
					item = new DropboxFileAttribute(fullName, da);
				}
			}
			catch(CloudException e)
			{
				// The error message can still use getDbxEntry here, because item is replaced only
				// after both parsing and path resolution succeed.
				String errorMessage = "[DropboxFolderIterator.hasNext] Failed to parseZipName, " + item.getDbxEntry().path + ", in " + folderIterator.folderPath + ". Treating this file as not gzipped ...";
				CloudSettings eventLogger = folderIterator.cloudManager.getLogger();
				eventLogger.fireErrorEvent(errorMessage);
			}

			// cache the FileAttribute
			folderIterator.attributeCache.put(item.getFullPath(), item);

			return item;
		}
		else if(entry instanceof DbxEntry.Folder)
		{
			DropboxFileAttribute item = new DropboxFileAttribute((DbxEntry.Folder) entry);

			// cache the FileAttribute
			folderIterator.attributeCache.put(entry.path, item);

			return item;
		}
		else
		{
			// Only File and Folder entries are handled, and any other subtype stops the iteration
			// with this exception.
			throw new RuntimeException("[DropboxFolderIterator.next()] Unknown DbxEntry type is found!");
		}
	}

	public final void remove()
	{
		// Removal is passed to the listing iterator.
		entries.remove();
	}

	public final Object next()
	{
		return nextFileAttribute();
	}

	private DropboxFolderIterator folderIterator;
	private Iterator entries;
}
