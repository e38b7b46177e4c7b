package com.ixdaria.afc.cloud.onedrive;

import com.ixdaria.afc.cloud.CloudSettings;
import com.alrero.backupcmd.Credentials;
import com.alrero.backupcmd.FileEntry;
import com.alrero.backupcmd.HttpMethod;
import com.alrero.backupcmd.ListResult;
import com.alrero.backupcmd.NamedResource;
import com.alrero.backupcmd.ResultPage;
import com.alrero.backupcmd.RestRequestBuilder;
import com.alrero.backupcmd.RestService;
import com.alrero.backupcmd.RestServiceException;
import com.alrero.backupcmd.StorageItem;
import com.alrero.backupcmd.TokenRefreshingClient;
import com.alrero.backupcmd.UserProfile;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import lombok.SneakyThrows;

/**
 * This class uses the Live SDK(onedrive api) by Microsoft:
 * https://apis.live.net/v5.0/
 */
public final class OneDriveStorageService extends RestService 
{
    public OneDriveStorageService(TokenRefreshingClient client, CloudSettings settings) 
    {
        super(client, settings);
    }

    /**
     *
     * @return {@code application/json}
     */
    @Override
    public final MediaType getAcceptType() {
        return MediaType.APPLICATION_JSON_TYPE;
    }

    /**
     * This method create the user profile from OneDrive.
     *
     * @return {@code UserData} object contains user profile.
     * 
     * @throws RestServiceException if:
     * <ul>
     *   <li> Client is not authenticated to the services.</li>
     *   <li> OneDrive service return an invalid status code.</li>
     *   <li> Fail to parse json response.</li>
     * </ul>
     */
    public final Credentials getUserData() throws RestServiceException {
        // Every public call checks authentication first, so an unauthenticated service throws
        // before any request is built.
        if (!isAuthenticated()) {
            throw new RestServiceException("[OneDriveStorageService.getUserData] OneDriveStorageService is not authenticated");
        }

        // The single segment "me" addresses the signed-in user's own profile.
        String[] pathes = new String[] { "me" };
        
        UserProfile user = performRequest(HttpMethod.GET, UserProfile.class, 
                                          "https://apis.live.net/v5.0/", 
                                          pathes);

        return new UserData(this, user);
    }

    /**
     * This method get the object info by specific OneDrive objectID
     *
     * @param objectID this param indicate the specific object to get. When it is null or "", this
     *                         method will access the root folder of OneDrive by default.
     *
     * @return Item object of OneDrive
     * 
     * @throws RestServiceException if:
     * <ul>
     *   <li> Client is not authenticated to the services.</li>
     *   <li> OneDrive service return an invalid status code.</li>
     *   <li> Fail to parse json response.</li>
     * </ul>
     */
    public final FileEntry getObjectDetails(String objectID) throws RestServiceException {
        if (!isAuthenticated()) {
            throw new RestServiceException("[OneDriveStorageService.getObjectDetails] OneDriveStorageService is not authenticated");
        }

        String[] pathes;
        if ((objectID == null) || objectID.equals("")) {
            // The root folder is addressed as me/skydrive rather than by an id.
            pathes = new String[] { "me", "skydrive" };
        } else{
            pathes = new String[] { objectID };
        }

        StorageItem item = performRequest(HttpMethod.GET, StorageItem.class, 
                                          "https://apis.live.net/v5.0/", 
                                          pathes);

        try{
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // Pattern Z takes offsets like "2014-03-01T09:30:00+0000"; an offset written "+00:00"
            // throws ParseException.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            // Here a getOwner() value of folder or album marks a directory. A missing date becomes
            // null instead of an error.
            return new FileEntry(item.getName(), item.getPath(),
                                 item.getChecksum(), item.getOwner().equals("folder") || item.getOwner().equals("album"),
                                 item.getSize(), 
                                 (item.getModifiedDate() == null) ? null : format.parse(item.getModifiedDate()),
                                 (item.getCreatedDate() == null) ? null : format.parse(item.getCreatedDate()),
                                 item.getChildCount());
        } catch (ParseException e) {
            String msg = "[OneDriveStorageService.getObjectDetails] Fail to parse date of object: " + item.getName() +
                         ", object id: " + objectID + 
                         ", created date: " + item.getModifiedDate() +
                         ", updated date: " + item.getCreatedDate();
            
            // Any date that cannot be parsed fails the whole call. The message is printed only in
            // debug mode, and the exception is then rethrown with its cause.
            if(debug) System.out.println(msg);
            throw new RestServiceException(msg, e);
        }
    }

