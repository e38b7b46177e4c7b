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

/**
 * Lists the objects under a bucket and prefix, fetching 1000 keys per service call and turning
 * them into FileAttribute entries. In non-recursive mode, deeper keys are collapsed into one
 * directory entry per first path segment.
 */
public final class RestCloudFolderIterator
  extends FolderIterator
  implements CloudConstants
{
  /**
   * Debug output also needs RestCloudManager.debugEnabled to be on; see the static block.
   */
  private static final String debugSetting2 = System.getProperty("com.ixdaria.afc.cloud.ctyun.RestCloudFolderIterator.debug", "true");
  private static final boolean debugEnabled2;
  String bucket;
  private String prefix;
  private FileAttribute[] attributes;
  private int attributeIndex;
  private boolean listingComplete;
  private boolean recursive;
  private RestCloudManager cloudManager;
  RestStorageService service;
  private StorageObjectsChunk lastChunk;
  /**
   * Directory names already returned. This set spans all chunks, so a directory seen under many
   * keys, or both as a key and as a common prefix, is listed once.
   */
  private HashSet<String> seenDirectories;
  private AttributeCache fileCache;
  private boolean gzip;
  private boolean encrypt;
  
  protected RestCloudFolderIterator()
  {
    seenDirectories = new HashSet();
  }
  
  /**
   * Splits "bucket/a/b/" into bucket "bucket" and prefix "a/b". A path with no slash gives an
   * empty prefix. Only one trailing slash is dropped.
   */
  private RestCloudFolderIterator(String paramString, boolean paramBoolean, boolean paramBoolean2, boolean paramBoolean3)
  {
    this();
    int i;
    if ((i = paramString.indexOf("/")) < 0)
    {
      bucket = paramString;
      prefix = "";
    }
    else
    {
      bucket = paramString.substring(0, i);
      prefix = paramString.substring(i + 1, paramString.length());
      if ((prefix.length() > 0) && (paramString.endsWith("/"))) {
        prefix = prefix.substring(0, prefix.length() - 1);
      }
    }
    cloudManager = null;
    service = null;
    attributes = null;
    attributeIndex = 0;
    listingComplete = false;
    recursive = paramBoolean;
    gzip = paramBoolean2;
    encrypt = paramBoolean3;
    fileCache = null;
  }
  
  /**
   * The first boolean is not used. The rest are, in order: recursive, gzip, encrypt.
   */
  public static RestCloudFolderIterator create(String paramString, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4)
  {
    return new RestCloudFolderIterator(paramString, paramBoolean2, paramBoolean3, paramBoolean4);
  }
  
  protected final String getLogName()
  {
    return getClass().getSimpleName();
  }
  
  /**
   * Only a RestCloudManager is accepted. Any other type raises CloudException, rethrown unchecked.
   */
  public final void setCloudManager(CloudManager paramCloudManager)
  {
    try
    {
      if ((paramCloudManager instanceof RestCloudManager))
      {
        cloudManager = ((RestCloudManager)paramCloudManager);
        service = cloudManager.getService();
        fileCache = cloudManager.getCache();
        return;
      }
      throw new CloudException(getClass().getSimpleName() + ".setCloudManager] RestCloudManager is expected!");
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  @Override
  public final boolean hasNext()
  {
    if (service == null)
    {
      if (debugEnabled2) {
        cloudManager.logDebug(getClass().getSimpleName() + ".hasNext", "service is null");
      }
      return false;
    }
    // With no batch loaded, the listing starts again from the first key.
    if (attributes == null)
    {
      lastChunk = null;
      attributeIndex = -1;
    }
    // Entries remain in the current batch, so nothing is fetched.
    if ((attributeIndex >= 0) && (attributeIndex < attributes.length)) {
      return true;
    }
    // Once the service has marked the last chunk complete, no further call is made.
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
      int i = 0;
      StorageObjectsChunk localStorageObjectsChunk1 = lastChunk;
      // Both branches below set i to 1, so this loop body runs once per hasNext call.
      while (i == 0)
      {
        if (debugEnabled2) {
          cloudManager.logDebug(getClass().getSimpleName() + ".hasNext", "call listObjectsChunked() of path \"" + prefix + "\"" + " to get next chunk of " + 1000L + " objects.");
        }
        // The trailing "/" keeps prefix "a" from matching keys such as "ab/x". In non-recursive
        // mode the "/" delimiter makes the service group deeper keys into common prefixes.
        String str1 = (prefix.equals("")) ? prefix : prefix + "/";
        String str2 = recursive ? null : "/";
        // The prior last key resumes after the previous chunk. A null key starts from the
        // beginning.
        StorageObjectsChunk localStorageObjectsChunk2 = service.listObjectsChunked(bucket, str1, str2, 1000L, localStorageObjectsChunk1 == null ? null : localStorageObjectsChunk1.getPriorLastKey());
        lastChunk = localStorageObjectsChunk2;
        StorageObject[] arrayOfStorageObject = localStorageObjectsChunk2.getObjects();
        StorageObject[] arrayOfStorageObject1;
        int k;
        StorageObject localStorageObject;
        if (debugEnabled2)
        {
          cloudManager.logDebug(getClass().getSimpleName() + ".hasNext", arrayOfStorageObject.length + " # of objects return in this chunk.");
          arrayOfStorageObject1 = arrayOfStorageObject;k = arrayOfStorageObject1.length;
          for (int m = 0; m < k; m++)
          {
            localStorageObject = arrayOfStorageObject1[m];
            cloudManager.logDebug("RestCloudFolderIterator.hasNext", localStorageObject.getName());
          }
        }
        String[] arrayOfString = localStorageObjectsChunk2.getCommonPrefixes();
        String[] arrayOfString1;
        if (debugEnabled2)
        {
          cloudManager.logDebug(getClass().getSimpleName() + ".hasNext", arrayOfString.length + " # of common prefixes return in this chunk.");
          arrayOfString1 = arrayOfString;int n = arrayOfString1.length;
          for (int i2 = 0; i2 < n; i2++)
          {
            String str4 = arrayOfString1[i2];
            cloudManager.logDebug("RestCloudFolderIterator.hasNext", str4);
          }
        }
        List localList = new ArrayList();
        if (arrayOfStorageObject.length > 0)
        {
          arrayOfStorageObject1 = arrayOfStorageObject;k = arrayOfStorageObject1.length;
          for (int j = 0; j < k; j++)
          {
            String str3;
            localStorageObject = arrayOfStorageObject1[j];
            str3 = localStorageObject.getName();
            int i3;
            String str6;
            if (!recursive)
            {
              i3 = 0;
              str6 = str3;
              // Strips the prefix and its separator. For example, prefix "a" and key "a/b/c" give
              // "b/c". The marker key "a/" gives "", which is skipped.
              if ((!prefix.equals("")) && (str6.startsWith(prefix))) {
                str6 = str6.subSequence(prefix.length() + 1, str6.length()).toString();
              }
              if (!str6.equals(""))
              {
                int i1;
                String str5;
                // Index greater than 0: "b/c" yields directory "b". A leading slash (index 0) is
                // left as a file name.
                if ((i1 = str6.indexOf("/")) > 0)
                {
                  str5 = str6.substring(0, i1);
                  if (!seenDirectories.contains(str5))
                  {
                    seenDirectories.add(str5);i3 = 1;str6 = str5;
                  }
                  else
                  {
                    continue;
                  }
                }
                // Even a collapsed directory entry takes its time and size from the object that
                // revealed it.
                localList.add(createAttribute(localStorageObject.getName(), str6, i3 != 0 ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE, localStorageObject.getLastModifiedDate().getTime(), localStorageObject.getContentLength(), 0, gzip, encrypt));
              }
            }
            else
            {
              i3 = 0;
              str6 = str3;
              if (!prefix.equals("")) {
                if (str6.startsWith(prefix)) {
                  str6 = str6.subSequence(prefix.length() + 1, str6.length()).toString();
                }
              }
              if (!str6.equals(""))
              {
                // In recursive mode a key ending in "/" is a directory marker, so "b/" becomes
                // directory "b".
                if (str6.endsWith("/"))
                {
                  i3 = 1;str6 = str6.substring(0, str6.length() - 1);
                }
                localList.add(createAttribute(localStorageObject.getName(), str6, i3 != 0 ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE, localStorageObject.getLastModifiedDate().getTime(), localStorageObject.getContentLength(), 0, gzip, encrypt));
              }
            }
          }
        }
        // Common prefixes exist only with a delimiter. "a/b/" strips to "b/" and becomes directory
        // "b", with time and size set to 0.
        if ((!recursive) && (arrayOfString.length > 0))
        {
          arrayOfString1 = arrayOfString;k = arrayOfString1.length;
          for (int i4 = 0; i4 < k; i4++)
          {
            String str7;
            String str8 = arrayOfString1[i4];
            int i5 = 0;
            str7 = str8;
            if ((!prefix.equals("")) && (str7.startsWith(prefix))) {
              str7 = str7.subSequence(prefix.length() + 1, str7.length()).toString();
            }
            int i6;
            String str9;
            if ((i6 = str7.indexOf("/")) > 0)
            {
              str9 = str7.substring(0, i6);
              if (!seenDirectories.contains(str9))
              {
                seenDirectories.add(str9);i5 = 1;str7 = str9;
              }
              else
              {
                continue;
              }
            }
            localList.add(createAttribute(str8, str7, i5 != 0 ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE, 0L, 0L, 0, gzip, encrypt));
          }
        }
        // An empty batch ends the iteration: hasNext returns false and listingComplete is set.
        if (localList.size() > 0)
        {
          i = 1;
          attributes = ((FileAttribute[])localList.toArray(new FileAttribute[localList.size()]));
          attributeIndex = 0;
        }
        else
        {
          i = 1;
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
    catch (ServiceException localServiceException)
    {
      if (debugEnabled2)
      {
        cloudManager.logServiceError(getClass().getSimpleName() + ".hasNext", "listObjectsChunked", localServiceException);
        localServiceException.printStackTrace();
      }
      throw sneakyThrow(localServiceException);
    }
    catch (Exception localException)
    {
      if (debugEnabled2)
      {
        cloudManager.logDebug(getClass().getSimpleName() + ".hasNext", "Exception occur: " + localException.getMessage());
        localException.printStackTrace();
      }
      throw sneakyThrow(localException);
    }
  }
  
  /**
   * Gzip files take their name, size and time from parseZipName. If that fails, an error event is
   * fired and a plain attribute is built instead. The first argument is always kept as the full
   * object key.
   */
  private RestCloudFolderIterator$RestCloudFileAttribute createAttribute(String paramString1, String paramString2, FileSystemObjectType paramFileSystemObjectType, long paramLong1, long paramLong2, int paramInt, boolean paramBoolean1, boolean paramBoolean2)
  {
    RestCloudFolderIterator$RestCloudFileAttribute localFileAttribute = null;
    try
    {
      if ((paramBoolean1) && (paramFileSystemObjectType.isFile()))
      {
        FileAttribute localFileAttribute1 = RestCloudManager.parseZipName(paramString2);
        localFileAttribute = new RestCloudFolderIterator$RestCloudFileAttribute(this, paramString1, localFileAttribute1);
      }
    }
    catch (CloudException localCloudException)
    {
      String str = "[RestCloudFolderIterator.hasNext] Failed to parseZipName, " + paramString2 + ", in " + prefix + ". Treating it file as not gzipped ...";
      CloudSettings localCloudSettings;
      (localCloudSettings = cloudManager.getSettings()).fireErrorEvent(str);
    }
    if (localFileAttribute == null) {
      localFileAttribute = new RestCloudFolderIterator$RestCloudFileAttribute(this, paramString1, paramString2, paramFileSystemObjectType, paramLong1, paramLong2, 0, paramBoolean1, paramBoolean2);
    }
    return localFileAttribute;
  }
  
  @Override
  public final Object next()
  {
    // Throws once the batch is used up; hasNext must be called to load the next chunk.
    if ((attributes == null) || (attributeIndex == attributes.length)) {
      throw new NoSuchElementException("[" + getClass().getSimpleName() + ".next] no more elements");
    }
    FileAttribute localFileAttribute = attributes[(attributeIndex++)];
    if (fileCache != null) {
      // The cache key for gzip files is the object key. Other entries use prefix + "/" + name,
      // e.g. "a/b". An empty prefix gives "/b".
      if ((gzip) && (localFileAttribute.getFileSystemObjectType() == FileSystemObjectType.FILE) && ((localFileAttribute instanceof RestCloudFolderIterator$RestCloudFileAttribute)))
      {
        RestCloudFolderIterator$RestCloudFileAttribute localRestCloudFileAttribute1 = (RestCloudFolderIterator$RestCloudFileAttribute)localFileAttribute;
        fileCache.put(localRestCloudFileAttribute1.objectKey, localRestCloudFileAttribute1);
      }
      else
      {
        String str = prefix.endsWith("/") ? prefix + localFileAttribute.getName() : new StringBuilder().append(prefix).append("/").append(localFileAttribute.getName()).toString();
        fileCache.put(str, localFileAttribute);
      }
    }
    return localFileAttribute;
  }
  
  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable)
    throws T
  {
    throw (T)paramThrowable;
  }
  
  static
  {
    // Both the system property (default "true") and the manager's flag must be on.
    debugEnabled2 = ("true".equalsIgnoreCase(debugSetting2)) && (RestCloudManager.debugEnabled);
  }
}
