/*
 * Stores files in Google Drive through the Drive v2 client, resolving each "/"-separated path by
 * walking from the Drive "root" alias through the top-folder segments and then the path segments,
 * one child-name query per step. Folder ids found on the way are memoised in folderIds, and entry
 * attributes in an LRU cache; delete and rename drop both for the affected subtree through forget.
 * Writes go through UploadRequest streams drained by GDriveUploadTask on a daemon thread, and
 * unkeyed local files go up by resumable upload. Listings are read from Drive in full and then
 * served from GDriveCache. The static consent flow needs getAuthUrl before getRefreshToken.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.CachingCloudManager;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.GDriveAccessInfo;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.cbs.UploadRequest;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Google Drive destination on the Drive v2 API. Paths are "/"-separated below the configured top
 * folder; each name is looked up among the children of its parent folder. Streams written to the
 * destination are uploaded by a GDriveUploadTask on its own thread, while folder listings are read
 * from Drive and served through the local listing cache (GDriveCache).
 * The same class serves the names GDriveManager, GoogleDriveManager and GoogleDriveStorage.
 */
public class GDriveCloudManager extends CachingCloudManager
{
    /**
     * folderId tells folders from files by this type, and insertFolder gives it to every folder it
     * creates.
     */
    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    /**
     * Used only when neither the access info nor TOKEN_URL_PROPERTY names a token endpoint.
     */
    private static final String GOOGLE_TOKEN_URL = "https://oauth2.googleapis.com/token";
    /** Settings (system properties, also read from afc.opt) naming the Drive API root and token URL when the access info names none. */
    public static final String SERVICE_URL_PROPERTY = "com.ixdaria.afc.cloud.gdrive.serviceUrl";
    public static final String TOKEN_URL_PROPERTY = "com.ixdaria.afc.cloud.gdrive.tokenUrl";
    /** Files at least this long are sent by resumable upload, in chunks of this size. */
    static final int RESUMABLE_CHUNK = MediaHttpUploader.MINIMUM_CHUNK_SIZE;

    /**
     * Source of the top folder, credentials, proxy and endpoint overrides; getAccessInfo hands it
     * out as it is.
     */
    private final GDriveAccessInfo config;
    final Drive drive;
    /**
     * The buffer size every UploadRequest made by getOutputStream gets.
     */
    final int bufferSize;
    /** Attributes of uploaded and looked-up entries by full path. */
    final Map<String, FileAttribute> cache = Collections.synchronizedMap(new LinkedHashMap<String, FileAttribute>(256, 0.75f, true) {
        // The map is access-ordered (third constructor argument true), so each get moves an entry
        // to the end; the put that makes the size 4097 drops the least recently used entry,
        // keeping at most 4096.
        protected boolean removeEldestEntry(Map.Entry<String, FileAttribute> eldest)
        {
            return size() > 4096;
        }
    });
    /**
     * Filled and emptied through addUploadTask and removeUploadTask; it is synchronized because
     * upload threads change it.
     */
    final Set<Runnable> uploadTasks = Collections.synchronizedSet(new HashSet<Runnable>());
    /**
     * Keys are paths from the Drive root that include the top folder, e.g. top "Backup" and path
     * "a/b" give "/Backup/a/b". Entries leave only through forget.
     */
    private final Map<String, String> folderIds = Collections.synchronizedMap(new HashMap<String, String>());
    private final GDriveCache listingCache;
    /**
     * userId and userDisplayName stay null until loadAbout runs; a null userId means the account
     * has not been read yet.
     */
    private String userId;
    private String userDisplayName;

    public GDriveCloudManager(GDriveAccessInfo config, java.io.File rootDir, FileCacheFactory fileCacheFactory, CloudSettings settings, CloseableSink closeables)
    {
        super(rootDir, fileCacheFactory, settings, closeables);
        this.config = config;
        this.bufferSize = 1024 * 1024;

        // The credential and the Drive client share this transport, so token refreshes also go
        // through the proxy.
        HttpTransport transport = createHttpTransport(config.getProxyInfo());
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // Precedence: the access info, then the system property, then Google's own endpoint.
        String tokenUrl = config.getTokenUrl() != null ? config.getTokenUrl() : System.getProperty(TOKEN_URL_PROPERTY, GOOGLE_TOKEN_URL);
        // The credential holds only a refresh token; the library fetches an access token from
        // tokenUrl when the first request is sent, and it needs non-null client id and secret,
        // hence nvl.
        Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod()).setTransport(transport).setJsonFactory(jsonFactory)
            .setTokenServerEncodedUrl(tokenUrl)
            .setClientAuthentication(new ClientParametersAuthentication(nvl(config.getClientId()), nvl(config.getClientSecret()))).build();
        credential.setRefreshToken(config.getRefreshToken());

