/*
 * Lists one S3 "folder" page by page and yields a FileAttribute for each entry, plus a cache entry
 * for each one in the manager's attribute cache. A factory turns a "bucket/prefix" string into a
 * bucket and a key prefix. setCloudManager must then supply the S3Manager, its service and its
 * cache before hasNext can return anything. hasNext fetches chunks of at most 1024 keys and turns
 * them into an attribute array, and next walks that array. In non-flat mode a directory name seen
 * in any chunk is recorded, so each subfolder is reported only once per iterator. The attributes
 * it returns can fetch a file's modification time on demand and write it into their serialized
 * form.
 */
package com.ixdaria.afc.cloud.s3;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.db.bdb.RowException;
import com.ixdaria.afc.util.ByteOrderUtils;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.AttributeCache;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;

import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.model.StorageObject;

public final class S3FolderIterator extends FolderIterator implements CloudConstants
{
	/**
	 * debug output can be switched off through a system property
	 */
	private static final String debugSetting4 = System.getProperty("com.ixdaria.afc.cloud.s3.S3FolderIterator.debug", "true");
	
	/**
	 * Debug output needs both the system property (default "true") and S3Manager.debugEnabled.
	 */
	private static final boolean debug = "true".equalsIgnoreCase(debugSetting4) && S3Manager.debugEnabled;

	/**
	 * Text of the folder before its first "/". It is package-visible so that S3FileAttribute can
	 * query object details in this bucket.
	 */
	String bucket;
	
	/**
	 * The key prefix inside the bucket, kept without a trailing "/". It is empty at the bucket
	 * root.
	 */
	private String keyPrefix;

	/**
	 * Attributes built from the latest non-empty chunk. index is the next one to return, and -1
	 * means there is none.
	 */
	private FileAttribute[] attributes;
	
	private int index;
	
	/**
	 * Once set, hasNext returns false without contacting the service again.
	 */
	private boolean listingDone;
	
	private boolean flat;
	
	private S3Manager cloudManager;
	
	S3Service service;
	
	/**
	 * The last chunk fetched. Its prior last key continues the listing, and its completion flag
	 * ends it.
	 */
	private StorageObjectsChunk chunk;
	
	/**
	 * The manager's attribute cache. next stores every returned attribute in it.
	 */
	private AttributeCache listener;
	
	/**
	 * Directory names already emitted. The set lives for the whole iterator, so a folder that
	 * spans several chunks is reported once.
	 */
	private HashSet<String> seenDirectories = new HashSet<String>();
	
	private boolean gzip;
	
	private boolean encrypt;
	
	protected S3FolderIterator()
	{
	}

	private S3FolderIterator(String folder, boolean flat, boolean gzip, boolean encrypt)
	{
		this();		
		
		// For example, "mybucket/docs/" gives bucket "mybucket" and keyPrefix "docs", while
		// "mybucket" or "mybucket/" gives an empty keyPrefix.
		int pos = -1;
		if ((pos = folder.indexOf("/")) < 0) 
		{
			bucket = folder;
			keyPrefix = "";
		} 
		else 
		{
			bucket = folder.substring(0, pos);
			keyPrefix = folder.substring(pos + 1, folder.length());
			// remove / at last
			if (keyPrefix.length() > 0) 
			{
				// Only one trailing "/" is removed, so that hasNext can append exactly one when it
				// builds the listing prefix.
				if (folder.endsWith("/")) 
				{
					keyPrefix = keyPrefix.substring(0, keyPrefix.length() - 1);
				}
			}
		}
				
		cloudManager = null;
		service = null;
		attributes = null;
		
		index = 0;
		listingDone = false;
		this.flat = flat;
		this.gzip = gzip;
		this.encrypt = encrypt;
		listener = null;		
	}
	
	public static S3FolderIterator create(String folder, boolean ignored, boolean flat, boolean gzip, boolean encrypt)
	{
		return new S3FolderIterator(folder, flat, gzip, encrypt);
	}
	
