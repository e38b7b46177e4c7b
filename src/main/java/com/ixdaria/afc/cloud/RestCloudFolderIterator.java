/*
 * Lists the entries under a bucket path on a REST object store, one page of at most 1000 keys at a
 * time, and returns them as file attributes. The path is split into bucket and prefix at
 * construction; setCloudManager must then supply the storage service and cache, or hasNext reports
 * no entries. When the current page is used up, hasNext requests the next one from the previous
 * page's marker and turns keys and common prefixes into attributes named relative to the prefix;
 * next hands them out and records each in the cache. In non-recursive mode a set of seen directory
 * names keeps each subdirectory to one entry across pages.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.AttributeCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;

import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.impl.rest.httpclient.RestStorageService;
import org.jets3t.service.model.StorageObject;

public final class RestCloudFolderIterator
  extends FolderIterator
  implements CloudConstants
{
  /**
   * Read once at class load; debug output needs both this property, which defaults to true, and
   * RestCloudManager.debugEnabled.
   */
  private static final String debugSetting2 = System.getProperty("com.ixdaria.afc.cloud.ctyun.RestCloudFolderIterator.debug", "true");
  private static final boolean debugEnabled2;
  /**
   * Read, together with service, by RestCloudFileAttribute to fetch object details.
   */
  String bucket;
  /**
   * Key prefix inside the bucket, with no trailing slash; empty means the whole bucket.
   */
  private String prefix;
  /**
   * The page being handed out; attributeIndex is the position next() returns from.
   */
  private FileAttribute[] attributes;
  private int attributeIndex;
  private boolean listingComplete;
  private boolean recursive;
  private RestCloudManager cloudManager;
  /**
   * Null until setCloudManager is given a RestCloudManager; hasNext returns false while it is
   * null.
   */
  RestStorageService service;
  private StorageObjectsChunk lastChunk;
  /**
   * Directory names already returned in non-recursive mode, kept across pages so a name seen
   * earlier is skipped later.
   */
  private HashSet<String> seenDirectories;
  /**
   * Stays null unless the manager supplies a cache; next records each returned attribute in it.
   */
  private AttributeCache fileCache;
  private boolean gzip;
  private boolean encrypt;
  
  protected RestCloudFolderIterator()
  {
    // The only place seenDirectories is created; the path constructor chains here.
    seenDirectories = new HashSet();
  }
  
  /**
   * Splits at the first slash: "bkt/a/b/" gives bucket "bkt" and prefix "a/b", "bkt" and "bkt/"
   * give prefix "". Only one trailing slash is removed, and fullPath must not be null.
   */
  private RestCloudFolderIterator(String fullPath, boolean recursiveListing, boolean gzipped, boolean encrypted)
  {
    this();
    int i;
    if ((i = fullPath.indexOf("/")) < 0)
    {
      bucket = fullPath;
      prefix = "";
    }
    else
    {
      bucket = fullPath.substring(0, i);
      prefix = fullPath.substring(i + 1, fullPath.length());
      if ((prefix.length() > 0) && (fullPath.endsWith("/"))) {
        prefix = prefix.substring(0, prefix.length() - 1);
      }
    }
    cloudManager = null;
    service = null;
    attributes = null;
    attributeIndex = 0;
    listingComplete = false;
    recursive = recursiveListing;
    gzip = gzipped;
    encrypt = encrypted;
    fileCache = null;
  }
  
  /**
   * Ignores its second argument; the iterator still needs setCloudManager before use.
   */
  public static RestCloudFolderIterator create(String fullPath, boolean unused, boolean recursiveListing, boolean gzipped, boolean encrypted)
  {
    return new RestCloudFolderIterator(fullPath, recursiveListing, gzipped, encrypted);
  }
  
  protected final String getLogName()
  {
    return getClass().getSimpleName();
  }
  
  /**
   * Only a RestCloudManager is accepted; any other, null included, raises CloudException, which
   * sneakyThrow rethrows unchecked, as it does any failure from getService or getCache.
   */
  public final void setCloudManager(CloudManager manager)
  {
    try
    {
      if ((manager instanceof RestCloudManager))
      {
        cloudManager = ((RestCloudManager)manager);
        service = cloudManager.getService();
        fileCache = cloudManager.getCache();
        return;
      }
      throw new CloudException(getClass().getSimpleName() + ".setCloudManager] RestCloudManager is expected!");
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }
  
  @Override
  public final boolean hasNext()
  {
    // Without a service there is nothing to list, so the listing is reported empty.
    if (service == null)
    {
      if (debugEnabled2) {
        cloudManager.logDebug(getClass().getSimpleName() + ".hasNext", "service is null");
      }
      return false;
    }
    // With no page in hand the last chunk is dropped, so the request below starts from the first
    // key.
    if (attributes == null)
    {
      lastChunk = null;
      attributeIndex = -1;
    }
    // Entries remain on the current page.
    if ((attributeIndex >= 0) && (attributeIndex < attributes.length)) {
      return true;
    }
    // Page used up and the store reports no more keys: stop without another request.
    if ((lastChunk != null) && ((listingComplete) || (lastChunk.isListingComplete())))
    {
      if (debugEnabled2) {
        cloudManager.logDebug(getClass().getSimpleName() + ".hasNext", "isListingComplete() of path \"" + prefix + "\" return true");
      }
      listingComplete = true;
      return false;
    }
    try
    {
      int fetched = 0;
      StorageObjectsChunk previousChunk = lastChunk;
      // Both branches below set fetched to 1, so this loop body runs once per hasNext call.
      while (fetched == 0)
      {
        if (debugEnabled2) {
          cloudManager.logDebug(getClass().getSimpleName() + ".hasNext", "call listObjectsChunked() of path \"" + prefix + "\"" + " to get next chunk of " + 1000L + " objects.");
        }
        // A non-empty prefix gets a slash so "a" lists keys under "a/" and not keys starting "ab".
        String listPrefix = (prefix.equals("")) ? prefix : prefix + "/";
        // A null delimiter returns every key below the prefix; "/" groups deeper keys into common
        // prefixes.
        String delimiter = recursive ? null : "/";
        // Resumes after the previous page's prior-last key, or from the start when there is no
        // previous page; 1000 is the page size.
        StorageObjectsChunk chunk = service.listObjectsChunked(bucket, listPrefix, delimiter, 1000L, previousChunk == null ? null : previousChunk.getPriorLastKey());
        lastChunk = chunk;
        StorageObject[] objects = chunk.getObjects();
        StorageObject[] loopObjects;
        int k;
        StorageObject storageObject;
        // Debug only: logs the page's count and each key, then each common prefix.
        if (debugEnabled2)
        {
          cloudManager.logDebug(getClass().getSimpleName() + ".hasNext", objects.length + " # of objects return in this chunk.");
          loopObjects = objects;k = loopObjects.length;
          for (int m = 0; m < k; m++)
          {
            storageObject = loopObjects[m];
            cloudManager.logDebug("RestCloudFolderIterator.hasNext", storageObject.getName());
          }
        }
        String[] commonPrefixes = chunk.getCommonPrefixes();
        String[] loopPrefixes;
        if (debugEnabled2)
        {
          cloudManager.logDebug(getClass().getSimpleName() + ".hasNext", commonPrefixes.length + " # of common prefixes return in this chunk.");
          loopPrefixes = commonPrefixes;int n = loopPrefixes.length;
          for (int prefixIndex = 0; prefixIndex < n; prefixIndex++)
          {
            String commonPrefix = loopPrefixes[prefixIndex];
            cloudManager.logDebug("RestCloudFolderIterator.hasNext", commonPrefix);
          }
        }
        List attributeList = new ArrayList();
        if (objects.length > 0)
        {
          loopObjects = objects;k = loopObjects.length;
          for (int j = 0; j < k; j++)
          {
            String key;
            storageObject = loopObjects[j];
            key = storageObject.getName();
            int directory;
            String name;
            if (!recursive)
            {
              directory = 0;
              name = key;
              // Makes the key relative by dropping the prefix and its slash: prefix "a" and key
              // "a/b/c.txt" give "b/c.txt".
              if ((!prefix.equals("")) && (name.startsWith(prefix))) {
                name = name.subSequence(prefix.length() + 1, name.length()).toString();
              }
              // The key equal to the prefix plus a slash leaves an empty name and is skipped.
              if (!name.equals(""))
              {
                int slashIndex;
                String dirName;
                // A slash after the first character means the key sits in a subfolder: "b/c.txt"
                // yields directory "b" once, and later keys under "b" are dropped.
                if ((slashIndex = name.indexOf("/")) > 0)
                {
                  dirName = name.substring(0, slashIndex);
                  if (!seenDirectories.contains(dirName))
                  {
                    seenDirectories.add(dirName);directory = 1;name = dirName;
                  }
                  else
                  {
                    continue;
                  }
                }
                // Keeps the object's key, date and length, even for a directory entry taken from a
                // deeper key; the CRC is 0.
                attributeList.add(createAttribute(storageObject.getName(), name, directory != 0 ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE, storageObject.getLastModifiedDate().getTime(), storageObject.getContentLength(), 0, gzip, encrypt));
              }
            }
            else
            {
              directory = 0;
              name = key;
              // In recursive mode each key keeps its whole relative path, so "b/c.txt" stays one
              // file entry.
              if (!prefix.equals("")) {
                if (name.startsWith(prefix)) {
                  name = name.subSequence(prefix.length() + 1, name.length()).toString();
                }
              }
              if (!name.equals(""))
              {
                // Only a trailing slash marks a directory, and it is removed: "b/" gives directory
                // "b".
                if (name.endsWith("/"))
                {
                  directory = 1;name = name.substring(0, name.length() - 1);
                }
                attributeList.add(createAttribute(storageObject.getName(), name, directory != 0 ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE, storageObject.getLastModifiedDate().getTime(), storageObject.getContentLength(), 0, gzip, encrypt));
              }
            }
          }
        }
        // The store returns common prefixes only when the delimiter is set, so only non-recursive
        // listings use them.
        if ((!recursive) && (commonPrefixes.length > 0))
        {
          loopPrefixes = commonPrefixes;k = loopPrefixes.length;
          for (int prefixIndex = 0; prefixIndex < k; prefixIndex++)
          {
            String name;
            String commonPrefix = loopPrefixes[prefixIndex];
            int directory = 0;
            name = commonPrefix;
            if ((!prefix.equals("")) && (name.startsWith(prefix))) {
              name = name.subSequence(prefix.length() + 1, name.length()).toString();
            }
            int slashIndex;
            String dirName;
            // A common prefix ends in a slash, so prefix "a" and "a/b/" give "b/" and then
            // directory "b", deduplicated against names already taken from keys.
            if ((slashIndex = name.indexOf("/")) > 0)
            {
              dirName = name.substring(0, slashIndex);
              if (!seenDirectories.contains(dirName))
              {
                seenDirectories.add(dirName);directory = 1;name = dirName;
              }
              else
              {
                continue;
              }
            }
            // Prefix entries carry the full common prefix as key, with zero date and size.
            attributeList.add(createAttribute(commonPrefix, name, directory != 0 ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE, 0L, 0L, 0, gzip, encrypt));
          }
        }
        // A non-empty page is handed out from index 0; an empty page leaves attributes null and
        // the index -1, which makes this call return false.
        if (attributeList.size() > 0)
        {
          fetched = 1;
          attributes = ((FileAttribute[])attributeList.toArray(new FileAttribute[attributeList.size()]));
          attributeIndex = 0;
        }
        else
        {
          fetched = 1;
          attributes = null;
          attributeIndex = -1;
        }
      }
      if (attributeIndex >= 0)
      {
        return true;
      }
      listingComplete = true;
      return false;
    }
    catch (ServiceException e)
    {
      if (debugEnabled2)
      {
        cloudManager.logServiceError(getClass().getSimpleName() + ".hasNext", "listObjectsChunked", e);
        e.printStackTrace();
      }
      // Failures are rethrown unchecked with their original type after optional debug logging.
      throw sneakyThrow(e);
    }
    catch (Exception e)
    {
      if (debugEnabled2)
      {
        cloudManager.logDebug(getClass().getSimpleName() + ".hasNext", "Exception occur: " + e.getMessage());
        e.printStackTrace();
      }
      throw sneakyThrow(e);
    }
  }
  
  /**
   * For gzip files the attribute comes from parseZipName, whose name, time, size, CRC and flags
   * replace the listing's values and seed the cached time. If parsing fails an error event is
   * fired, and the file, like any other entry, is built from the listing values with CRC 0.
   */
  private RestCloudFolderIterator$RestCloudFileAttribute createAttribute(String objectKey, String name, FileSystemObjectType type, long lastModified, long size, int crc, boolean gzipped, boolean encrypted)
  {
    RestCloudFolderIterator$RestCloudFileAttribute attribute = null;
    try
    {
      if ((gzipped) && (type.isFile()))
      {
        FileAttribute parsed = RestCloudManager.parseZipName(name);
        attribute = new RestCloudFolderIterator$RestCloudFileAttribute(this, objectKey, parsed);
      }
    }
    catch (CloudException e)
    {
      String message = "[RestCloudFolderIterator.hasNext] Failed to parseZipName, " + name + ", in " + prefix + ". Treating it file as not gzipped ...";
      cloudManager.getSettings().fireErrorEvent(message);
    }
    if (attribute == null) {
      attribute = new RestCloudFolderIterator$RestCloudFileAttribute(this, objectKey, name, type, lastModified, size, 0, gzipped, encrypted);
    }
    return attribute;
  }
  
  /**
   * Throws NoSuchElementException when no page is loaded or the page is used up; next does not
   * fetch, so hasNext must be called first.
   */
  @Override
  public final Object next()
  {
    if ((attributes == null) || (attributeIndex == attributes.length)) {
      throw new NoSuchElementException("[" + getClass().getSimpleName() + ".next] no more elements");
    }
    FileAttribute attribute = attributes[(attributeIndex++)];
    // Gzip files are cached under their object key; every other entry under prefix, "/" and name,
    // so prefix "a" and name "b" give "a/b", and an empty prefix gives "/b".
    if (fileCache != null) {
      if ((gzip) && (attribute.getFileSystemObjectType() == FileSystemObjectType.FILE) && ((attribute instanceof RestCloudFolderIterator$RestCloudFileAttribute)))
      {
        RestCloudFolderIterator$RestCloudFileAttribute restAttribute = (RestCloudFolderIterator$RestCloudFileAttribute)attribute;
        fileCache.put(restAttribute.objectKey, restAttribute);
      }
      else
      {
        String cacheKey = prefix.endsWith("/") ? prefix + attribute.getName() : new StringBuilder().append(prefix).append("/").append(attribute.getName()).toString();
        fileCache.put(cacheKey, attribute);
      }
    }
    return attribute;
  }
  
  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)
    throws T
  {
    // The cast to T is unchecked, so a checked exception passes without a throws clause; the
    // return type only lets callers write throw.
    throw (T)t;
  }
  
  /**
   * Runs after debugSetting2 is set, since static initializers run in textual order.
   */
  static
  {
    debugEnabled2 = ("true".equalsIgnoreCase(debugSetting2)) && (RestCloudManager.debugEnabled);
  }
}
