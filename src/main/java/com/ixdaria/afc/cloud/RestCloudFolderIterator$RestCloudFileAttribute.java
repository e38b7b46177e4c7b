package com.ixdaria.afc.cloud;

import com.ixdaria.afc.cloud.s3.MultipartPart;
import com.ixdaria.afc.db.bdb.RowException;
import com.ixdaria.afc.util.ByteOrderUtils;

import java.text.MessageFormat;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageObject;

/**
 * Attribute that also holds the full object key. The last-modified time is fetched lazily; -1
 * means it has not been fetched yet.
 */
class RestCloudFolderIterator$RestCloudFileAttribute
  extends FileAttribute
{
  private long cachedLastModified;
  protected String objectKey;
  private RestCloudFolderIterator iterator;
  
  RestCloudFolderIterator$RestCloudFileAttribute(RestCloudFolderIterator paramRestCloudFolderIterator, String paramString, FileAttribute paramFileAttribute)
  {
    this(paramRestCloudFolderIterator, paramString, paramFileAttribute.getName(), paramFileAttribute.getFileSystemObjectType(), paramFileAttribute.getLastModified(), paramFileAttribute.getSize(), paramFileAttribute.getCRC(), paramFileAttribute.isGzip(), paramFileAttribute.isEncrypt());
    // A parsed gzip name already carries its time, so it counts as fetched and no request is
    // needed.
    cachedLastModified = lastModified;
  }
  
  RestCloudFolderIterator$RestCloudFileAttribute(RestCloudFolderIterator paramRestCloudFolderIterator, String paramString1, String paramString2, FileSystemObjectType paramFileSystemObjectType, long paramLong1, long paramLong2, int paramInt, boolean paramBoolean1, boolean paramBoolean2)
  {
    super(paramString2, paramFileSystemObjectType, paramLong1, paramLong2, paramInt, paramBoolean1, paramBoolean2);
    cachedLastModified = -1L;
    iterator = paramRestCloudFolderIterator;
    objectKey = paramString1;
  }
  
  @Override
  public long getLastModified()
  {
    // Directories return the stored time without asking the service.
    if (getFileSystemObjectType() == FileSystemObjectType.DIRECTORY) {
      return super.getLastModified();
    }
    if (cachedLastModified != -1L) {
      return cachedLastModified;
    }
    String str1 = "[" + iterator.getLogName() + ".RestCloudFileAttribute.getLastModified] ";
    if (debugEnabled) {
      System.out.println(MessageFormat.format(str1 + "sFullPath=''{0}''", new Object[] { objectKey }));
    }
    try
    {
      // One details request per file. The result is cached for every service: the time stored
      // by setLastModified, else the object's last-modified date.
      StorageObject localStorageObject = iterator.service.getObjectDetails(iterator.bucket, objectKey);
      cachedLastModified = MultipartPart.of(localStorageObject).getLastModified();
      return cachedLastModified;
    }
    catch (ServiceException localServiceException)
    {
      String str2 = "[" + iterator.getLogName() + ".RestCloudFileAttribute.getLastModified] Failed to object last modified date";
      // Service failures surface unchecked.
      throw new RuntimeException(str2, localServiceException);
    }
  }
  
  @Override
  public int parseBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws RowException
  {
    // The cached time follows the base fields as 8 bytes. parseBytes and write must keep the same
    // order and byte order.
    int i = super.parseBytes(paramArrayOfByte, paramInt1, paramInt2);
    cachedLastModified = ByteOrderUtils.readLong(paramArrayOfByte, i, true);
    i += 8;
    return i;
  }
  
  @Override
  public int write(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    int i = super.write(paramArrayOfByte, paramInt1, paramInt2);
    i = ByteOrderUtils.writeLong(cachedLastModified, paramArrayOfByte, i, true);
    return i;
  }
}