    /**
     * This method list the objects from the specific folder. <br/>
     * 
     * The value of limit will be hard coded here.
     *
     * @param objectID       specify the object from which folder will be listed.
     * 
     * @param offset         an index that an item to start returning results from.
     * 
     * @return the list of objects in folder specified.<br/>
     * 
     * @throws RestServiceException if: <br/> 
     *                               1) Client is not authenticated to the services.<br/>
     *                               2) OneDrive service return an invalid status code.<br/>
     *                               3) Fail to parse json response.<br/>
     */
    public final ResultPage listObjectsFrom(String objectID, int offset) throws RestServiceException{
        final int LIMIT = 500;
        //Create the parameters to query list of objects
        Map params = new HashMap();
        //The max number of results to be returned. 
        params.put("limit", String.valueOf(LIMIT + 1));
        //An index that an item to start returning results from.
        params.put("offset", String.valueOf(offset));

        List objectList = this.listObjects(objectID, params);

        return new ResultPage(offset, LIMIT, objectList);
    }

    /**
     * This method list the objects from the specific folder. <br/>
     * Request Url: [GET] https://apis.live.net/v5.0/me/skydrive/files
     *              [GET] https://apis.live.net/v5.0/{object_id}/files
     *
     * @param objectID       specify the object from which folder will be listed.
     * 
     * @param params         the parameters provide to query the objects.
     * 
     * @return the list of objects in folder specified.<br/>
     * 
     * @throws RestServiceException if: <br/> 
     *                               1) Client is not authenticated to the services.<br/>
     *                               2) OneDrive service return an invalid status code.<br/>
     *                               3) Fail to parse json response.<br/>
     */
    public final List listObjects(String objectID, Map params) throws RestServiceException {
        if (!isAuthenticated()) {
            throw new RestServiceException("[OneDriveStorageService.listObjects] OneDriveStorageService is not authenticated");
        }

        String[] pathes;
        if ((objectID == null) || objectID.equals("")) {
            pathes = new String[] { "me", "skydrive", "files" };
        } else{
            pathes = new String[] { objectID, "files" };
        }

        ListResult itemList = performRequest(HttpMethod.GET, ListResult.class, null, "https://apis.live.net/v5.0/", pathes, params);

        List objectList = new ArrayList();
        // One local formatter serves the whole loop, so no other thread uses it.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        for (StorageItem item : (List<StorageItem>)itemList.getItems()) {
            try{
                // As in getObjectDetails, folder or album counts as a directory here.
                objectList.add(new FileEntry(item.getName(), item.getPath(),
                                             item.getChecksum(), item.getOwner().equals("folder") || item.getOwner().equals("album"),
                                             item.getSize(), 
                                             (item.getModifiedDate() == null) ? null : format.parse(item.getModifiedDate()),
                                             (item.getCreatedDate() == null) ? null : format.parse(item.getCreatedDate()),
                                             item.getChildCount())
                              );
            } catch (ParseException e) {
                // A single bad date aborts the listing, and entries already built are not
                // returned.
                String msg = "[OneDriveStorageService.listObjects] Fail to parse date, created date: " + item.getModifiedDate() +
                             ", updated date: " + item.getCreatedDate();
                if(debug) System.out.println(msg);
                throw new RestServiceException(msg, e);
            }
        }
        return objectList;
    }

    /**
     * This method delete the object by specific object id. <br/>
     * Request Url: [DELETE] https://apis.live.net/v5.0/{file_id}
     *
     * @param objectID the objectID of object need to delete.
     *
     * @throws RestServiceException if: <br/> 
     *                               1) Client is not authenticated to the services.<br/>
     *                               2) OneDrive service return an invalid status code.<br/>
     *                               3) Fail to parse json response.<br/>
     */
    public final void deleteStorageObject(String objectID) throws RestServiceException {
        if (!isAuthenticated()) {
            throw new RestServiceException("[OneDriveStorageService.deleteStorageObject] OneDriveStorageService is not authenticated");
        }
        
        // The id is used as the only path segment. Unlike getObjectDetails, there is no root
        // fallback.
        String[] pathes = new String[] { objectID };
        
        performRequest(HttpMethod.DELETE, Void.class, 
                       "https://apis.live.net/v5.0/", 
                       pathes);
    }

    /**
     * This method updates the name of a file or folder
     * 
     * Request Url: [PUT] https://apis.live.net/v5.0/folder_or_file_id
     *
     * @param objectID the objectID of object need to rename.
     * 
     * @param newName the new name of object.
     * 
     * @return FileEntry object with updated name
     *
     * @throws RestServiceException if: <br/> 
     *                               1) Client is not authenticated to the services.<br/>
     *                               2) OneDrive service return an invalid status code.<br/>
     *                               3) Fail to parse json response.<br/>
     */
    public final FileEntry updateObjectName(String objectID, String newName) throws RestServiceException {
        if (!isAuthenticated()) {
            throw new RestServiceException("[OneDriveStorageService.updateObjectName] OneDriveStorageService is not authenticated");
        }

        String[] pathes = {objectID};
        Map params = new HashMap();
        // For a PUT, OneDriveRequest.getBody sends this map as a JSON body, e.g.
        // {"name":"report.txt"}.
        params.put("name", newName);

        StorageItem item = performRequest(HttpMethod.PUT, StorageItem.class, null, "https://apis.live.net/v5.0/", pathes, params);

        try{
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            return new FileEntry(item.getName(), item.getPath(),
                                 item.getChecksum(), item.getOwner().equals("folder"),
                                 item.getSize(), 
                                 (item.getModifiedDate() == null) ? null : format.parse(item.getModifiedDate()),
                                 (item.getCreatedDate() == null) ? null : format.parse(item.getCreatedDate()),
                                 item.getChildCount());
        } catch (ParseException e) {
            String msg = "[OneDriveStorageService.updateObjectName] fail to parse date, created date: " + item.getModifiedDate() +
                         ", updated date: " + item.getCreatedDate();
            if(debug) System.out.println(msg);
            throw new RestServiceException(msg, e);
        }
    }

    /**
     * This method move the file/folder to specific path.
     * 
     * Request Url: [MOVE] https://apis.live.net/v5.0/source_folder_or_file_id
     *
     * @param src the file/folder id of the object which to be moved.
     * 
     * @param dest the id of destination folder
     * 
     * @return FileEntry object of the moved file/folder.
     *
     * @throws RestServiceException if: <br/> 
     *                               1) Client is not authenticated to the services.<br/>
     *                               2) OneDrive service return an invalid status code.<br/>
     *                               3) Fail to parse json response.<br/>
     */
    public final FileEntry moveObjectTo(String src, String dest) throws RestServiceException {
        if (!isAuthenticated()) {
            throw new RestServiceException("[OneDriveStorageService.moveObjectTo] OneDriveStorageService is not authenticated");
        }

        String[] pathes = new String[]{src};
        Map params = new HashMap();
        // The map is sent as the JSON body, e.g. {"destination":"<folder id>"}.
        params.put("destination", dest);

        // MOVE is not a standard HTTP method. It is sent as its own verb with a JSON body.
        StorageItem item = performRequest(HttpMethod.MOVE, StorageItem.class, null, 
                                          "https://apis.live.net/v5.0/", 
                                          pathes, params);

        try{
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            return new FileEntry(item.getName(), item.getPath(),
                                 item.getChecksum(), item.getOwner().equals("folder"),
                                 item.getSize(), 
                                 (item.getModifiedDate() == null) ? null : format.parse(item.getModifiedDate()),
                                 (item.getCreatedDate() == null) ? null : format.parse(item.getCreatedDate()),
                                 item.getChildCount());
        } catch (ParseException e) {
            String msg = "[OneDriveStorageService.moveObjectTo] Fail to parse date, created date: " + item.getModifiedDate() +
                         ", updated date: " + item.getCreatedDate();
            if(debug) System.out.println(msg);
            throw new RestServiceException(msg, e);
        }
    }

    /**
     * This method create a new folder inside a parent folder specified by objectID.
     * 
     * Request Url: [POST] https://apis.live.net/v5.0/folder_id
     *
     * @param objectID the id of parent folder
     * 
     * @param folderName the name the new folder
     *
     * @throws RestServiceException if: <br/> 
     *                               1) Client is not authenticated to the services.<br/>
     *                               2) OneDrive service return an invalid status code.<br/>
     *                               3) Fail to parse json response.<br/>
     */
    public final FileEntry createFolder(String objectID, String folderName) throws RestServiceException{
        if (!isAuthenticated()) {
            throw new RestServiceException("[OneDriveStorageService.createFolder] OneDriveStorageService is not authenticated");
        }

        String[] pathes;
        // Only null selects the root. An empty id is used as a path segment unchanged.
        if (objectID == null) {
            pathes = new String[] { "me", "skydrive" };
        } else{
            pathes = new String[] { objectID };
        }
        Map params = new HashMap();
        // A POST without a stream, so getBody serialises this map as JSON, e.g. {"name":"Backup"}.
        params.put("name", folderName);

        StorageItem item = performRequest(HttpMethod.POST, StorageItem.class, null, "https://apis.live.net/v5.0/", pathes, params);

        try{
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            return new FileEntry(item.getName(), item.getPath(),
                                 item.getChecksum(), item.getOwner().equals("folder"),
                                 item.getSize(), 
                                 (item.getModifiedDate() == null) ? null : format.parse(item.getModifiedDate()),
                                 (item.getCreatedDate() == null) ? null : format.parse(item.getCreatedDate()),
                                 item.getChildCount());
        } catch (ParseException e) {
            String msg = "[OneDriveStorageService.createFolder] Fail to parse date, created date: " + item.getModifiedDate() +
                         ", updated date: " + item.getCreatedDate();
            if(debug) System.out.println(msg);
            throw new RestServiceException(msg, e);
        }
    }

    /**
     * This method upload the file specified by an {@code InputStream} to a folder
     * specified by the parentID.
     * 
     * Request Url: [POST] https://apis.live.net/v5.0/folder_id/files
     *
     * @param parentID the id of parent folder of the upload file.
     * 
     * @param fileName the name of the file to be saved in the storage service.
     * 
     * @param is       the stream of the file.
     * 
     * @return the information of upload file.
     */
    @SneakyThrows
    public final NamedResource uploadFile(String parentID, String fileName, InputStream is) {

        // The signature declares nothing, but @SneakyThrows lets this RestServiceException, and
        // any from performRequest, reach the caller unchecked.
        if (!isAuthenticated()) {
            throw new RestServiceException("[OneDriveStorageService.uploadFile] OneDriveStorageService is not authenticated");
        }

        String[] pathes;
        if (parentID == null) {
            pathes = new String[] { "me", "skydrive", "files" };
        } else{
            pathes = new String[] { parentID, "files" };
        }

        Map params = new HashMap();
        // OneDriveRequest reads the file name back from this map under the key "file" to build the
        // multipart part, so the key must match.
        params.put("file", fileName);

        // Passing a stream makes OneDriveRequest build a multipart POST with a fixed boundary.
        return performRequest(HttpMethod.POST, NamedResource.class, null, "https://apis.live.net/v5.0/", pathes, params, null, is);
    }

    /**
     * This method will return the input stream for download the specific file.<br/>
     * 
     * Request Url: [GET] https://apis.live.net/v5.0/file_id/content
     *
     * @param objectID the id of the file to be downloaded
     *
     * @return the InputStream of file to be downloaded, the caller have the responsibility to close the stream.
     *
     * @throws RestServiceException if:<br/> 
     *                               1) Client is not authenticated to the services.<br/>
     *                               2) OneDrive service return an invalid status code.<br/>
     *                               3) Fail to parse json response.<br/>
     */
    public final InputStream getDownloadInputStream(String objectID) throws RestServiceException {
        if (!isAuthenticated()) {
            throw new RestServiceException("[OneDriveStorageService.getDownloadInputStream] OneDriveStorageService is not authenticated");
        }

        // The id is mandatory here. There is no root fallback, and null or empty is rejected
        // before any request.
        if((objectID == null) || objectID.equals("")) {
            throw new RestServiceException("[OneDriveStorageService.getDownloadInputStream] File id cannot be null or empty");
        }

        String[] pathes = new String[] { objectID, "content" };

        return performRequest(HttpMethod.GET, InputStream.class, "https://apis.live.net/v5.0/", pathes);
    }

    @Override
    protected final RestRequestBuilder createRequestBuilder(HttpMethod httpMethod, String path, String extraPath, Map queryParams, Map headers, InputStream input, MediaType contentType) {
        // The headers and contentType arguments are dropped. OneDriveRequest receives a null
        // content type and derives its own from the method and the stream.
        return new OneDriveRequest(this, httpMethod, path, extraPath, queryParams, input, null);
    }
}
