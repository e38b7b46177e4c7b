/*
 * Lists the objects under a bucket and prefix on Google Cloud Storage as FileAttribute entries,
 * one page of up to 1024 objects at a time. create splits the path into bucket and prefix, and
 * setCloudManager supplies the service and attribute cache; only after that can hasNext fetch
 * pages. hasNext turns each page into a name-sorted array of entries, and next hands them out one
 * at a time while recording each in the attribute cache. In non-recursive mode a '/' delimiter is
 * used, and folders come from common prefixes, deeper object paths and '_$folder$' marker objects,
 * de-duplicated across pages through seenFolders.
 */
package com.ixdaria.afc.cloud.gcs;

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
import com.alrero.backup.SortedList;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.model.StorageObject;

public final
class GCSFolderIterator extends FolderIterator
                        implements CloudConstants
{
  /**
   * The default value is "true", so logging stays on unless the property is set to something other
   * than "true" (case ignored).
   */
  private static final String debugSetting = System.getProperty("com.ixdaria.afc.cloud.gcs.GCSFolderIterator.debug", "true");
  private static final boolean debug = "true".equalsIgnoreCase(debugSetting);

  String bucket;
  private String prefix;

  private GcsStorageManager cloudManager;
  GcsService service;
  /**
   * Page most recently returned by listObjectsChunked; its prior last key is the marker for the
   * following page, and its completeness flag ends the listing.
   */
  private StorageObjectsChunk lastChunk;
  /**
   * Sorted entries of the current page; entryIndex points at the next one to return, and -1 means
   * no page is loaded.
   */
  private FileAttribute[] entries;
  private int entryIndex;
  private boolean listingDone;
  private boolean recursive;
  /**
   * Folder names already emitted in non-recursive mode, kept for the iterator's whole life so a
   * folder seen in one page is skipped in later pages.
   */
  private HashSet<String> seenFolders;
  /**
   * Filled by next() with each entry it hands out; it stays null until setCloudManager runs, and
   * while null next() records nothing.
   */
  private AttributeCache listener;
  private boolean zipped;

  protected
  GCSFolderIterator()
  {
    super();
    this.seenFolders = new HashSet();
  }

  private
  GCSFolderIterator(String    rootPath,
                   boolean   recursive,
                   boolean   zipped,
                   boolean   followSymbolicLinks)
  {
    this();

    // The path splits at its first '/': for "bkt/a/b/" the bucket is "bkt" and the prefix is "a/b"
    // after one trailing slash is dropped, while "bkt" or "bkt/" give an empty prefix.
    int pos = rootPath.indexOf( "/" );
    if( pos < 0 )
    {
      // the path holds only a bucket name and no '/'
      bucket = rootPath;
      prefix = "";
    }
    else
    {
      bucket = rootPath.substring( 0, pos );
      prefix = rootPath.substring( pos + 1, rootPath.length() );
      if( prefix.length() > 0 )
      {
        if( rootPath.endsWith( "/" ) )
        {
          // remove trailing '/'
          prefix = prefix.substring( 0, prefix.length() - 1 );
        }
      }
    }
    this.cloudManager = null;
    entries = null;
    entryIndex = 0;
    listingDone = false;
    this.recursive = recursive;
    this.zipped = zipped;
    listener = null;
  }

  public static final
  GCSFolderIterator create(String   path,
                          boolean  parseAttributes,
                          boolean  recursive,
                          boolean  zipped,
                          boolean  followSymlinks)
  {
    // The iterator starts with no manager attached, so setCloudManager must be called before
    // hasNext can list anything.
    return new GCSFolderIterator( path,
                                  recursive,
                                  zipped,
                                  followSymlinks );
  }

  /**
   * Set GCS manager.
   */
  public final
  void setCloudManager(CloudManager cloudManager)
    throws CloudException
  {
    // Only a GcsStorageManager is accepted, because the listing needs its GcsService and attribute
    // cache; any other type, including null, raises CloudException.
    if(cloudManager instanceof GcsStorageManager)
    {
      this.cloudManager = (GcsStorageManager) cloudManager;
      this.service = this.cloudManager.getService();
      listener = this.cloudManager.getAttributeCache();
    }
    else
      throw new CloudException( "[GCSFolderIterator.setCloudManager] GCSManager is expected!" );
  }

  /**
   * Returns true if there are more elements in the iteration.
   */
  public final
  boolean hasNext()
  {
    // Without a service, which is the case before setCloudManager, the iterator reports itself
    // empty rather than failing.
    if( service == null )
    {
      if( debug )
        GcsStorageManager.logMessage( "GCSFolderIterator.hasNext", "service is null" );
      return false;
    }

    // With no page loaded, the listing starts from the beginning with no marker.
    if( entries == null )
    {
      lastChunk = null;
      entryIndex = -1;
    }

    // We are currently in the middle of iterating a set of entries.
    if( ( entryIndex >= 0 ) && ( entryIndex < entries.length ) )
      return true;
    // If if there's no more entries and we have finish the folder listing, then quit.
    else if( lastChunk != null && ( listingDone || lastChunk.isListingComplete() ) )
    {
      if( debug )
        GcsStorageManager.logMessage( "GCSFolderIterator.hasNext", "isListingComplete() of path \"" + prefix + "\" return true" );
      listingDone = true;
      return false;
    }
    else
    {
      try {

        boolean foundSomething = false;

        // prevBatch stays fixed for the whole loop below, so every request in this call uses the
        // marker of the page held when hasNext was entered.
        StorageObjectsChunk prevBatch = lastChunk;
        if( lastChunk != null )
          lastChunk.getObjects();

        // Common prefixes of the current page, which are the immediate subfolders when the '/'
        // delimiter is in use; the TreeSet keeps them ordered and unique.
        TreeSet<String> subfolders = new TreeSet();

        while( !foundSomething )
        {
          if( debug )
            GcsStorageManager.logMessage( "GCSFolderIterator.hasNext", "call listObjectsChunked() of path \"" + prefix + "\" to get next chunk of 1024" + " objects." );

          subfolders.clear();

          // The request prefix gets a trailing '/' unless it is empty, so "a/b" lists "a/b/..."
          // and not "a/bc". A null delimiter in recursive mode returns every object beneath, while
          // "/" groups deeper paths into common prefixes.
          lastChunk = service.listObjectsChunked( bucket,
                                                (prefix.equals("") ? prefix : prefix + "/"),
                                                (recursive ? null : "/"),
                                                1024L,
                                                (prevBatch == null ? null : prevBatch.getPriorLastKey()) );

          StorageObject[] files = lastChunk.getObjects();

          if( lastChunk.getCommonPrefixes().length > 0 )
            subfolders.addAll( Arrays.asList( lastChunk.getCommonPrefixes() ) );
          // Entries of this page, kept in name order by fileNameComparator; they become the
          // entries array at the end.
          List<FileAttribute> cache = new SortedList(fileNameComparator);

          if( debug )
          {
            GcsStorageManager.logMessage( "GCSFolderIterator.hasNext", files.length + " # of objects return in this chunk." );
            for( StorageObject file : files )
              GcsStorageManager.logMessage( "GCSFolderIterator.hasNext", file.getName() );
            GcsStorageManager.logMessage( "GCSFolderIterator.hasNext", subfolders.size() + " # of common prefixes return in this chunk." );
            for( String subfolder : subfolders )
              GcsStorageManager.logMessage( "GCSFolderIterator.hasNext", subfolder );
          }

          // A page with neither objects nor prefixes ends the search with no entries, and the
          // check after the loop then marks the listing done.
          if( files.length <= 0 && lastChunk.getCommonPrefixes().length <= 0 )
          {
            foundSomething = true;

            entries = null;
            entryIndex = -1;
          }
          else
          {
            for( StorageObject file : files )
            {
              String sPathname = file.getName();

              boolean bFolder = false;

              if( !recursive )
              {
                // folder marker object, which carries its own date and size
                boolean bFolderMarker = false;
                String sName = sPathname;

                // Strips the prefix and the '/' after it: with prefix "a", the name "a/x.txt"
                // becomes "x.txt".
                if( !prefix.equals( "" ) )
                {
                  if( sName.startsWith( prefix ) )
                    sName = sName.subSequence( prefix.length() + 1, sName.length() ).toString();
                }

                String sEntry;
                int iEndSlashPos;
                // A '/' after the first character means the object sits in a deeper folder, so
                // only its first segment is emitted, once, as a directory. For example, "docs/2/f"
                // yields the folder "docs".
                if( ( iEndSlashPos = sName.indexOf( "/" ) ) > 0 )
                {
                  // case: sPathname = "prefix/folder/../../../"

                  // extract folder name
                  String sFolder = sName.substring( 0, iEndSlashPos );
                  if( seenFolders.contains( sFolder ) )
                    continue;
                  bFolder = true;
                  seenFolders.add( sFolder );
                  sEntry = sFolder;
                }
                else if( sName.endsWith( "_$folder$" ) )
                {
                  // case: sPathname = "prefix/folder_$folder$"

                  String sFolder = sName.substring( 0, sName.length() - 9 );
                  // The nine characters of "_$folder$" have been cut off, so "docs_$folder$" names
                  // the folder "docs"; a name already seen is skipped.
                  if( seenFolders.contains( sFolder ) )
                    continue;
                  bFolder = true;
                  bFolderMarker = true;
                  seenFolders.add( sFolder );
                  sEntry = sFolder;
                  // The marker stands in for the common prefix of the same folder ("a/docs/" for
                  // prefix "a"), so that prefix is dropped to avoid a second directory entry, and
                  // the marker's own date and size are used instead.
                  if( subfolders.contains( prefix.equals( "" ) ? sFolder + "/" : prefix + "/" + sFolder + "/" ) )
                    subfolders.remove( prefix.equals( "" ) ? sFolder + "/" : prefix + "/" + sFolder + "/" );
                }
                else
                  sEntry = sName;

                FileAttribute cache_tmp = null;

                // Directories found through deeper paths get zero date and size; only marker
                // objects supply real values.
                if( bFolder )
                  cache_tmp = new GCSFileAttribute( file.getName(),
                                                    sEntry,
                                                    FileSystemObjectType.DIRECTORY,
                                                    ( bFolderMarker ? file.getLastModifiedDate().getTime() : 0 ),
                                                    ( bFolderMarker ? file.getContentLength() : 0 ),
                                                    0,
                                                    false,
                                                    false );
                else
                {
                  try
                  {
                    // For zipped listings the stored name is decoded by parseZipName into the
                    // attributes it encodes, and the entry is keyed by the full path.
                    if( zipped )
                    {
                      FileAttribute attr = GcsStorageManager.parseZipName( sEntry );
                      String spath = cloudManager.getFullPath( prefix, sEntry );
                      cache_tmp = new GCSFileAttribute( spath, attr );
                    }
                  }
                  catch( CloudException ce )
                  {
                    // if something wrong on parsing name, it treated the file as not
                    // gzipped
                    String sErrMsg = "[GCSFolderIterator.hasNext] Failed to parseZipName, " + sEntry + ", in " + prefix + ". Treating it file as not gzipped ...";
                    // A name that cannot be decoded is reported through the settings' error event.
                    // Since cache_tmp is still null, it falls through to a plain file entry below.
                    CloudSettings cloudSettings = cloudManager.getCloudSettings();
                    cloudSettings.fireErrorEvent( sErrMsg );
                  }

                  if( cache_tmp == null )
                  {
                    String sPath = cloudManager.getFullPath( prefix, sEntry );
                    // This constructor leaves lastModifiedCache at -1, so getLastModified on such
                    // a file asks the service for the date.
                    cache_tmp = new GCSFileAttribute( sPath,
                                                      sEntry,
                                                      FileSystemObjectType.FILE,
                                                      file.getLastModifiedDate().getTime(),
                                                      file.getContentLength(),
                                                      0,
                                                      false,
                                                      false );
                  }
                }
                cache.add( cache_tmp );

              }
              else
              {
                // recursive

                bFolder = false;
                // Recursive mode keeps the whole relative path as the name, such as "docs/2/f"
                // under prefix "a", and emits every object. '_$folder$' markers become directories
                // named without the suffix.
                String sEntry = sPathname;
                if( !prefix.equals( "" ) )
                {
                  if( sEntry.startsWith( prefix ) )
                    sEntry = sEntry.subSequence( prefix.length() + 1, sEntry.length() ).toString();
                }

                if( sEntry.endsWith( "_$folder$" ) )
                {
                  bFolder = true;
                  sEntry = sEntry.substring( 0, sEntry.length() - 9 );
                }
                FileAttribute cache_tmp = null;

                try
                {
                  // Directory markers are never decoded as zipped names.
                  if( zipped && !bFolder )
                  {
                    FileAttribute attr = GcsStorageManager.parseZipName( sEntry );
                    String spath = cloudManager.getFullPath( prefix, sEntry );
                    cache_tmp = new GCSFileAttribute( spath, attr );
                  }
                }
                catch( CloudException ce )
                {
                  // if something wrong on parsing name, it treated the file as not
                  // gzipped
                  String sErrMsg = "[GCSFolderIterator.hasNext] Failed to parseZipName, " + sEntry + ", in " + prefix + ". Treating it file as not gzipped ...";
                  CloudSettings cloudSettings = cloudManager.getCloudSettings();
                  cloudSettings.fireErrorEvent( sErrMsg );
                }

                // The fallback entry is keyed by the object's full name and carries the object's
                // own date and size.
                if( cache_tmp == null )
                  cache_tmp = new GCSFileAttribute(
                    file.getName(),
                    sEntry,
                    bFolder ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE,
                    file.getLastModifiedDate().getTime(),
                    file.getContentLength(),
                    0,
                    false,
                    false );

                cache.add( cache_tmp );
              }
            }

            // Common prefixes left after marker handling become directory entries: for prefix "a",
            // "a/docs/" gives path "a/docs" and name "docs".
            if( !recursive && subfolders.size() > 0 )
            {
              for( String subfolder : subfolders )
              {
                String sPath = subfolder.substring( 0, subfolder.length() - 1 );

                String sFolder = (prefix.equals( "" ) ? subfolder.substring( 0,
                                                                             subfolder.length() - 1 )
                  : subfolder.substring( prefix.length() + 1,
                                         subfolder.length() - 1 ));

                cache.add( new GCSFileAttribute( sPath,
                                                 sFolder,
                                                 FileSystemObjectType.DIRECTORY,
                                                 0,
                                                 0,
                                                 0,
                                                 false,
                                                 false ) );
              }

            }

            // Only a page that produced at least one entry stops the loop; its entries are copied
            // into the array and iteration restarts at index 0.
            if( cache.size() > 0 )
            {
              foundSomething = true;
              entries = new FileAttribute[cache.size()];
              for( int idx = 0; idx < cache.size(); ++idx )
                entries[idx] = cache.get( idx );
              entryIndex = 0;
            }
          }
        }

        // There may be some entries that can be used.
        if( entryIndex >= 0 )
        {
          return true;
        }
        else
        {
          // An empty page leaves entryIndex at -1, so the listing is marked finished.
          listingDone = true;
          return false;
        }
      }
      catch( ServiceException se )
      {
        // Error so we should quit.
        if( debug )
          cloudManager.logServiceError( "GCSFolderIterator.hasNext", "listObjectsChunked", se );
        // Listing failures end the iteration and propagate unchecked, so callers do not take a
        // partial listing for a complete one.
        listingDone = true;
        throw new RuntimeException( "[GCSFolderIterator.hasNext] Failed to list objects of path \"" + prefix + "\"", se );
      }
      catch( Exception e )
      {
        if( debug )
          GcsStorageManager.logMessage( "GCSFolderIterator.hasNext", "Exception occur: " + e.getMessage() );
        // Any other failure, including one raised while building entries, ends the listing the
        // same way.
        listingDone = true;
        throw new RuntimeException( "[GCSFolderIterator.hasNext] Failed to list objects of path \"" + prefix + "\"", e );
      }
    }
  }

  /**
   * Returns the next element in the iteration.
   */
  public final
  Object next()
  {
    // next() does not fetch pages itself, so hasNext must be called first to load entries; a null
    // array or an exhausted index raises NoSuchElementException.
    if( ( entries == null ) || ( entryIndex == entries.length ) )
    {
      throw new NoSuchElementException( "[GCSFolderIterator.next] No more elements" );
    }
    else
    {
      FileAttribute entry = entries[entryIndex++];
      if( listener != null )
      {
        // Zipped file entries are cached under their full object path, and everything else under
        // prefix + "/" + name, so an empty prefix gives "/name".
        if( zipped && entry.getFileSystemObjectType() == FileSystemObjectType.FILE && entry instanceof GCSFileAttribute )
        {
          GCSFileAttribute gie = (GCSFileAttribute) entry;
          listener.put( gie.fullPath, gie );
        }
        else
        {
          String sPath = prefix.endsWith( "/" ) ? prefix + entry.getName() : prefix + "/" + entry.getName();
          listener.put( sPath, entry );
        }
      }
      return entry;
    }
  }

  /**
   * As an inner class it reads the enclosing iterator's service and bucket to fetch dates lazily,
   * and it appends its date cache to the serialized FileAttribute form.
   */
  public class GCSFileAttribute extends FileAttribute
  {
    /**
     * -1 marks an unknown date; any other value is returned without a service call.
     */
    private long lastModifiedCache = -1;
    protected String fullPath;

    private
    GCSFileAttribute(String fullPath, FileAttribute fa)
    {
      this(fullPath, fa.getName(), fa.getFileSystemObjectType(), fa.getLastModified(), fa.getSize(), fa.getCRC(), fa.isGzip(), fa.isEncrypt());
      // Decoded zipped attributes already carry a date, so that date seeds the cache and no lookup
      // is needed.
      this.lastModifiedCache = this.lastModified;
    }

    private
    GCSFileAttribute(String fullPath,
                     String name,
                     FileSystemObjectType type,
                     long lastModified,
                     long size,
                     int crc,
                     boolean gzip,
                     boolean encrypt)
    {
      super( name, type, lastModified, size, crc, gzip, encrypt );

      this.fullPath = fullPath;
    }

    public
    long getLastModified()
    {
      // Directories never trigger a lookup; they return the date given at construction, which is
      // zero for prefixes and deeper paths.
      if( getFileSystemObjectType() == FileSystemObjectType.DIRECTORY )
      {
        return super.getLastModified();
      }

      if( this.lastModifiedCache != -1 )
        return this.lastModifiedCache;

      if( debugEnabled )
      {
        String msg = MessageFormat.format( "[GCSFolderIterator.GCSFileAttribute.getLastModified] sFullPath=''{0}''", fullPath );
        System.out.println( msg );
      }

      try
      {
        // The result is cached, so each file costs at most one getObjectInfo request; a
        // ServiceException is rethrown unchecked.
        this.lastModifiedCache = service.getObjectInfo( bucket, fullPath ).getLastModified();
        return this.lastModifiedCache;
      }
      catch( ServiceException e )
      {
        throw new RuntimeException( "[GCSFolderIterator.GCSFileAttribute.getLastModified] Failed to object last modified date", e );
      }
    }

    public
    int parseBytes(byte[] bytes, int pos, int length)
      throws RowException
    {
      // parseBytes and write must stay symmetric. Both put an 8-byte lastModifiedCache right after
      // the fields handled by FileAttribute, using the same byte-order flag, and both return the
      // index just past it.
      int index = super.parseBytes( bytes, pos, length );

      this.lastModifiedCache = ByteOrderUtils.readLong( bytes, index, true );
      index += 8;

      return index;
    }

    public
    int write(byte[] bytes, int pos, int length)
    {
      int index = super.write( bytes, pos, length );
      index = ByteOrderUtils.writeLong( this.lastModifiedCache, bytes, index, true );
      return index;
    }
  }

  /**
   * Sorts <code>FileAttribute</code>s by file name; a null name comes first.
   */
  private static final Comparator<FileAttribute> fileNameComparator =
    new Comparator()
    {
      public
      int compare(Object o1, Object o2)
      {
        FileAttribute att1 = (FileAttribute)o1;
        FileAttribute att2 = (FileAttribute)o2;
        // Null attributes are rejected with an unchecked exception and null names sort first.
        // Otherwise String.compareTo gives case-sensitive order, so "B" comes before "a".
        if(att1 == null || att2 == null)
          throw new RuntimeException(
            "[GCSFolderIterator.FileAttribute_FILENAME_CMP.compare] att1 and att2 cannot be null");
        else
        {
          String name1 = att1.getName();
          String name2 = att2.getName();

          if( name1 == null )
          {
            if( name2 == null )
              return 0;
            else
              return -1;
          }
          else if( name2 == null )
          {
            return 1;
          }
          else
            return name1.compareTo( name2 );
        }
      }
    };
}