        Drive.Builder builder = new Drive.Builder(transport, jsonFactory, credential).setApplicationName("cbs");
        // Without an override the builder keeps the library's default Drive root URL.
        String serviceUrl = config.getServiceUrl() != null ? config.getServiceUrl() : System.getProperty(SERVICE_URL_PROPERTY);
        if (serviceUrl != null) {
            builder.setRootUrl(serviceUrl);
        }
        drive = builder.build();

        // The identity hash in hex gives each instance its own listing-cache folder under rootDir,
        // or under java.io.tmpdir when rootDir is null.
        java.io.File cacheDir = new java.io.File(rootDir != null ? rootDir : new java.io.File(System.getProperty("java.io.tmpdir")), "gdrive-cache-" + Integer.toHexString(System.identityHashCode(this)));
        listingCache = new GDriveCache(this, this, GDriveFolderIterator.class, cacheDir);
    }

    private static String nvl(String s)
    {
        return s == null ? "" : s;
    }

    /**
     * A transport through the given HTTP proxy, or a direct one when there is none.
     */
    static HttpTransport createHttpTransport(ProxyInfo proxyInfo)
    {
        // A null proxy, or one with a null or empty host, means a direct connection.
        if (proxyInfo == null || proxyInfo.getHost() == null || proxyInfo.getHost().length() == 0) {
            return new NetHttpTransport();
        }
        return new NetHttpTransport.Builder().setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyInfo.getHost(), proxyInfo.getPort()))).build();
    }

    public IAccessInfo getAccessInfo()
    {
        return config;
    }

    public String getRootPath()
    {
        return config.getTopDir();
    }

    // ------------------------------------------------------------------ requests

    /**
     * Request options shared by every call: no gzip of request bodies.
     */
    static void prepareRequest(AbstractGoogleClientRequest<?> request)
    {
        // Called on every request sent through executeRequest and on the media requests that
        // bypass it.
        request.setDisableGZipContent(true);
    }

    Object executeRequest(AbstractGoogleClientRequest<?> request) throws IOException
    {
        // The result is untyped, so each caller casts it to the response model its request yields.
        prepareRequest(request);
        return request.execute();
    }

    /**
     * Waits 2^(n-1) seconds before the n-th retry; the first attempt does not wait.
     */
    void waitForRetry(int iRetry)
    {
        // A retry count of zero or below returns at once.
        if (iRetry <= 0) {
            return;
        }
        try {
            // The exponent is capped at 5: retry 1 waits 1000 ms, retry 3 waits 4000 ms, and retry
            // 6 or later waits 32000 ms. An interrupt ends the wait early and the flag is set
            // again for the caller.
            Thread.sleep(1000L << Math.min(iRetry - 1, 5));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void addUploadTask(Runnable task)
    {
        uploadTasks.add(task);
    }

    void removeUploadTask(Runnable task)
    {
        uploadTasks.remove(task);
    }

    void logInfo(String module, String message)
    {
        settings.fireInfoEvent("[" + module + "] " + message);
    }

    public String joinPath(String parent, String name)
    {
        // An empty or null parent yields the bare name, and a parent ending in "/" gets no second
        // slash: ("a/", "b") and ("a", "b") both give "a/b".
        if (parent == null || parent.length() == 0) {
            return name;
        }
        return parent.endsWith("/") ? parent + name : parent + "/" + name;
    }

    private CloudException error(String module, String path, IOException e)
    {
        // CloudException extends IOException; one that is already built is passed on as it is, so
        // its message is not wrapped twice.
        if (e instanceof CloudException) {
            return (CloudException) e;
        }
        String msg = "[GDriveManager." + module + "] Failed for path '" + path + "'";
        // For HTTP failures the status code and message go into the text; for other failures the
        // exception class and message do.
        if (e instanceof HttpResponseException) {
            HttpResponseException he = (HttpResponseException) e;
            msg += " (HTTP code " + he.getStatusCode() + ": " + he.getStatusMessage() + ")";
        } else {
            msg += " (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")";
        }
        return new CloudException(msg, e);
    }

    // ------------------------------------------------------------------ path resolution

    static String quote(String s)
    {
        // Backslashes are escaped before apostrophes so the backslashes added for apostrophes are
        // not doubled: O'Neil becomes 'O\'Neil'.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private File findChild(String parentId, String name) throws IOException
    {
        // Matches the exact title inside one parent and skips trashed entries.
        Drive.Files.List list = drive.files().list().setQ("title = " + quote(name) + " and " + quote(parentId) + " in parents and trashed = false");
        FileList fl = (FileList) executeRequest(list);
        List<File> items = fl.getItems();
        // Drive allows several children with the same title, and only the first match is used.
        return items == null || items.isEmpty() ? null : items.get(0);
    }

    private File insertFolder(String parentId, String name) throws IOException
    {
        File body = new File();
        body.setTitle(name);
        body.setMimeType(FOLDER_MIME_TYPE);
        body.setParents(Arrays.asList(new ParentReference().setId(parentId)));
        return (File) executeRequest(drive.files().insert(body));
    }

    private static List<String> split(String path)
    {
        // Empty segments are dropped, so "/a//b/" gives [a, b], and null gives an empty list.
        List<String> parts = new ArrayList<String>();
        if (path != null) {
            for (String s : path.split("/")) {
                if (s.length() > 0) {
                    parts.add(s);
                }
            }
        }
        return parts;
    }

    /**
     * Drive id of the folder at path below the top folder, or null when it does not exist (and
     * create is false).
     */
    private String folderId(String path, boolean create) throws IOException
    {
        // The walk covers the top-folder segments first, so each path is resolved below the
        // configured top folder.
        List<String> parts = split(config.getTopDir());
        parts.addAll(split(path));
        String id = "root";
        StringBuilder sofar = new StringBuilder();
        for (String name : parts) {
            sofar.append('/').append(name);
            String key = sofar.toString();
            // A memoised id skips the Drive query for that step.
            String known = folderIds.get(key);
            if (known != null) {
                id = known;
                continue;
            }
            File f = findChild(id, name);
            if (f == null) {
                // When create is false, the first missing segment ends the walk with null. When it
                // is true, the missing folder is inserted and the walk goes on from it.
                if (!create) {
                    return null;
                }
                f = insertFolder(id, name);
            } else if (!FOLDER_MIME_TYPE.equals(f.getMimeType())) {
                throw new IOException("'" + key + "' is a file, not a folder");
            }
            // An empty path with an empty top folder skips the loop and returns "root".
            id = f.getId();
            folderIds.put(key, id);
        }
        return id;
    }

    private GDriveFileAttribute lookup(String path, String name) throws IOException
    {
        String full = joinPath(path, name);
        FileAttribute cached = cache.get(full);
        // The instanceof test also covers a missing entry, which falls through to a Drive lookup.
        if (cached instanceof GDriveFileAttribute) {
            return (GDriveFileAttribute) cached;
        }
        // A missing parent folder ends the lookup before any child query is sent.
        String parentId = folderId(path, false);
        if (parentId == null) {
            return null;
        }
        File f = findChild(parentId, name);
        if (f == null) {
            return null;
        }
        // The parent id kept in the attribute lets renameTo tell whether the parent changes.
        GDriveFileAttribute attr = new GDriveFileAttribute(parentId, f, full, name);
        cache.put(full, attr);
        return attr;
    }

    private void forget(String full)
    {
        // Iterating a synchronized map's key set needs its lock. The trailing "/" keeps siblings:
        // forgetting "a/b" removes "a/b/c" but not "a/bc".
        synchronized (cache) {
            cache.remove(full);
            String under = full.endsWith("/") ? full : full + "/";
            cache.keySet().removeIf(k -> k.startsWith(under));
        }
        synchronized (folderIds) {
            // The key is built the same way folderId builds it: top "X/Y" and full "a/b" give
            // "/X/Y/a/b"; with no top folder the prefix is "/", which is dropped, giving "/a/b".
            String prefix = "/" + String.join("/", split(config.getTopDir()));
            String key = (prefix.equals("/") ? "" : prefix) + "/" + String.join("/", split(full));
            // The folder's own id and the ids of every folder below it go.
            folderIds.keySet().removeIf(k -> k.equals(key) || k.startsWith(key + "/"));
        }
    }

    // ------------------------------------------------------------------ CloudManager

    public FolderIterator<FileAttribute> list(String path, boolean compressed, boolean encrypted) throws CloudException
    {
        try {
            // For a missing folder the iterator gets no list request.
            String id = folderId(path, false);
            GDriveFolderIterator live = new GDriveFolderIterator(id, path, false, false, false,
                id == null ? null : drive.files().list().setQ(quote(id) + " in parents and trashed = false"));
            live.setCloudManager(this);
            List<FileAttribute> entries = new ArrayList<FileAttribute>();
            // The whole live listing is read into memory and stored first, so the iterator
            // returned reads from the listing cache, not from Drive.
            while (live.hasNext()) {
                FileAttribute a = live.nextAttribute();
                if (a != null) {
                    entries.add(a);
                }
            }
            listingCache.store(path, entries);
            return listingCache.createFolderIterator(this, path, compressed, encrypted);
        } catch (IOException e) {
            throw error("list", path, e);
        }
    }

    protected FileAttribute getFileAttribute(String path, String name, FileSystemObjectType type, boolean compressed, boolean encrypted) throws CloudException
    {
        try {
            return lookup(path, name);
        } catch (IOException e) {
            throw error("getFileAttribute", joinPath(path, name), e);
        }
    }

    public InputStream getInputStream(String path, String name) throws CloudException
    {
        String full = joinPath(path, name);
        try {
            GDriveFileAttribute attr = lookup(path, name);
            // A folder is refused the same way as a missing entry.
            if (attr == null || attr.getFileSystemObjectType() != FileSystemObjectType.FILE) {
                throw new CloudException("[GDriveManager.openInputStream] File '" + full + "' does not exist");
            }
            // A download URL is fetched through the Drive request factory, so the credential's
            // authorization still applies; otherwise the file's media is fetched by id.
            if (attr.getDownloadUrl() != null && attr.getDownloadUrl().length() > 0) {
                return drive.getRequestFactory().buildGetRequest(new GenericUrl(attr.getDownloadUrl())).execute().getContent();
            }
            Drive.Files.Get get = drive.files().get(attr.getFileId());
            prepareRequest(get);
            return get.executeMediaAsInputStream();
        } catch (IOException e) {
            throw error("openInputStream", full, e);
        }
    }

    /**
     * The returned stream feeds a GDriveUploadTask running on its own thread; close() waits for
     * the upload and throws its error. An existing file of the same name is replaced once the
     * upload has succeeded.
     */
    public OutputStream getOutputStream(String path, String name) throws CloudException
    {
        String full = joinPath(path, name);
        try {
            String parentId = folderId(path, true);
            // The file being replaced is found before the upload starts, so the thread can delete
            // it afterwards.
            final File old = findChild(parentId, name);
            // Dropping the cached attribute keeps lookups from returning the old file's data while
            // the upload runs.
            cache.remove(full);
            final UploadRequest request = new UploadRequest(bufferSize);
            final GDriveUploadTask task = new GDriveUploadTask(this, request, name, parentId, full);
            Thread t = new Thread(threadGroup, new Runnable() {
                public void run()
                {
                    try {
                        task.run();
                        // The old file is deleted only when the upload recorded no exception;
                        // after a failed upload it stays in place.
                        if (old != null && request.getException() == null) {
                            executeRequest(drive.files().delete(old.getId()));
                        }
                    } catch (IOException e) {
                        // A failed deletion becomes the request's exception, so the writer gets it
                        // when it closes the stream.
                        request.setException(error("replace", full, e));
                    } finally {
                        // done() runs in a finally block, so a close that waits on the request is
                        // released even when the task throws.
                        request.done();
                    }
                }
            }, "GDriveUpload-" + name);
            t.setDaemon(true);
            t.start();
            return request.getOutputStream();
        } catch (IOException e) {
            throw error("openOutputStream", full, e);
        }
    }

    /**
     * A local file stored as it is (no key) goes up by resumable upload: the content is sent in
     * chunks of RESUMABLE_CHUNK bytes, each chunk resent on its own after a failure.
     */
    public boolean upload(String localFile, String path, String name, String key) throws CloudException
    {
        // Keyed uploads take the superclass path.
        if (key != null && key.length() > 0) {
            return super.upload(localFile, path, name, key);
        }
        String full = joinPath(path, name);
        // mimeType is never set here, so every upload goes as application/octet-stream.
        String mimeType = null;
        try {
            String parentId = folderId(path, true);
            File old = findChild(parentId, name);
            File body = new File();
            body.setTitle(name);
            body.setMimeType(mimeType != null ? mimeType : "application/octet-stream");
            body.setParents(Arrays.asList(new ParentReference().setId(parentId)));
            Drive.Files.Insert insert = drive.files().insert(body, new FileContent(body.getMimeType(), new java.io.File(localFile)));
            // Conversion off keeps the bytes as they are instead of turning them into a Google
            // document format.
            insert.setConvert(false);
            prepareRequest(insert);
            MediaHttpUploader uploader = insert.getMediaHttpUploader();
            // With direct upload off, the library uses the resumable protocol.
            uploader.setDirectUploadEnabled(false);
            uploader.setChunkSize(RESUMABLE_CHUNK);
            File f = insert.execute();
            // The old file is removed only after the new one has been inserted, so a failed upload
            // leaves it in place.
            if (old != null) {
                executeRequest(drive.files().delete(old.getId()));
            }
            cache.put(full, new GDriveFileAttribute(parentId, f, full, name));
            return true;
        } catch (IOException e) {
            throw error("upload", full, e);
        }
    }

    public boolean exists(String path, String name) throws CloudException
    {
        // The UNKNOWN type means folders count as existing too.
        return getFileAttribute(path, name, FileSystemObjectType.UNKNOWN, false, false) != null;
    }

    /**
     * Deletes the entry for good (not to the trash); a folder goes with everything in it.
     */
    public boolean delete(String path, String name) throws CloudException
    {
        String full = joinPath(path, name);
        try {
            GDriveFileAttribute attr = lookup(path, name);
            if (attr == null) {
                return false;
            }
            executeRequest(drive.files().delete(attr.getFileId()));
            // Drive removes a folder's children with it, so the cached attributes and folder ids
            // below it are dropped as well.
            forget(full);
            return true;
        } catch (IOException e) {
            throw error("delete", full, e);
        }
    }

    public boolean deleteFile(String path, String name) throws CloudException
    {
        return delete(path, name);
    }

    public boolean deleteFolder(String path, String name) throws CloudException
    {
        return delete(path, name);
    }

    public boolean mkdirs(String path) throws CloudException
    {
        try {
            // With create true, folderId either returns an id or throws, so this yields true or an
            // exception.
            return folderId(path, true) != null;
        } catch (IOException e) {
            throw error("mkdirs", path, e);
        }
    }

    /**
     * Renames in place, or moves to another parent folder, keeping the Drive file id.
     */
    public boolean renameTo(String oldPath, String oldName, String newPath, String newName) throws CloudException
    {
        String full = joinPath(oldPath, oldName);
        try {
            GDriveFileAttribute attr = lookup(oldPath, oldName);
            if (attr == null) {
                return false;
            }
            // The target folder is created when it is missing.
            String newParentId = folderId(newPath, true);
            File patch = new File();
            patch.setTitle(newName);
            Drive.Files.Patch req = drive.files().patch(attr.getFileId(), patch);
            // A patch that only renames leaves the parents alone; a changed parent adds the new
            // one and removes the old one in the same request.
            if (!newParentId.equals(attr.getParentFileId())) {
                req.setAddParents(newParentId).setRemoveParents(attr.getParentFileId());
            }
            executeRequest(req);
            // Only the old path is forgotten; the new path is cached the next time it is looked
            // up.
            forget(full);
            return true;
        } catch (IOException e) {
            throw error("rename", full, e);
        }
    }

    public boolean moveFile(String from, String to) throws CloudException
    {
        // Both paths are split at their last "/" into parent folder and name.
        return renameTo(parentOf(from), nameOf(from), parentOf(to), nameOf(to));
    }

    public boolean copyFile(String from, String to) throws CloudException
    {
        try {
            GDriveFileAttribute attr = lookup(parentOf(from), nameOf(from));
            if (attr == null) {
                return false;
            }
            File body = new File();
            body.setTitle(nameOf(to));
            // The target folder is created when it is missing; the copy is not added to the
            // attribute cache.
            body.setParents(Arrays.asList(new ParentReference().setId(folderId(parentOf(to), true))));
            executeRequest(drive.files().copy(attr.getFileId(), body));
            return true;
        } catch (IOException e) {
            throw error("copy", from, e);
        }
    }

    public long lastModified(String path, String name)
    {
        try {
            FileAttribute a = lookup(path, name);
            // A missing entry gives 0.
            return a == null ? 0L : a.getLastModified();
        } catch (IOException e) {
            // The interface declares no checked exception for this call, so the CloudException
            // goes out wrapped in an UncheckedIOException.
            throw new UncheckedIOException(error("lastModified", joinPath(path, name), e));
        }
    }

    public void setLastModified(String path, String name, long time) throws CloudException
    {
        String full = joinPath(path, name);
        try {
            GDriveFileAttribute attr = lookup(path, name);
            if (attr == null) {
                throw new CloudException("[GDriveManager.setLastModified] '" + full + "' does not exist");
            }
            File patch = new File();
            patch.setModifiedDate(new DateTime(time));
            // setModifiedDate(true) makes Drive take the date from the request body.
            executeRequest(drive.files().patch(attr.getFileId(), patch).setSetModifiedDate(true));
            // Dropping the cached attribute makes the next lookup read the new date.
            cache.remove(full);
        } catch (IOException e) {
            throw error("setLastModified", full, e);
        }
    }

    private static String parentOf(String full)
    {
        // "a/b/c" gives "a/b" here and "c" from nameOf; a path with no "/" gives "" here and the
        // whole string from nameOf.
        int i = full.lastIndexOf('/');
        return i < 0 ? "" : full.substring(0, i);
    }

    private static String nameOf(String full)
    {
        return full.substring(full.lastIndexOf('/') + 1);
    }

    // ------------------------------------------------------------------ account

    /** The consent flow of the last authorisation URL handed out, for the code that comes back. */
    private static GDriveAuthorization authorization;

    /**
     * The client id is not used; every client gets the application name.
     */
    public static String getDefaultTopDir(String clientId)
    {
        return com.alrero.backup.BackupOptions.getAppName();
    }

    /**
     * The consent page URL for the OAuth client; the code the user brings back from it is traded
     * by getRefreshToken.
     */
    public static synchronized String getAuthUrl(String clientId, String clientSecret, ProxyInfo proxyInfo)
    {
        // Each call replaces the pending flow, so only a code from the latest consent page can be
        // traded.
        authorization = new GDriveAuthorization(clientId, clientSecret, proxyInfo);
        return authorization.authorizationUrl;
    }

    /**
     * Trades the code from the consent page of the last getAuthUrl for a refresh token. The flow
     * uses its own redirect URI.
     */
    public static synchronized String getRefreshToken(String redirectUri, String authCode) throws CloudException
    {
        // getAuthUrl must run first. The redirectUri argument is not used.
        if (authorization == null) {
            throw new CloudException("[GDriveManager.getRefreshToken] No authorisation in progress");
        }
        return authorization.exchangeAuthCode(authCode);
    }

    private void loadAbout() throws CloudException
    {
        // The account is read once; after a successful read, later calls return the stored values
        // without a request.
        if (userId != null) {
            return;
        }
        try {
            About about = (About) executeRequest(drive.about().get());
            // The Drive permission id serves as the user id.
            userId = about.getPermissionId();
            userDisplayName = about.getName();
        } catch (IOException e) {
            throw error("about", "", e);
        }
    }

    public String getUserId() throws CloudException
    {
        loadAbout();
        return userId;
    }

    public String getUserDisplayName() throws CloudException
    {
        loadAbout();
        return userDisplayName;
    }
}
