/*
 * Wraps the base folder iterator so that, in zip mode, each file entry's stored name is decoded
 * through the cloud manager's parseZipName and returned as a new Office365FileAttribute whose path
 * joins the iterator's path and the decoded name. Folders, and every entry outside zip mode, pass
 * through unchanged, and next() goes through the same decoding.
 */
package com.ixdaria.afc.cloud.office365;

import com.ixdaria.afc.cloud.CloudAccessException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.alrero.cbs.CloudFolderIterator;

public class Office365CacheFolderIterator extends CloudFolderIterator
{
	public Office365CacheFolderIterator(CloudManager cm, String path, boolean includeFolder, boolean isRecursive) throws CloudAccessException
	{
		super(cm, path, includeFolder, isRecursive);
	}
	
	@Override
	public FileAttribute nextFileAttribute()
	{
		// The cast requires the superclass to return Office365FileAttribute instances.
		Office365FileAttribute fa = (Office365FileAttribute)super.nextFileAttribute();
		if (isZipMode() && fa.getFileSystemObjectType() == FileSystemObjectType.FILE)
		{
			// Decode the zipped file name
			String encoded = fa.getName();
			
			try
			{
				FileAttribute actual = getCloudManager().parseZipName(encoded);
				String actualPath = joinPath(getPath(), actual.getName());
				return new Office365FileAttribute(actualPath, actual.getName(), actual);
			}
			catch (CloudException e)
			{
				if (DEBUG)
				{
					System.out.println("[Office365CacheFolderIterator.next] fail to run CloudManager.parseZipName() to file name: " + encoded);
					e.printStackTrace();
				}
			}
		}
		
		// A name that parseZipName cannot decode is returned still encoded, so iteration goes on
		// instead of failing.
		return fa;
	}
	@Override
	public Object next()
	{
		return nextFileAttribute();
	}
}
