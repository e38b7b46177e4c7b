/*
 * Issues REST calls against the storage endpoint taken from OpenStackCredentials. The calls list
 * and create containers, list, create, copy and delete objects and folder markers, and stream
 * downloads and uploads. getUserData must run first, since it gets a token and copies the service
 * endpoint into the endpoint field that every request uses. Listing converts JSON entries into
 * FileEntry objects, treats subdir entries as folders and hides "_$folder$" marker objects.
 * listObjectPage cuts listings into pages of at most 500. Requests are built as OpenStackRequest
 * objects through createRequestBuilder.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.cloud.AbstractRemoteAccessInfo;
import com.ixdaria.afc.cloud.restclient.entity.openstack.ContainerEntity;
import com.ixdaria.afc.cloud.restclient.entity.openstack.StorageObjectEntity;
import com.sun.jersey.client.apache4.ApacheHttpClient4;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.core.MediaType;

public class OpenStackStorageService extends RestService
{
	/**
	 * endpoint is the storage URL that every request goes to; it stays null until getUserData
	 * runs.
	 */
	protected String authToken = null, endpoint;

	public OpenStackStorageService( OpenStackCredentials ocgc, AbstractRemoteAccessInfo settings )
	{
		this( ocgc, settings, settings.getTopDir(), 0, false );
	}

	/**
	 * The credentials are handed to the base class as the auth provider, and getCredentials casts
	 * them back.
	 */
	public OpenStackStorageService( OpenStackCredentials ocgc, AbstractRemoteAccessInfo settings, String bucketName, int maxKey, boolean binpre )
	{		
		super( ocgc, settings );
	}

	@Override
	public final MediaType getAcceptType()
	{
		return MediaType.APPLICATION_JSON_TYPE;
	}

	/**
	 * Always returns null. Its purpose is the side effect: it asks the credentials for an access
	 * token, then caches their service endpoint for later requests.
	 */
	public Credentials getUserData() throws RestServiceException
	{
		if( !( isAuthenticated() ) )
			throw new RestServiceException( "[OpenStackStorageService.getUserData] OpenStackStorageService is not authenticated" );

		OpenStackCredentials ocgc = ( OpenStackCredentials )authProvider;
		ocgc.getAccessToken();
		endpoint = ocgc.getServiceEndpoint();

		return ( null );
	}

	public OpenStackCredentials getCredentials()
	{
		return ( ( OpenStackCredentials )super.getAuthProvider() );
	}

	public final List listContainers() throws RestServiceException
	{
		if( !( isAuthenticated() ) )
			throw new RestServiceException( "[OpenStackStorageService.listContainers] OpenStackStorageService is not authenticated" );

		// An empty object path targets the account endpoint itself, which returns the container
		// list as JSON.
		String[] objects = {};
		Map params = new HashMap();
		params.put( "format", "json" );
		List containerList = performRequest( HttpMethod.GET, List.class, ContainerEntity.class, endpoint, objects, params );
		return ( containerList );
	}

	public final boolean createContainer( String name ) throws RestServiceException
	{
		if( !( isAuthenticated() ) )
			throw new RestServiceException( "[OpenStackStorageService.createContainer] OpenStackStorageService is not authenticated" );

		String[] objects = { name };
		Map<String, String> headers = new HashMap<String, String>();

		// Only clients that are not ApacheHttpClient4 get an explicit zero Content-Length header
		// for this PUT, which has no body.
		if( !( client instanceof ApacheHttpClient4 ) )
			headers.put( "Content-Length", "0" );

		performRequest( HttpMethod.PUT, Void.class, null, endpoint, objects, null, headers );

		return ( true );
	}

	public final FileEntry getObjectDetails( String containerName, String prefix, String objectName ) throws RestServiceException
	{
		if( !( isAuthenticated() ) )
			throw new RestServiceException( "[OpenStackStorageService.getObjectDetails] OpenStackStorageService is not authenticated" );

		String[] objects = { containerName };

		// Builds the full key to look up. For example, prefix "a/b" with name "c" gives "a/b/c",
		// prefix "a/b/" gives the same, and an empty or "/" prefix gives just "c".
		String searchPrefix;
		if( ( prefix == null ) || ( prefix.equals( "" ) ) || ( prefix.equals( "/" ) ) )
			searchPrefix = objectName;
		else
		{
			if( prefix.endsWith( "/" ) )
				searchPrefix = prefix + objectName;
			else
				searchPrefix = prefix + "/" + objectName;
		}

		Map params = new HashMap();
		params.put( "format", "json" );
		params.put( "delimiter", "/" );
		params.put( "prefix", searchPrefix );
		// With delimiter "/" and limit 1, the single result must be either the object itself or a
		// subdir entry such as "a/b/c/"; any other entry means the name is missing unless it is a folder.
		params.put( "limit", "1" );

		List<StorageObjectEntity> objectList = performRequest( HttpMethod.GET, List.class, StorageObjectEntity.class, endpoint, objects, params );

		// No result means no key starts with searchPrefix, so neither an object nor a folder by
		// that name exists.
		if( objectList.size() == 0 )
			return ( null );

		StorageObjectEntity o = objectList.get( 0 );
		String name = o.getSubdir();
		boolean isFolder = false;
		
		// A subdir value ends with the delimiter; cutting it off lets a folder be compared by its
		// plain name, so "a/b/c/" becomes "a/b/c".
		if( name != null )
		{
			isFolder = true;
			name = name.substring( 0, name.length()-1 );
		}
		else
			name = o.getName();
		if( !name.equals( searchPrefix ) && !( isFolder && o.getSubdir().equals( searchPrefix ) ) )
		{
			// A sibling such as "c.txt" sorts before the subdir "c/", so a folder is looked up by
			// its own prefix too.
			params.put( "prefix", searchPrefix + "/" );
			if( performRequest( HttpMethod.GET, List.class, StorageObjectEntity.class, endpoint, objects, params ).size() == 0 )
				return ( null );
			// The second lookup still uses limit 1, since any single key under searchPrefix + "/"
			// proves the folder exists. The folder is returned by its last path segment, with size
			// 0 and no date.
			return ( new FileEntry( searchPrefix.substring( searchPrefix.lastIndexOf( "/" ) + 1 ), null, null, true, 0, null, null ) );
		}
		// Only the last path segment is kept, so "a/b/c.txt" becomes "c.txt".
		int pos0 = name.lastIndexOf( "/" );
		if( pos0 >= 0 )
			name = name.substring( pos0+1, name.length() );
		
		try
		{ 
			// The server's timestamp is read in UTC. A parse failure becomes a RestServiceException.
			SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" ); 
			return ( 
				new FileEntry( 
					name, 
					null, 
					null, 
					isFolder, 
					isFolder ? 0 : o.getBytes(), 
					null, 
					( o.getLast_modified() == null ) ? null : parseLastModified( sdf, o.getLast_modified() ) 
				) 
			);
		}
		catch( ParseException pe )
		{
			String msg = "[OpenStackStorageService.getObjectDetails] Fail to parse date, last_modified: " + o.getLast_modified();
			if( DEBUG )
				System.out.println( msg );
			throw( new RestServiceException( msg, pe));
		}
	}

	/**
	 * Parses the whole seconds, then adds any fraction as milliseconds, padded or cut to three
	 * digits. For example, ".5" adds 500 and ".123456" adds 123. SimpleDateFormat.parse stops
	 * after the seconds field, so the fraction does not make it fail.
	 */
	private static Date parseLastModified( SimpleDateFormat sdf, String value ) throws ParseException
	{
		// Setting the zone here applies it to every caller's formatter, so both listing and lookup
		// read server times as UTC.
		sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		Date date = sdf.parse( value );
		int dot = value.indexOf( '.' );
		if( dot >= 0 )
		{
			int end = dot + 1;
			while( ( end < value.length() ) && Character.isDigit( value.charAt( end ) ) )
				end++;
			String millis = ( value.substring( dot + 1, end ) + "000" ).substring( 0, 3 );
			date.setTime( date.getTime() + Integer.parseInt( millis ) );
		}
		return ( date );
	}

	/**
	 * Lists one level of a folder. The folder path is path-encoded and given a trailing "/", and
	 * delimiter "/" makes deeper keys come back as single subdir entries.
	 */
	private List listObjects(
		String containerName,
		String folderName,
		int resultSize,
		String marker )
	throws RestServiceException
	{
		if( !( isAuthenticated() ) )
			throw new RestServiceException( "[OpenStackStorageService.listObjects] OpenStackStorageService is not authenticated" );

		String prefix = null;
		// A null, empty or "/" folder means the container root, so no prefix is sent.
		if( ( folderName != null ) && ( !folderName.equals( "" ) ) && ( !folderName.equals( "/" ) ) )
		{
			try
			{
				String folderName2 = folderName;
				if( folderName.endsWith( "/" ) ) 
					folderName2 = folderName.substring( 0, folderName.length() - 1 );
				String encodedFolderPath = BackupUtil.encodePath( folderName2 );
				prefix = encodedFolderPath + "/";
			}
			catch( IOException e )
			{
				throw( new RestServiceException( "[OpenStackStorageService.listObjects] Failed to encode access token in UTF-8 format", e ) );
			}
		}

		String[] objects = { containerName };
		Map params = new HashMap();
		params.put( "format", "json" );
		params.put( "delimiter", "/" );
		if( prefix != null )
			params.put( "prefix", prefix );
		if( resultSize > 0 )
			params.put( "limit", resultSize );
		// Markers from listObjectPage are bare entry names, so the prefix is put back in front.
		// For example, folder "docs" with marker "x.txt" continues after "docs/x.txt".
		if( ( marker != null ) && ( !marker.equals( "" ) ) )
			params.put( "marker", ( prefix == null ) ? marker : prefix + marker );

		List<StorageObjectEntity> objectList = performRequest( 
			HttpMethod.GET, 
			List.class, 
			StorageObjectEntity.class, 
			endpoint, 
			objects, 
			params 
		);
		List<FileEntry> fileEntryList = new ArrayList<FileEntry>();
		SimpleDateFormat sdf =
			new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );

		for( StorageObjectEntity o: objectList )
		{
			// Folder marker objects, whose names end in "_$folder$", are left out of the listing.
			if( ( o != null ) && ( o.getName() != null ) 
				&& o.getName().endsWith("_$folder$") )
				continue;

			try
			{
				String name = o.getSubdir();
				boolean isFolder = false;
				
				if( name != null )
				{
					isFolder = true;
					name = name.substring( 0, name.length()-1 );
				}
				else
					name = o.getName();
				int pos0 = name.lastIndexOf( "/" );
				if( pos0 >= 0 )
					name = name.substring( pos0+1, name.length() );
				fileEntryList.add( 
					new FileEntry( 
						name, 
						null, 
						null, 
						isFolder, 
						isFolder ? 0 : o.getBytes(), 
						null, 
						( o.getLast_modified() == null ) ? null : parseLastModified( sdf, o.getLast_modified() ) 
					) 
				);
			}
			catch( ParseException pe )
			{
				String msg = "[OpenStackStorageService.listObjects] Fail to parse date, last_modified: " + o.getLast_modified();
				if( DEBUG )
					System.out.println( msg );
				throw( new RestServiceException( msg, pe ));
			}
		}
		return fileEntryList;
	}
	
	/**
	 * Asks for up to 502 entries but keeps at most 500. When the 500th entry is reached, its name
	 * goes into the page as the point a following request can use as its marker. With fewer than
	 * 500 entries that name is null.
	 */
	public final ResultPage listObjectPage( String containerName, String folderName, String marker )
		throws RestServiceException
	{
		final int partitionSize = 500;
		int count = 0;
		FileEntry entry = null;
		
		String currentMarker = marker;
		List<FileEntry> objectList = listObjects( containerName, folderName, partitionSize + 2, currentMarker );
		List<FileEntry> newObjectList = new ArrayList<FileEntry>();
		
		for( FileEntry e: objectList )
		{
			newObjectList.add( e );

			if( ++count >= partitionSize )
			{
				// store the entry of partitionSize-th entry as the last entry of the page
				entry = e;
				break;
			}
		}
		
		if( entry == null )
		{
			return( new ResultPage( currentMarker, newObjectList, null ) );
		}
		else
		{
			return( new ResultPage( currentMarker, newObjectList, entry.getName() ) );
		}
	}

	public final boolean createFolder( String containerName, String folderName ) throws RestServiceException
	{
		if( !( isAuthenticated() ) )
			throw new RestServiceException( "[OpenStackStorageService.createFolder] OpenStackStorageService is not authenticated" );
		if( ( folderName == null ) || ( folderName.equals( "" ) ) )
			throw new IllegalArgumentException( "[OpenStackStorageService.createFolder] folder name cannot be null or empty." );

		String encodedFolderName;
		try
		{
			encodedFolderName = BackupUtil.encodePath( folderName );
		}
		catch( IOException e )
		{
			throw( new RestServiceException( "[OpenStackStorageService.createFolder] Failed to encode access token in UTF-8 format", e ) );
		}

		// The folder is addressed by the path segments container, encoded folder name and
		// "_$folder$", and the PUT sends an empty body.
		String[] objects = { containerName, encodedFolderName, "_$folder$" };
		Map<String, String> headers = new HashMap<String, String>();
		if( !( client instanceof ApacheHttpClient4 ) )
			headers.put( "Content-Length", "0" );
		performRequest( HttpMethod.PUT, Void.class, null, endpoint, objects, null, headers, new ByteArrayInputStream( new byte[] {} ) );

		return true;
	}

	public final boolean deleteStorageObject( String containerName, String objectName, boolean isFolder ) throws RestServiceException
	{
		if( !( isAuthenticated() ) )
			throw new RestServiceException( "[OpenStackStorageService.deleteStorageObject] OpenStackStorageService is not authenticated" );
		if( ( objectName == null ) || ( objectName.equals( "" ) ) )
			throw new IllegalArgumentException( "[OpenStackStorageService.deleteStorageObject] storage object name cannot be null or empty." );

		String encodedObjectName;
		try
		{
			encodedObjectName = BackupUtil.encodePath( objectName );
		}
		catch( IOException e )
		{
			throw( new RestServiceException( "[OpenStackStorageService.deleteStorageObject] Failed to encode access token in UTF-8 format", e ) );
		}

		String[] objects;

		// For a folder only its "_$folder$" marker object is deleted; this call does not remove
		// the objects stored under the folder.
		if( !isFolder )
			objects = new String[] { containerName, encodedObjectName };
		else
			objects = new String[] { containerName, encodedObjectName, "_$folder$" };

		performRequest( HttpMethod.DELETE, String.class, endpoint, objects );

		return ( true );
	}

	public final boolean copyStorageObject( String containerName, String fromName, String toName ) throws RestServiceException
	{
		if( !( isAuthenticated() ) )
			throw new RestServiceException( "[OpenStackStorageService.copyStorageObject] OpenStackStorageService is not authenticated" );
		if( ( fromName == null ) || ( fromName.equals( "" ) ) )
			throw new IllegalArgumentException( "[OpenStackStorageService.copyStorageObject] storage object name (from) cannot be null or empty." );
		if( ( toName == null ) || ( toName.equals( "" ) ) ) 
			throw new IllegalArgumentException( "[OpenStackStorageService.copyStorageObject] storage object name (to) cannot be null or empty." );

		String encodedToName, encodedFromName;
		try
		{
			encodedToName = BackupUtil.encodePath( toName );
			encodedFromName = BackupUtil.encodePath( fromName );
		}
		catch( IOException e )
		{
			throw( new RestServiceException( "[OpenStackStorageService.copyStorageObject] Failed to encode access token in UTF-8 format", e ) );
		}

		String[] objects;

		// The encoded destination name is the PUT target. The source is named only through the
		// X-Copy-From header.
		objects = new String[] { containerName, encodedToName };

		Map<String, String> headers = new HashMap<String, String>();
		// The copy happens on the server. fromName goes into the header path-encoded, like
		// toName.
		headers.put( "X-Copy-From", containerName + "/" + encodedFromName );
		if( ! ( client instanceof ApacheHttpClient4 ) )
			headers.put( "Content-Length", "0" );

		performRequest( HttpMethod.PUT, Void.class, null, endpoint, objects, null, headers, new ByteArrayInputStream( new byte[] {} ) );

		return ( true );
	}

	public final InputStream getDownloadInputStream( String containerName, String objectName ) throws RestServiceException
	{
		if( !( isAuthenticated() ) )
			throw new RestServiceException( "[OpenStackStorageService.getDownloadInputStream] OpenStackStorageService is not authenticated" );
		if( ( objectName == null ) || ( objectName.equals( "" ) ) )
			throw new IllegalArgumentException( "[OpenStackStorageService.getDownloadInputStream] storage object name cannot be null or empty." );

		String encodedObjectName;
		try
		{
			encodedObjectName = BackupUtil.encodePath( objectName );
		}
		catch( IOException e )
		{
			throw( new RestServiceException( "[OpenStackStorageService.getDownloadInputStream] Failed to encode access token in UTF-8 format", e ) );
		}

		String[] objects = new String[] { containerName, encodedObjectName };

		// The object's content is handed back as the response InputStream for the caller to read.
		InputStream is = performRequest( HttpMethod.GET, InputStream.class, null, endpoint, objects );

		return ( is );
	}

	public final String uploadFile( String containerName, String objectName, InputStream is ) throws RestServiceException
	{
		if( !( isAuthenticated() ) )
			throw new RestServiceException( "[OpenStackStorageService.uploadFile] OpenStackStorageService is not authenticated" );
		if( ( objectName == null ) || ( objectName.equals( "" ) ) )
			throw new IllegalArgumentException( "[OpenStackStorageService.uploadFile] storage object name cannot be null or empty." );

		String encodedObjectName;
		try
		{
			encodedObjectName = BackupUtil.encodePath( objectName );
		}
		catch( IOException e )
		{
			throw( new RestServiceException( "[OpenStackStorageService.uploadFile] Failed to encode access token in UTF-8 format", e ) );
		}

		String[] objects = new String[] { containerName, encodedObjectName };

		// The stream is the request body, and the String result of the PUT is returned to the
		// caller as the etag.
		String etag = performRequest( HttpMethod.PUT, String.class, null, endpoint, objects, null, null, is );
		return etag;
	}

	@Override
	protected RestRequestBuilder createRequestBuilder(
		HttpMethod httpMethod, 
		String path, 
		String subResource, 
		Map parameters, 
		Map headers, 
		InputStream form, 
		MediaType mediaType ) 
	{
		// Every request becomes an OpenStackRequest; the mediaType argument is not passed on, and
		// null is given in its place.
		return ( 
			new OpenStackRequest( 
				this, 
				httpMethod, 
				path, 
				subResource, 
				parameters, 
				headers, 
				form, 
				null 
			) 
		);
	}

	/**
	 * Narrows the base class's provider to the OpenStackCredentials it holds.
	 */
	@Override
	public AuthClientProvider getAuthProvider()
	{
		return ( getCredentials() );
	}
}
