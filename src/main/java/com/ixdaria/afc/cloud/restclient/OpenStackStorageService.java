/*
 * Runs container and object operations against an OpenStack Swift style store, plus a tenant
 * listing on the identity endpoint. Every public operation first checks isAuthenticated, then
 * builds a path-segment array, optional query and header maps, and hands them to execute, which
 * builds an AuthTokenRequest through createRequest. Object operations resolve against storageUrl,
 * which only fetchUserData fills from the credentials, so it must run before them. Folders are
 * modelled by a zero-length object named "_$folder$" under the folder path, and listings hide
 * those markers.
 */
package com.ixdaria.afc.cloud.restclient;

import com.alrero.backupcmd.HttpMethod;
import com.ixdaria.afc.cloud.AbstractRemoteAccessInfo;
import com.ixdaria.afc.cloud.InvalidAccessInfoException;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.afc.cloud.restclient.entity.openstack.ContainerEntity;
import com.ixdaria.afc.cloud.restclient.entity.openstack.StorageObjectEntity;
import com.ixdaria.afc.cloud.restclient.entity.openstack.TenantsEntity;
import com.alrero.backup.CloudUtils;
import com.sun.jersey.client.apache4.ApacheHttpClient4;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.core.MediaType;

/**
 * CloudStorageService implementation for rest api of OpenStack.
 *
 */
public class OpenStackStorageService extends AbstractStorageService {

	/**
	 * Set to null by the constructor; nothing in this class assigns it again.
	 */
	protected String formFieldName;
	/**
	 * Host, port and scheme are used only to build the tenants URL in listTenants.
	 */
	private String host;
	private int port;
	private boolean useHttps;

	/** Storage url for the current region. */
	protected String storageUrl;

	/**
	 * Constructor for OpenStackStorageService.
	 * @param credentials OpenStackCredentials
	 * @param access OpenStackAccessInfo
	 */
	public OpenStackStorageService(final OpenStackCredentials credentials, final AbstractRemoteAccessInfo access) {
		// Host, port and secure flag are all read from the access info.
		this(credentials, access, access.getHost(), access.getPort(), access.isSecure());
	}

	/**
	 * Constructor for OpenStackStorageService
	 * @param credentials OpenStackCredentials
	 * @param access OpenStackAccountInfo
	 * @param host endpoint host
	 * @param port endpoint port
	 * @param useHttps true if use https
	 */
	public OpenStackStorageService(final OpenStackCredentials credentials, final AbstractRemoteAccessInfo access, final String host, final int port, final boolean useHttps) {
		super(credentials, access);
		this.host = host;
		this.port = port;
		this.useHttps = useHttps;
		this.formFieldName = null;
	}

	public final MediaType getContentType() {
		return MediaType.APPLICATION_JSON_TYPE;
	}

	/**
	 * Always returns null; its work is to refresh state. The token getter is called only for its
	 * effect, and then the current region's storage URL is cached for all later object calls.
	 */
	public UserData fetchUserData() throws StorageServiceException {
		if (!isAuthenticated())
			throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.getUserData] OpenStackStorageService is not authenticated").toString());

		final OpenStackCredentials credentials = (OpenStackCredentials) authenticator;
		// Result is not needed here
		credentials.getAccessToken();
		storageUrl = credentials.getStorageUrl();

