/*
 * Maps OneDrive file operations onto Live REST API calls and turns the JSON replies into
 * StorageObject, UserInfo, chunk or stream results. The operations check isAuthenticated before
 * sending anything (getObjectsChunk does so through listObjects). They then call the request
 * helper with an HTTP method, a result type, the service root and path segments. In those segments
 * an object id, or "me" and "skydrive" for the root, forms the path. The createRequest override
 * builds requests as FileUploadRequest objects, and dates in replies are parsed with one fixed
 * pattern. Listing can run in chunks: getObjectsChunk asks for one item more than it keeps, so
 * StorageObjectsChunk can tell whether more remain.
 */
package com.ixdaria.afc.cloud.restclient;

import com.alrero.backup.StorageException;
import com.alrero.backupcmd.HttpMethod;
import com.ixdaria.afc.cloud.AbstractRemoteAccessInfo;
import com.ixdaria.afc.cloud.restclient.entity.onedrive.EmailsEntity;
import com.ixdaria.afc.cloud.restclient.entity.onedrive.ListOfStorageObjectEntity;
import com.ixdaria.afc.cloud.restclient.entity.onedrive.StorageObjectEntity;
import com.ixdaria.afc.cloud.restclient.entity.onedrive.UserDataEntity;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public final class OneDriveStorageService extends AbstractStorageService
{
    /** The Live API root; the setting com.ixdaria.afc.cloud.onedrive.serviceUrl points it elsewhere (a local stand-in). */
    static String serviceUrl()
    {
        // Read on every call, so a changed system property takes effect on the next request
        // without building a new service.
        return System.getProperty("com.ixdaria.afc.cloud.onedrive.serviceUrl", "https://apis.live.net/v5.0/");
    }

    public OneDriveStorageService(OAuthSession authenticator, AbstractRemoteAccessInfo accessInfo)
    {
        super(authenticator, accessInfo);
    }

    @Override
    final public MediaType getMediaType()
    {
        return MediaType.APPLICATION_JSON_TYPE;
    }

    /**
     * Get user data
     * @return
     * @throws StorageException
     */
    final public UserInfo getUserData() throws StorageException
    {
        // The check comes before any request, so an unauthenticated service makes no network call
        // and throws StorageException instead.
        if(!this.isAuthenticated())
            throw new StorageException("[OneDriveStorageService.getUserData] " +
                    "OneDriveStorageService is not authenticated");

        // The single segment "me" addresses the signed-in user.
        final UserDataEntity entity = request(HttpMethod.GET, UserDataEntity.class,
                                              serviceUrl(),
                                              new String[]{"me"});

        // The anonymous UserInfo keeps a reference to this entity and reads it on each getter
        // call; no further request is made.
        return new UserInfo()
        {
            // wrap entity
            private UserDataEntity userData = entity;

            @Override
            public String getId()
            {
                return userData.getId();
            }

            @Override
            public String getDisplayName()
            {
                // The display name falls back in order. First comes the account email whenever an
                // emails object exists, even if that email is null. Next comes the name, and last
                // the first and last names joined by a space, where a missing part prints as
                // "null".
                EmailsEntity entity = userData.getEmails();
                if(entity != null)
                    return entity.getAccountEmail();

                if(userData.getName() != null)
                    return userData.getName();

                return userData.getFirst_name() + " " + userData.getLast_name();
            }
        };
    }

    /**
     * get detail of a storage object
     * @param objectId
     * @return
     * @throws StorageException
     */
    final public StorageObject getObjectDetail(String objectId) throws StorageException
    {
        if(!this.isAuthenticated())
            throw new StorageException("[OneDriveStorageService.getObjectDetail] " +
                    "OneDriveStorageService is not authenticated");

        // A null or empty id selects the root folder through "me" and "skydrive"; any other id is
        // the single path segment.
        StorageObjectEntity entity = request(HttpMethod.GET, StorageObjectEntity.class,
                                             serviceUrl(),
                                             objectId == null || objectId.equals("") ?
                                                     new String[]{"me", "skydrive"} : new String[]{objectId});

        StorageObject object;

        try
        {
            // A new formatter is made per call because SimpleDateFormat keeps mutable parse state
            // and is not thread-safe. The trailing Z expects a numeric zone offset such as +0000,
            // and a value in another form raises ParseException. A missing created or updated time
            // gives a null Date rather than an error.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

            // Here and in listObjects both "folder" and "album" types count as folders. The others check only
            // "folder".
            object = new StorageObject(entity.getName(),
                                          entity.getId(),
                                          entity.getParent_id(),
                                          entity.getType().equals("folder") || entity.getType().equals("album"),
                                          entity.getSize(),
                                          entity.getCreated_time() == null? null :
                                                                    sdf.parse(entity.getCreated_time()),
                                          entity.getUpdated_time() == null? null :
                                                                    sdf.parse(entity.getUpdated_time()));
        }
        catch(ParseException e)
        {
            String sErrorMsg = "[OneDriveStorageService.getObjectDetail] " +
                                "Fail to parse date of object: " + entity.getName() +
                                ", object id: " + (String) null +
                                ", created date: " + entity.getCreated_time() +
                                ", updated date: " + entity.getUpdated_time();

            if(debugEnabled) System.out.println(sErrorMsg);
            throw new StorageException(sErrorMsg, e);
        }

        return object;
    }

    final public StorageObjectsChunk getObjectsChunk(String parentId, int currentOffset) throws StorageException
    {
        // Asks for CHUNK_SIZE + 1 = 501 items. If all 501 come back, StorageObjectsChunk drops the
        // extra one, keeps 500 and marks the listing incomplete.
        final int CHUNK_SIZE = 500;

        Map<String,Object> parameters = new HashMap<String,Object>();

        parameters.put("limit", String.valueOf(CHUNK_SIZE + 1));
        parameters.put("offset", String.valueOf(currentOffset));

        // Limit and offset go in as strings through the parameter map, and listObjects does the
        // authentication check.
        List<StorageObject> objects = listObjects(parentId, parameters);

        // Example: offset 1000 with 501 items returned gives 500 objects, an incomplete listing
        // and next offset 1500. If 42 come back, the chunk holds 42 objects and is complete.
        return new StorageObjectsChunk(currentOffset, CHUNK_SIZE, objects);
    }

    /**
     * List storage objects, depends on query, of the parent specified
     * @param parentId
     * @return
     * @throws StorageException
     */
    final public List<StorageObject> listObjects(String parentId, Map<String, Object> parameters) throws StorageException
    {
        if(!this.isAuthenticated())
            throw new StorageException("[OneDriveStorageService.listObjects] " +
                    "OneDriveStorageService is not authenticated");

        String[] objectPath;
        // A null or empty parentId lists the root through "me", "skydrive", "files"; any other id
        // lists its children through "files".
        if(parentId == null || parentId.equals(""))
            objectPath = new String[]{"me", "skydrive", "files"};
        else
            objectPath = new String[]{parentId, "files"};

        // The parameter map goes with the request unchanged; from getObjectsChunk it holds limit
        // and offset.
        final ListOfStorageObjectEntity entity = request(HttpMethod.GET, ListOfStorageObjectEntity.class, null,
                                                        serviceUrl(),
                                                        objectPath, parameters);

        List<StorageObject> objectList = new ArrayList<StorageObject>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        // One unparseable date aborts the whole listing with a StorageException, and no partial
        // list is returned. An empty data array gives an empty list.
        for(StorageObjectEntity objectEntity : entity.getData())
        {
            try
            {
                objectList.add(new StorageObject(objectEntity.getName(),
                                objectEntity.getId(),
                                objectEntity.getParent_id(),
                                objectEntity.getType().equals("folder") || objectEntity.getType().equals("album"),
                                objectEntity.getSize(),
                                objectEntity.getCreated_time() == null? null :
                                                                        sdf.parse(objectEntity.getCreated_time()),
                                objectEntity.getUpdated_time() == null? null :
                                                                        sdf.parse(objectEntity.getUpdated_time())));
            }
            catch(ParseException e)
            {
                String sErrorMsg = "[OneDriveStorageService.listObjects] " +
                        "Fail to parse date, created date: " + objectEntity.getCreated_time() +
                        ", updated date: " + objectEntity.getUpdated_time();

                // The message is printed only when debugEnabled, but the exception is thrown
                // either way.
                if(debugEnabled) System.out.println(sErrorMsg);
                throw new StorageException(sErrorMsg, e);
            }
        }

        return objectList;
    }

    /**
     * Delete a storage object.
     * @param objectId
     * @throws StorageException
     */
    final public void deleteStorageObject(String objectId) throws StorageException
    {
        if(!this.isAuthenticated())
            throw new StorageException("[OneDriveStorageService.deleteStorageObject] " +
                    "OneDriveStorageService is not authenticated");

        // The result is discarded; success means returning without an exception.
        request(HttpMethod.DELETE, Void.class,
                serviceUrl(),
                new String[]{objectId});
    }

    /**
     * Update name of a storage object.
     * @param objectId
     * @param newName
     * @return
     * @throws StorageException
     */
    final public StorageObject updateObjectName(String objectId, String newName) throws StorageException
    {
        if(!this.isAuthenticated())
            throw new StorageException("[OneDriveStorageService.updateObjectName] " +
                    "OneDriveStorageService is not authenticated");

        StorageObjectEntity entity;

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("name",newName);

        // PUT to the object id with the new name in the parameter map. The reply describes the
        // renamed object and is converted as in getObjectDetail.
        entity = request(HttpMethod.PUT, StorageObjectEntity.class, null,
                         serviceUrl(),
                         new String[]{objectId}, parameters);

        StorageObject object;

        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

            object = new StorageObject(entity.getName(),
                                           entity.getId(),
                                           entity.getParent_id(),
                                           entity.getType().equals("folder"),
                                           entity.getSize(),
                                           entity.getCreated_time() == null? null :
                                                                     sdf.parse(entity.getCreated_time()),
                                           entity.getUpdated_time() == null? null :
                                                                     sdf.parse(entity.getUpdated_time()));
        }
        catch(ParseException e)
        {
            String sErrorMsg = "[OneDriveStorageService.updateObjectName] " +
                                "fail to parse date, created date: " + entity.getCreated_time() +
                                ", updated date: " + entity.getUpdated_time();

            if(debugEnabled) System.out.println(sErrorMsg);
            throw new StorageException(sErrorMsg, e);
        }

        return object;
    }

    /**
     * Move/rename an object
     * @param objectId
     * @param destinationId
     * @return moved StorageObject object
     */
    final public StorageObject moveObjectTo(String objectId, String destinationId) throws StorageException
    {
        if(!this.isAuthenticated())
            throw new StorageException("[OneDriveStorageService.moveObjectTo] " +
                    "OneDriveStorageService is not authenticated");

        StorageObjectEntity entity;

        Map<String, Object> parameters = new HashMap<String, Object>();
        // MOVE is a WebDAV-style method rather than a core HTTP one, so it goes through the
        // HttpMethod enum. The destination id travels as a parameter.
        parameters.put("destination", destinationId);

        entity = request(HttpMethod.MOVE, StorageObjectEntity.class, null,
                         serviceUrl(),
                         new String[]{objectId}, parameters);
        StorageObject object;

        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

            object = new StorageObject(entity.getName(),
                                          entity.getId(),
                                          entity.getParent_id(),
                                          entity.getType().equals("folder"),
                                          entity.getSize(),
                                          entity.getCreated_time() == null? null :
                                                                    sdf.parse(entity.getCreated_time()),
                                          entity.getUpdated_time() == null? null :
                                                                    sdf.parse(entity.getUpdated_time()));
        }
        catch(ParseException e)
        {
            String sMsg = "[OneDriveStorageService.moveObjectTo] " +
                          "Fail to parse date, created date: " + entity.getCreated_time() +
                          ", updated date: " + entity.getUpdated_time();

            if(debugEnabled) System.out.println(sMsg);
            throw new StorageException(sMsg, e);
        }

        return object;
    }

    /**
     * create sub folder
     * @param parentId
     * @param subFolderName name
     * @return created subfolder object
     */
    final public StorageObject createFolder(String parentId, String subFolderName) throws StorageException
    {
        if(!this.isAuthenticated())
            throw new StorageException("[OneDriveStorageService.createFolder] " +
                    "OneDriveStorageService is not authenticated");

        StorageObjectEntity entity;
        String[] objectPath;

        // Only null selects the root here. An empty string is sent as a path segment, whereas
        // getObjectDetail and listObjects treat it as the root.
        if(parentId == null)
            objectPath = new String[]{"me", "skydrive"};
        else
            objectPath = new String[]{parentId};

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("name",subFolderName);

        // POST to the parent with the folder name as the "name" parameter; the reply describes the
        // new folder.
        entity = request(HttpMethod.POST, StorageObjectEntity.class, null,
                         serviceUrl(),
                         objectPath, parameters);

        StorageObject object;

        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

            object = new StorageObject(entity.getName(),
                                           entity.getId(),
                                           entity.getParent_id(),
                                           entity.getType().equals("folder"),
                                           entity.getSize(),
                                           entity.getCreated_time() == null? null :
                                                                     sdf.parse(entity.getCreated_time()),
                                           entity.getUpdated_time() == null? null :
                                                                     sdf.parse(entity.getUpdated_time()));
        }
        catch(ParseException e)
        {
            String sMsg = "[OneDriveStorageService.createFolder] " +
                          "Fail to parse date, created date: " + entity.getCreated_time() +
                          ", updated date: " + entity.getUpdated_time();

            if(debugEnabled) System.out.println(sMsg);
            throw new StorageException(sMsg, e);
        }

        return object;
    }

    /**
     * Upload file.
     * @param parentId
     * @param filename
     * @param is
     * @return file id
     */
    final public String uploadFile(String parentId, String filename, InputStream is)
    {
        try
        {
            if(!this.isAuthenticated())
                throw new StorageException("[OneDriveStorageService.uploadFile] " +
                        "OneDriveStorageService is not authenticated");

            String[] objectPath;
            // As in createFolder, only null maps to the root "files" collection.
            if(parentId == null)
                objectPath = new String[]{"me", "skydrive", "files"};
            else
                objectPath = new String[]{parentId, "files"};

            String sFileId;

            Map<String, Object> parameters = new HashMap<String, Object>();
            // The file name goes as the "file" parameter and the stream as the body; the stream is
            // not closed here.
            parameters.put("file", filename);

            // The reply body is read as a String and returned as the new file's id.
            sFileId = request(HttpMethod.POST, String.class, null,
                    serviceUrl(),
                    objectPath, parameters, null, is);

            return sFileId;
        }
        catch(Throwable t)
        {
            // Checked exceptions such as StorageException escape unchanged through sneakyThrow,
            // since this method declares no throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Get input stream of the object specified
     * @param fileId
     * @return
     * @throws StorageException
     */
    final public InputStream getDownloadInputStream(String fileId) throws StorageException
    {
        if(!this.isAuthenticated())
            throw new StorageException("[OneDriveStorageService.getDownloadInputStream] " +
                    "OneDriveStorageService is not authenticated");

        // Unlike the listing methods, a null or empty id is rejected here instead of being mapped
        // to the root.
        if(fileId == null || fileId.equals(""))
            throw new StorageException("[OneDriveStorageService.getDownloadInputStream] " +
                    "File id cannot be null or empty");

        // The path of fileId and "content" asks for the file body. The open stream goes to the
        // caller, which must read and close it.
        InputStream ins = request(HttpMethod.GET, InputStream.class, serviceUrl(),
                                  new String[]{fileId, "content"});

        return ins;
    }

    @Override
    final protected AbstractRequest createRequest(HttpMethod method, String sUrlEncodedClientId, String sBaseUrl,
            Map<String,Object> queryParameters, Map<String,Object> entity,
            InputStream is, MediaType mediaType)
    {
        // Requests from this service, whatever the HTTP method, are built as FileUploadRequest
        // with the query parameters and the stream.
        return new FileUploadRequest(this, method, sUrlEncodedClientId, sBaseUrl,
                                    queryParameters, is,
                                    null);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // Same rethrow as in OneDriveOAuth: T becomes RuntimeException at the call site, and the
        // erased cast throws the original throwable.
        throw (T) t;
    }
}
