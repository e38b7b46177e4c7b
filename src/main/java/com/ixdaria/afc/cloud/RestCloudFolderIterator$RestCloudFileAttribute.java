/*
 * A file attribute for entries listed from a REST object store that resolves a file's
 * last-modified time lazily. It keeps the object key and the listing iterator, whose service and
 * bucket it uses to fetch the object's details once; the time is then cached. The cached time is
 * also written after the base fields when the attribute is serialized to bytes, and read back on
 * parsing, so a stored copy needs no new request.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.cloud.s3.MultipartPart;
import com.ixdaria.afc.db.bdb.RowException;
import com.ixdaria.afc.util.ByteOrderUtils;

import java.text.MessageFormat;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageObject;

class RestCloudFolderIterator$RestCloudFileAttribute
  extends FileAttribute
{
  /**
   * -1 means not yet fetched; any other value is returned by getLastModified without a request.
   */
  private long cachedLastModified;
  protected String objectKey;
  private RestCloudFolderIterator iterator;
  
  RestCloudFolderIterator$RestCloudFileAttribute(RestCloudFolderIterator folderIterator, String key, FileAttribute parsed)
  {
    this(folderIterator, key, parsed.getName(), parsed.getFileSystemObjectType(), parsed.getLastModified(), parsed.getSize(), parsed.getCRC(), parsed.isGzip(), parsed.isEncrypt());
    // Seeds the cache with the time taken from the parsed name, so these files need no details
    // request.
    cachedLastModified = lastModified;
  }
  
  RestCloudFolderIterator$RestCloudFileAttribute(RestCloudFolderIterator folderIterator, String key, String name, FileSystemObjectType type, long lastModified, long size, int crc, boolean gzip, boolean encrypt)
  {
    super(name, type, lastModified, size, crc, gzip, encrypt);
    // -1 marks the time as unfetched; for files the listing date passed to super is not what
    // getLastModified returns.
    cachedLastModified = -1L;
    iterator = folderIterator;
    objectKey = key;
  }
  
  @Override
  public long getLastModified()
  {
    // Directories bypass the cache and the request and return the time given at construction.
    if (getFileSystemObjectType() == FileSystemObjectType.DIRECTORY) {
      return super.getLastModified();
    }
    if (cachedLastModified != -1L) {
      return cachedLastModified;
    }
    String logPrefix = "[" + iterator.getLogName() + ".RestCloudFileAttribute.getLastModified] ";
    if (debugEnabled) {
      System.out.println(MessageFormat.format(logPrefix + "sFullPath=''{0}''", new Object[] { objectKey }));
    }
    try
    {
      // One details request per file. The result is cached for every service: the time stored
      // by setLastModified, else the object's last-modified date.
      StorageObject object = iterator.service.getObjectDetails(iterator.bucket, objectKey);
      cachedLastModified = MultipartPart.of(object).getLastModified();
      return cachedLastModified;
    }
    catch (ServiceException e)
    {
      String message = "[" + iterator.getLogName() + ".RestCloudFileAttribute.getLastModified] Failed to object last modified date";
      // A failed request surfaces as a RuntimeException wrapping the ServiceException; the cache
      // stays -1, so a later call tries again.
      throw new RuntimeException(message, e);
    }
  }
  
  @Override
  public int parseBytes(byte[] bytes, int start, int length)
    throws RowException
  {
    int i = super.parseBytes(bytes, start, length);
    // Reads the cached time as an 8-byte long right after the base fields, with the same flag
    // write uses, so the two layouts match.
    cachedLastModified = ByteOrderUtils.readLong(bytes, i, true);
    i += 8;
    return i;
  }
  
  @Override
  public int write(byte[] bytes, int start, int length)
  {
    int i = super.write(bytes, start, length);
    // Appends the cached time after the base fields, even when it is still -1, and returns the
    // position after it.
    i = ByteOrderUtils.writeLong(cachedLastModified, bytes, i, true);
    return i;
  }
}