		return null;
	}

	public final Map<String, String> listTenants() throws InvalidAccessInfoException, StorageServiceException {
		if (!isAuthenticated())
			throw new StorageServiceException("[OpenStackStorageService.getTenants] OpenStackStorageService is not authenticated");

		Map<String, String> result = null;
		if (accessInfo instanceof OpenStackAccessInfo) {

			// Initialize parameters
			final String[] paths = {};

			// Url up to the version part
			final String url = new StringBuilder().append(useHttps ? "https://" : "http://").append(host).append(":").append(port).append("/v2.0").append("/tenants").toString();

			// The URL is the scheme chosen by useHttps, then host, ":" + port and "/v2.0/tenants".
			// The path array is empty, so the URL is used as is.
			final TenantsEntity tenants = (TenantsEntity) (execute(HttpMethod.GET, TenantsEntity.class, url, paths));
			final List<TenantsEntity.Tenant> tenantList = tenants.getTenants();

			// Maps tenant name to tenant id; if two tenants share a name, the later id in the list
			// wins.
			result = new HashMap<String, String>();
			for (TenantsEntity.Tenant tenant : tenantList)
				result.put(tenant.getName(), tenant.getId());
		} else
			throw new InvalidAccessInfoException(accessInfo);

		return result;
	}

	public OpenStackCredentials getCredentials() {
		return (OpenStackCredentials) super.getAuthenticator();
	}

	public final List<ContainerEntity> listContainers() throws StorageServiceException {
		if (!isAuthenticated())
			throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.listContainers] OpenStackStorageService is not authenticated").toString());

		final String[] paths = {};

		final Map<String, Object> queries = new HashMap<String, Object>();
		queries.put("format", "json");

		// Lists the containers at storageUrl; format=json asks for a JSON array that execute maps
		// to ContainerEntity items.
		final List<ContainerEntity> result = (List<ContainerEntity>) execute(HttpMethod.GET, List.class, ContainerEntity.class, storageUrl, paths, queries);
		return result;
	}

	public final boolean createContainer(final String name) throws StorageServiceException {
		if (!isAuthenticated())
			throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.createContainer] OpenStackStorageService is not authenticated").toString());

		// Initialize parameters
		final String[] paths = { name };

		final Map<String, Object> headers = new HashMap<String, Object>();
		// An explicit zero Content-Length is added only for clients other than ApacheHttpClient4.
		// The same rule is used by every empty-body PUT here.
		if (!(client instanceof ApacheHttpClient4)) {
			headers.put("Content-Length", "0");
		}

		// A PUT on the container name with no body creates it; true is returned whenever execute
		// does not throw.
		execute(HttpMethod.PUT, Void.class, null, storageUrl, paths, null, headers);

		return true;
	}

	public final StorageObject getObjectDetails(final String container, final String folder, final String uid) throws StorageServiceException {

		if (!isAuthenticated())
			throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.getObjectDetails] OpenStackStorageService is not authenticated").toString());

		// Joins folder and uid with exactly one slash: folder "a" or "a/" with uid "b.txt" both
		// give "a/b.txt", while a null, empty or "/" folder leaves just "b.txt".
		String fullPath = uid;
		if (folder != null && !folder.equals("") && !folder.equals("/")) {
			if (folder.endsWith("/"))
				fullPath = new StringBuilder(folder).append(uid).toString();
			else
				fullPath = new StringBuilder(folder).append("/").append(uid).toString();
		}

		final String[] paths = { container };

		final Map<String, Object> queries = new HashMap<String, Object>();
		queries.put("format", "json");
		// With delimiter "/", deeper names come back as subdir entries, so a folder prefix matches
		// as "a/b/" rather than its contents.
		queries.put("delimiter", "/");
		queries.put("prefix", fullPath);

		StorageObject result = null;
		List<StorageObjectEntity> list = (List<StorageObjectEntity>) execute(HttpMethod.GET, List.class, StorageObjectEntity.class, storageUrl, paths, queries);

		// Only the entry named fullPath, or the folder fullPath + "/", is taken; longer names that
		// start the same way (e.g. "a/b.txt" beside folder "a/b/") are skipped. Returns null when
		// none is found.
		StorageObjectEntity resultEntity = null;
		for (StorageObjectEntity entity : list) {
			if (fullPath.equals(entity.getName()) || fullPath.equals(entity.getSubdir()) || (fullPath + "/").equals(entity.getSubdir())) {
				resultEntity = entity;
				break;
			}
		}
		if (resultEntity == null)
			result = null;
		else {
			String subdir = resultEntity.getSubdir();
			String objectName = null;
			boolean isFolder = false;
			if (subdir != null) { // folder
				isFolder = true;
				// A subdir ends with "/", so one character is cut: "a/b/" becomes "a/b", then the
				// last segment "b" is kept below.
				objectName = subdir.substring(0, subdir.length() - 1);
			} else // file
				objectName = resultEntity.getName();

			int idx = objectName.lastIndexOf("/"); // keep only the last path segment
			if (idx >= 0)
				objectName = objectName.substring(idx + 1, objectName.length());
			try {
				// Folders report size 0. The timestamp has no zone and is read as UTC with
				// millisecond precision.
				result = new StorageObject(objectName, null, null, isFolder, isFolder ? 0 : resultEntity.getBytes(), null, resultEntity.getLast_modified() == null ? null : parseUtc(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"), resultEntity.getLast_modified()));
			} catch (ParseException e) {
				final String msg = new StringBuilder("[OpenStackStorageService.getObjectDetails] Fail to parse date, last_modified: ").append(resultEntity.getLast_modified()).toString();
				if (debugEnabled)
					System.out.println(msg);
				throw new StorageServiceException(msg, e);
			}
		}

		return result;
	}

	/**
	 * List storage objects either in list format or in folder/file format.
	 * 
	 * @param container name of the container
	 * @param folder prefix for listing
	 * @param limit number of records to be listed
	 * @param marker items after the marker until limit number is reached will be listed.
	 * @return list of StorageObject
	 */
	private List<StorageObject> listObjects(String container, String folder, final int limit, final String marker) throws StorageServiceException {
		if (!isAuthenticated())
			throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.listObjects] OpenStackStorageService is not authenticated").toString());

		String prefix = null;

		// The folder loses one trailing slash, is URL-encoded, and gets "/" back. For example,
		// "docs/" and "docs" both give the encoded "docs" followed by "/", so only entries inside
		// that folder are listed.
		if (folder != null && !folder.equals("") && !folder.equals("/")) {
			try {
				final String encoded;
				if (folder.endsWith("/"))
					folder = folder.substring(0, folder.length() - 1);
				encoded = CloudUtils.urlEncode(folder);

				prefix = new StringBuilder(encoded).append("/").toString();
			} catch (IOException e) {
				throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.listObjects] Failed to encode access token in UTF-8 format").toString(), e);
			}

		}
		// Initialize parameters
		final String[] paths = { container };

		final Map<String, Object> queries = new HashMap<String, Object>();
		queries.put("format", "json");
		queries.put("delimiter", "/");

		if (prefix != null)
			queries.put("prefix", prefix);
		// A limit of zero or less sends no limit, leaving the page size to the server.
		if (limit > 0)
			queries.put("limit", limit);
		// The marker is a name relative to the folder, so the prefix is put in front: prefix
		// "docs/" and marker "x.txt" send "docs/x.txt".
		if (marker != null && !marker.equals(""))
			queries.put("marker", prefix == null ? marker : new StringBuilder(prefix).append(marker).toString());

		final List<StorageObjectEntity> entities = (List<StorageObjectEntity>) execute(HttpMethod.GET, List.class, StorageObjectEntity.class, storageUrl, paths, queries);

		final List<StorageObject> result = new ArrayList<StorageObject>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		for (StorageObjectEntity entity : entities) {
			// Folder marker objects written by createFolder end with "_$folder$" and are left out
			// of the result.
			if (entity == null || entity.getName() == null || !entity.getName().endsWith("_$folder$")) {
				StorageObject object = null;
				try {
					String subdir = entity.getSubdir();
					String objectName = null;
					boolean isFolder = false;
					if (subdir != null) { // folder
						isFolder = true;
						objectName = subdir.substring(0, subdir.length() - 1);
					} else
						// file
						objectName = entity.getName();

					int idx = objectName.lastIndexOf("/"); // keep only the last path segment
					if (idx >= 0)
						objectName = objectName.substring(idx + 1, objectName.length());
					try {
						object = new StorageObject(objectName, null, null, isFolder, isFolder ? 0 : entity.getBytes(), null, entity.getLast_modified() == null ? null : parseUtc(sdf, entity.getLast_modified()));
					} catch (ParseException e) {
						String msg = new StringBuilder("[OpenStackStorageService.listObjects] Fail to parse date, last_modified: ").append(entity.getLast_modified()).toString();
						if (debugEnabled)
							System.out.println(msg);
						throw new StorageServiceException(msg, e);
					}
				} finally {
					// An object is added only once it was built; when the date cannot be parsed
					// the exception propagates and nothing is added for that entry.
					if (object != null)
						result.add(object);
				}
			}
		}
		return result;
	}

	public final StorageObjectsChunk listObjectsPage(final String container, final String prefix, final String marker) throws StorageServiceException {
		// It asks for 502 entries but keeps at most 500. With 502 returned, objects holds the
		// first 500 and the 500th entry's name becomes the next marker. With 499, extraObj stays
		// null and no marker is returned. With exactly 500, a marker is still returned.
		final int page = 500; // Listed page size
		final int buffer = 2;
		final List<StorageObject> tmpList = listObjects(container, prefix, page +buffer, marker);
		final List<StorageObject> objects = new ArrayList<StorageObject>();
		StorageObject extraObj = null;
		int ctr = 0;
		for (StorageObject obj : tmpList) {
			objects.add(obj);
			if (++ctr >= page) {
				extraObj = obj;
				break;
			}
		}
		// The next marker is the short name, which listObjects prefixes with the folder again on
		// the next call.
		return extraObj == null ? new StorageObjectsChunk(marker, objects, null) : new StorageObjectsChunk(marker, objects, extraObj.getName());
	}

	public final boolean createFolder(String containerName, String folder) throws StorageServiceException {
		if (!isAuthenticated())
			throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.createFolder] OpenStackStorageService is not authenticated").toString());

		if (folder == null || folder.equals(""))
			throw new IllegalArgumentException(new StringBuilder("[OpenStackStorageService.createFolder] folder name cannot be null or empty.").toString());
		else {
			try {
				folder = CloudUtils.urlEncode(folder);
			} catch (IOException e) {
				throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.createFolder] Failed to encode access token in UTF-8 format").toString(), e);
			}

			// Initialize parameters
			final String[] paths = { containerName, folder, "_$folder$" };

			// The folder is created as a zero-length PUT to container, encoded folder and
			// "_$folder$" in that order. This is the marker that listObjects hides and
			// deleteStorageObject removes.
			final Map<String, Object> headers = new HashMap<String, Object>();
			if (!(client instanceof ApacheHttpClient4)) {
				headers.put("Content-Length", "0");
			}

			execute(HttpMethod.PUT, Void.class, null, storageUrl, paths, null, headers, new ByteArrayInputStream(new byte[0]));

			return true;
		}
	}

	public final boolean deleteStorageObject(final String container, String name, final boolean isFolder) throws StorageServiceException {
		if (!isAuthenticated())
			throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.deleteStorageObject] OpenStackStorageService is not authenticated").toString());

		if (name == null || name.equals(""))
			throw new IllegalArgumentException(new StringBuilder("[OpenStackStorageService.deleteStorageObject] storage object name cannot be null or empty.").toString());

		try {
			name = CloudUtils.urlEncode(name);
		} catch (IOException e) {
			throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.deleteStorageObject] Failed to encode access token in UTF-8 format").toString(), e);
		}

		// A folder is removed by deleting only its marker object; objects stored inside it are not
		// touched by this call.
		final String[] paths;
		if (!isFolder) { // File
			paths = new String[] { container, name };
		} else { // Folder
			paths = new String[] { container, name, "_$folder$" };
		}

		execute(HttpMethod.DELETE, String.class, storageUrl, paths);

		return true;
	}

	public final boolean copyStorageObject(final String container, String fromObjectName, String toObjectName) throws StorageServiceException {
		if (!isAuthenticated())
			throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.copyStorageObject] OpenStackStorageService is not authenticated").toString());

		if (fromObjectName == null || fromObjectName.equals(""))
			throw new IllegalArgumentException(new StringBuilder("[OpenStackStorageService.copyStorageObject] storage object name (from) cannot be null or empty.").toString());
		if (toObjectName == null || toObjectName.equals(""))
			throw new IllegalArgumentException(new StringBuilder("[OpenStackStorageService.copyStorageObject] storage object name (to) cannot be null or empty.").toString());

		try {
			toObjectName = CloudUtils.urlEncode(toObjectName);
		} catch (IOException e) {
			throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.copyStorageObject] Failed to encode access token in UTF-8 format").toString(), e);
		}

		// Initialize parameters
		final String[] paths = { container, toObjectName };

		// The X-Copy-From header names the source; the PUT on the encoded destination name with an
		// empty body performs the copy on the server.
		final Map<String, Object> headers = new HashMap<String, Object>();
		// The source is sent as container/name in the header with the name URL-encoded, as is
		// the destination in the path.
		headers.put("X-Copy-From", new StringBuilder(container).append("/").append(encode(fromObjectName, "copyStorageObject")).toString());
		if (!(client instanceof ApacheHttpClient4)) {
			headers.put("Content-Length", "0");
		}

		execute(HttpMethod.PUT, Void.class, null, storageUrl, paths, null, headers, new ByteArrayInputStream(new byte[0]));

		return true;
	}

	public final InputStream getDownloadInputStream(final String container, String name) throws StorageServiceException {
		if (!isAuthenticated())
			throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.getDownloadInputStream] OpenStackStorageService is not authenticated").toString());

		if (name == null || name.equals(""))
			throw new IllegalArgumentException(new StringBuilder("[OpenStackStorageService.getDownloadInputStream] storage object name cannot be null or empty.").toString());

		try {
			name = CloudUtils.urlEncode(name);
		} catch (IOException e) {
			throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.getDownloadInputStream] Failed to encode access token in UTF-8 format").toString(), e);
		}

		// Initialize parameters
		final String[] paths = { container, name };

		// The response body is returned as an unread stream.
		final InputStream is = (InputStream) execute(HttpMethod.GET, InputStream.class, null, storageUrl, paths);

		return is;
	}

	public final String uploadFile(final String container, String name, final InputStream fis) throws StorageServiceException {
		if (!isAuthenticated())
			throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.uploadFile] OpenStackStorageService is not authenticated").toString());

		if (name == null || name.equals(""))
			throw new IllegalArgumentException(new StringBuilder("[OpenStackStorageService.uploadFile] storage object name cannot be null or empty.").toString());

		try {
			name = CloudUtils.urlEncode(name);
		} catch (IOException e) {
			throw new StorageServiceException(new StringBuilder("[OpenStackStorageService.uploadFile] Failed to encode access token in UTF-8 format").toString(), e);
		}

		// Initialize parameters
		final String[] paths = { container, name };

		// Upload file
		final String entityEtag = (String) execute(HttpMethod.PUT, String.class, null, storageUrl, paths, null, null, fis);

		// Whatever String execute yields for the upload PUT is returned as is.
		return entityEtag;
	}

	/** The storage URL of the current region (set by fetchUserData). */
	public final String getStorageUrl() {
		return storageUrl;
	}

	/** Uploads one object to path in the container at containerUrl. */
	public final String uploadObject(final String containerUrl, final String path, final InputStream is) throws StorageServiceException {
		// The whole path is URL-encoded as one segment and sent to the given container URL instead
		// of storageUrl.
		final String[] paths = { encode(path, "uploadObject") };
		return (String) execute(HttpMethod.PUT, String.class, null, containerUrl, paths, null, null, is);
	}

	/** Uploads one segment of a large object; the segment tells its name and the bytes sent. */
	public final SegmentInfo uploadSegment(final String containerUrl, final String path, final InputStream is) throws StorageServiceException {
		// A one-element array lets the anonymous stream update the count. Both read overloads add
		// only the bytes actually returned, so end-of-stream (-1) adds nothing.
		final long[] count = { 0 };
		InputStream counted = new java.io.FilterInputStream(is) {
			@Override
			public int read() throws IOException {
				int b = super.read();
				if (b >= 0) count[0]++;
				return b;
			}
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0) count[0] += n;
				return n;
			}
		};
		uploadObject(containerUrl, path, counted);
		// The count is the number of bytes read from the wrapped stream while the upload ran.
		return new SegmentInfo(path, count[0]);
	}

	/** Writes the manifest at path that joins the segments stored under path + "/" (in name order). */
	public final void uploadManifest(final String containerUrl, final String path) throws StorageServiceException {
		// The container is the last segment of the URL, so a containerUrl ending in "/backups"
		// gives "backups".
		final String container = containerUrl.substring(containerUrl.lastIndexOf('/') + 1);
		final Map<String, Object> headers = new HashMap<String, Object>();
		// For container "backups" and path "big.bin", the header is "backups/" followed by the
		// encoded form of "big.bin/". The segments joined are those whose names start with that
		// text.
		headers.put("X-Object-Manifest", container + "/" + encode(path + "/", "uploadManifest"));
		if (!(client instanceof ApacheHttpClient4)) {
			headers.put("Content-Length", "0");
		}
		final String[] paths = { encode(path, "uploadManifest") };
		execute(HttpMethod.PUT, Void.class, null, containerUrl, paths, null, headers, new ByteArrayInputStream(new byte[0]));
	}

	/**
	 * This sets UTC on the format passed in, and cuts the fraction to three digits before parsing.
	 * SimpleDateFormat reads the whole digit run as milliseconds, so ".123456" would otherwise add
	 * 123456 ms; it becomes ".123". Values without a dot, or with three or fewer fraction digits,
	 * are parsed unchanged.
	 */
	private static Date parseUtc(final SimpleDateFormat sdf, final String value) throws ParseException {
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		final int dot = value.indexOf('.');
		return sdf.parse(dot >= 0 && value.length() > dot + 4 ? value.substring(0, dot + 4) : value);
	}

	/**
	 * Wraps an encoding IOException in a StorageServiceException naming the calling method and the
	 * value.
	 */
	private static String encode(final String name, final String method) throws StorageServiceException {
		try {
			return CloudUtils.urlEncode(name);
		} catch (IOException e) {
			throw new StorageServiceException("[OpenStackStorageService." + method + "] Failed to encode " + name, e);
		}
	}

	/**
	 * The contentType argument is not passed on; AuthTokenRequest gets null and sets octet-stream
	 * itself for a PUT that carries a stream.
	 */
	@Override
	protected AbstractRequest createRequest(final HttpMethod method, final String baseUrl, final String relativePath, final Map<String, Object> params, final Map<String, Object> headers, final InputStream entity, final MediaType contentType) {
		return new AuthTokenRequest(this, method, baseUrl, relativePath, params, headers, entity, null);
	}

	/**
	 * Returns the same credentials object as getCredentials, so callers see the OpenStack
	 * authenticator.
	 */
	@Override
	public Authenticator getAuthenticator() {
		return getCredentials();
	}
}