	/**
	 * This must run before hasNext: while service is null, hasNext returns false. Any manager that
	 * is not an S3Manager raises an unchecked CloudException.
	 */
	public final void setCloudManager(CloudManager cloudManager)
	{
		try
		{
			if (cloudManager instanceof S3Manager)
			{
				this.cloudManager = (S3Manager)cloudManager;
				this.service = this.cloudManager.getService();
				listener = this.cloudManager.getBuffer();
			}
			else
			{
				throw new CloudException("[S3FolderIterator.setCloudManager] S3Manager is expected!");
			}
		}
		catch (Throwable e)
		{
			throw rethrowUnchecked(e);
		}
	}
	
	/**
	 * Each call past the end of the current array fetches the next chunk, continuing from the
	 * previous chunk's prior last key. A ServiceException is rethrown unchecked. Any other
	 * exception ends the listing and returns false, the same as a normal end.
	 */
	@Override
	public final boolean hasNext()
	{
		if (service == null)
		{
			if (debug) S3Manager.debugLog("S3FolderIterator.hasNext", "service is null");
			return false;
		}
				
		// On the first call and after an empty chunk, state is reset. index -1 keeps the next test
		// from touching the null array.
		if (attributes == null)
		{
			chunk = null;
			index = -1;
		}
		
		if (index >= 0 && index < attributes.length)
		{
			return true;
		}
			
		// The end is only reported once a chunk has been fetched, so the first call always lists
		// at least once.
		if (chunk != null && (listingDone || chunk.isListingComplete()))
		{
			if (debug) S3Manager.debugLog("S3FolderIterator.hasNext", "isListingComplete() of path \"" + keyPrefix + "\" return true");
			listingDone = true;
			return false;
		}
		
		try
		{
			boolean done = false;

		    // Captured before the loop, so the request continues from the last key of the chunk
		    // this call replaces.
		    StorageObjectsChunk previousChunk = chunk;
		    
			// Both outcomes below set done, so each hasNext call issues a single listing request.
			while (!done)
			{				
				if (debug) S3Manager.debugLog("S3FolderIterator.hasNext", "call listObjectsChunked() of path \"" + keyPrefix + "\" to get next chunk of " + "1024" + " objects.");
				
				// A "/" is appended, so prefix "docs" lists "docs/..." and not keys like "docsX".
				// In non-flat mode the "/" delimiter makes deeper keys come back as common
				// prefixes.
				String keyPrefix_modi = ( keyPrefix.equals("") ) ? keyPrefix : keyPrefix + "/";
				chunk = service.listObjectsChunked(bucket, keyPrefix_modi, flat ? null : "/", 1024, (previousChunk == null) ? null : previousChunk.getPriorLastKey());
				
				StorageObject objects[] = chunk.getObjects();
				
				if (debug)
				{
					S3Manager.debugLog("S3FolderIterator.hasNext", objects.length + " # of objects return in this chunk.");
					for (StorageObject obj : objects)
					{
						S3Manager.debugLog("S3FolderIterator.hasNext", obj.getName());
					}
				}

				String commonPrefixes[] = chunk.getCommonPrefixes();
				
				if (debug)
				{
					S3Manager.debugLog("S3FolderIterator.hasNext", commonPrefixes.length + " # of common prefixes return in this chunk.");
					for (String p : commonPrefixes)
					{
						S3Manager.debugLog("S3FolderIterator.hasNext", p);
					}
				}
		    				   		    				
				List<FileAttribute> result = new ArrayList<FileAttribute>();
				
				if (objects.length > 0)
				{
					for (StorageObject object : objects) 
					{
					    String name = object.getName();
					    
					    if (!flat)
					    {
						    String pathName = name;
	
						    if (!keyPrefix.equals("") )
						    {
						    	if (pathName.startsWith(keyPrefix))
						    	{						    		
						    		// The prefix and its following "/" are cut off, so
						    		// "docs/a/b.txt" becomes "a/b.txt".
						    		pathName = pathName.subSequence(keyPrefix.length() + 1, pathName.length()).toString();
						    	}
						    }
	
						    if ( !pathName.equals("") )
						    {
						    	String folder;
						    	boolean isFolder = false;
						    	
								int st = 0;
								// A remaining "/" means the key is inside a subfolder, so only the
								// first segment is kept as a directory: "a/b.txt" yields directory
								// "a".
								if ((st = pathName.indexOf("/")) > 0) 
								{
									folder = pathName.substring(0, st);
									// A directory already emitted, from this chunk or an earlier
									// one, is skipped.
									if (seenDirectories.contains(folder)) continue;
								    seenDirectories.add(folder);
									isFolder = true;
				    			}
								else
								{
							    	folder = pathName;
								}
						    	
								// A directory entry made here carries the date and length of the
								// first object found under it.
								result.add(createAttribute(object.getName(), folder, isFolder ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE, 
			    						   object.getLastModifiedDate().getTime(), object.getContentLength(), 0, gzip, encrypt));
						    }
					    }	
					    else
					    {
						    String folder = name;
						    boolean isFolder = false;
	
						    if (!keyPrefix.equals("") )
						    {
						    	if (folder.startsWith(keyPrefix))
						    	{						    		
						    		folder = folder.subSequence(keyPrefix.length() + 1, folder.length()).toString();
						    	}
						    }
						    
						    // The key that names the folder itself, such as "docs/", reduces to an
						    // empty name and is skipped.
						    if ( folder.equals("") ) continue;
						   
							// Flat listings have no delimiter, so a key ending in "/" is taken as
							// a directory marker. Its name is stored without the slash.
							if (folder.endsWith("/")) 
							{
								isFolder = true;
								folder = folder.substring(0, folder.length() - 1);
			    			}
					    
						    result.add(createAttribute(object.getName(), folder, isFolder ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE, 
				   			   object.getLastModifiedDate().getTime(), object.getContentLength(), 0, gzip, encrypt));
					    }					    
					}
				}
				
				// Common prefixes only arrive with the "/" delimiter. "docs/a/" reduces to "a",
				// which is deduplicated with directories found from object keys.
				if (!flat && commonPrefixes.length > 0)
				{
					for (String prefix : commonPrefixes) 
					{
						String folder = prefix;
						boolean isFolder = false;
						
						if (!keyPrefix.equals("") )
					    {
					    	if (folder.startsWith(keyPrefix))
					    	{
					    		folder = folder.subSequence(keyPrefix.length() + 1, folder.length()).toString();
					    	}
					    }
							    				    
					    int st = 0;
						if ((st = folder.indexOf("/")) > 0) 
						{
							folder = folder.substring(0, st);
							if (seenDirectories.contains(folder)) continue;
						    seenDirectories.add(folder);							
							isFolder = true;
			    		}
					      
						// Prefix entries have no object behind them, so their date and length are
						// 0.
						result.add(createAttribute(prefix, folder, isFolder ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE, 0, 0, 0, gzip, encrypt));
					}
				}

				if (result.size() > 0)
				{
					attributes = result.toArray(new FileAttribute[result.size()]);
					index = 0;
					done = true;
				}
				else
				{
				    // An empty chunk ends the listing at once, even if the service reported more
				    // keys.
				    attributes = null;
				    index = -1;
				    done = true;
				}					
			}
			
			if (index >= 0)
			{
				return true;
			}
			else
			{
				listingDone = true;
				return false;
			}
		}
		catch (ServiceException e)
		{
			if (debug)
			{
				cloudManager.logServiceException("S3FolderIterator.hasNext", "listObjectsChunked", e);
				e.printStackTrace();
			}
			throw rethrowUnchecked(e);
		}
		catch (Exception e)
		{
			if (debug)
			{
				S3Manager.debugLog("S3FolderIterator.hasNext", "Exception occur: " + e.getMessage());
				e.printStackTrace();
			}
			listingDone = true;
			return false;
		}		
	}
	
	/**
	 * For gzip-mode files, parseZipName on the relative name supplies the attribute fields, and
	 * the full key is kept as path. If parsing fails, an error event is fired and the entry falls
	 * back to a plain attribute built from the listing values.
	 */
	private S3FileAttribute createAttribute(String name, String pathName, FileSystemObjectType fsoType, long lastModified, long length, int crc, boolean gzip, boolean encrypt)
	{
		S3FileAttribute attr = null;
		
		try
		{
			if (gzip && fsoType.isFile())
		    {
			    FileAttribute fa = cloudManager.parseZipName(pathName);
			    attr = new S3FileAttribute(name, fa);
		    }
		}
		catch (CloudException e)
		{
			String msg = "[S3FolderIterator.hasNext] Failed to parseZipName, " + pathName + ", in " + keyPrefix + ". Treating it file as not gzipped ...";
			CloudSettings settings = cloudManager.getSettings();
			settings.fireErrorEvent(msg);
		}

	    if (attr == null)
		{		    		    
	    	attr = new S3FileAttribute(name, pathName, fsoType, lastModified, length, 0, gzip, encrypt);
		}
		
		return attr;
	}
	
	@Override
	public final Object next()
	{
		// Past the end of the current array this throws. hasNext must be called first to move on
		// to the next chunk.
		if (attributes == null || index == attributes.length)
		{
			throw new NoSuchElementException("[S3FolderIterator.next] no more elements");
		}
		
		FileAttribute fa = attributes[index++];
		if (listener != null)
		{
			// Gzip-mode files go into the cache under their full object key.
			if (gzip && fa.getFileSystemObjectType() == FileSystemObjectType.FILE && fa instanceof S3FileAttribute)
			{
				S3FileAttribute out = (S3FileAttribute)fa;
				listener.put(out.path, out);
			}
			else
			{
				// Other entries go in under prefix plus name: keyPrefix "docs" and name "a" give
				// "docs/a".
				String path = keyPrefix.endsWith("/") ? keyPrefix + fa.getName() : keyPrefix + "/" + fa.getName();
				listener.put(path, fa);
			}
		}
		
		return fa;
	}
	
	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// The cast is erased, so the exception is thrown unchanged. Callers write "throw" around
		// the call so the compiler treats the path as ending.
		throw (T) thrown;
	}
	
	class S3FileAttribute extends FileAttribute
	{
		protected String path;
		
		/**
		 * -1 means not yet known. For files, getLastModified then asks the service once and keeps
		 * the answer.
		 */
		private long cachedLastModified = -1;

		private S3FileAttribute(String path, String name, FileSystemObjectType fsoType, long lastModified, long length, int crc, boolean gzip, boolean encrypt)
		{
			super(name, fsoType, lastModified, length, crc, gzip, encrypt);
			this.path = path;
		}
		
		private S3FileAttribute(String path, FileAttribute fa)
		{
			this(path, fa.getName(), fa.getFileSystemObjectType(), fa.getLastModified(), fa.getSize(), fa.getCRC(), fa.isGzip(), fa.isEncrypt());
			// lastModified here is the inherited value taken from the parsed name, copied so that
			// getLastModified needs no service call.
			cachedLastModified = lastModified;
		}

		@Override
		public long getLastModified()
		{
			// Directories return the value given at creation and never query the service.
			if (getFileSystemObjectType() == FileSystemObjectType.DIRECTORY)
			{
				return super.getLastModified();
			}
			
			if (cachedLastModified != -1)
			{
				return cachedLastModified;
			}
			else
			{
				if (debugEnabled)
				{
					String s = MessageFormat.format("[S3FolderIterator.S3FileAttribute.getLastModified] sFullPath=''{0}''",
												path);
					System.out.println(s);
				}
								
				try
				{
					// Details are fetched by the full object key. A ServiceException is rethrown
					// as a RuntimeException.
					StorageObject objectDetails = S3FolderIterator.this.service.getObjectDetails(S3FolderIterator.this.bucket, this.path);
					cachedLastModified = MultipartPart.fromObjectDetails(objectDetails).getLastModifiedTime();
				}
				catch (ServiceException e)
				{
					throw new RuntimeException("[S3FolderIterator.S3FileAttribute.getLastModified] Failed to object last modified date", e);
				}
				return cachedLastModified;
			}
		}
		
		@Override
		public int parseBytes(byte abyte0[], int offset, int length)
		throws RowException
		{
		    int length1;
		    // The base parse returns the position after its data. The cached time is read there as
		    // 8 bytes, and the returned position covers them too.
		    length1 = super.parseBytes(abyte0, offset, length);

		    // the cached last modified time follows the base attribute data
		    cachedLastModified = ByteOrderUtils.getLong(abyte0, length1, true);
		    length1 += 8;

		    return length1;
		}

		@Override
		public int write(byte bytes[], int addr, int limit)
		{
		    int ret;
		    ret = super.write(bytes, addr, limit);

		    // The cached time is written after the base data, matching the layout parseBytes
		    // reads. A value of -1 is stored as-is.
		    ret = ByteOrderUtils.putLong(cachedLastModified, bytes, ret, true);

		    return ret;
		}

	}
	
}
