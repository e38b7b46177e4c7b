/*
 * Lists the objects under a folder prefix in an OpenStack container, one page at a time. Each
 * StorageObject becomes a FileAttribute, which is stored in the manager's file cache under the
 * folder joined with the object name. Instances come from create, and setCloudManager must be
 * called before iterating; without it, hasNext closes the iterator and returns false. All fetching
 * happens in hasNext. The first call asks for the first page with a null marker, and later pages
 * are requested with the previous chunk's next marker. Once hasNext returns false or a REST call
 * fails, the closed flag makes every later call return false.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.restclient.OpenStackStorageService;
import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.cloud.restclient.StorageObject;
import com.ixdaria.afc.cloud.restclient.StorageObjectsChunk;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.util.Iterator;
import java.util.List;

/**
 * <b>Functions to processed list objects in specific folder in OpenStack server.</b>
 * 
 */
public final class OpenStackFolderIterator extends FolderIterator implements CloudConstants {

    private OpenStackManager manager;

    private OpenStackStorageService restClient;

    private String folder;

    private String containerName = null;

    private AttributeCache listener;

    private boolean recursive;

    /**
     * Set once iteration ends or fails and never cleared, so a closed iterator cannot fetch again.
     */
    private boolean closed = false;

    /**
     * Walks the current page. It stays null until the first page is fetched.
     */
    private Iterator<FileAttribute> currentIterator = null;

    /**
     * The most recently fetched page. It supplies both the completeness check and the marker for
     * the next request.
     */
    private StorageObjectsChunk chunk = null;

    /**
     * Object is created only by factory method.
     */
    protected OpenStackFolderIterator() {

    }

    /**
     * Construct an OpenStackFolderIterator to iterate all the files with in a specific folder from OpenStack server.
     * 
     * @param folder The prefix of the containers or files.
     */
    private OpenStackFolderIterator(String folder, boolean recursive, boolean debugEnabled) {
        this();
        this.folder = folder;
        this.recursive = recursive;
    }

    /**
     * The only way to obtain an instance, since the constructor taking the folder is private.
     */
    public static OpenStackFolderIterator create(String folder, boolean recursive, boolean debugEnabled) {
        return new OpenStackFolderIterator(folder, recursive, debugEnabled);
    }

    public void setCloudManager(CloudManager cloudManager) throws CloudException {
        // Only an OpenStackManager is accepted. From it come the storage service, the file cache
        // and the top directory, which serves as the container name.
        if (cloudManager instanceof OpenStackManager) {
            this.manager = (OpenStackManager) cloudManager;
            this.restClient = this.manager.getStorageService();
            this.listener = this.manager.getFileCache();
            this.containerName = this.manager.getTopDir();
        } else {
            throw new CloudException("[OpenStackFolderIterator.setCloudManager] OpenStackManager is expected!");
        }
    }

    @Override
    public boolean hasNext() {
        if (closed) {
            return false;
        }

        // Also covers a manager whose getStorageService returned null. RackspaceManager does this
        // when its service is not a Rackspace one.
        if (manager == null || restClient == null || containerName == null) {
            closed = true;
            return false;
        }

        try {

            // The listing is fetched page by page; the next page is requested when the current
            // one is exhausted and chunk.isListingComplete() reports more entries.
            if (currentIterator == null || (!currentIterator.hasNext() && chunk != null && !chunk.isListingComplete())) {

                if (currentIterator == null) {
                    // A null marker starts the listing at the first page.
                    chunk = restClient.listObjectsPage(containerName, folder, null);

                } else {
                    // Continues after the last object of the previous page.
                    chunk = restClient.listObjectsPage(containerName, folder, chunk.getNextMarker());
                }
                final List<StorageObject> objects = chunk.getObjects();
                currentIterator = new Iterator<FileAttribute>() {

                    private Iterator<StorageObject> iterator = objects.iterator();

                    private List<StorageObject> list = objects;

                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    public FileAttribute next() {
                        StorageObject obj = iterator.next();
                        FileAttribute attr = null;

                        // Names are parsed only in recursive listings and only for non-folders. A
                        // parse failure leaves attr null, so the plain attribute below is built
                        // instead.
                        if (recursive && !obj.isFolder()) {
                            try {
                                attr = OpenStackManager.parseZipName(obj.getName());
                            } catch (CloudException e) {
                                String message = new StringBuilder().append("[OpenStackFolderIterator$Iterator.next] Failed to parseZipName, ").append(obj.getName()).append(", in ").append(folder).append(". Treating it file as not gzipped ...").toString();
                                manager.getSettings().fireErrorEvent(message);
                            }
                        }

                        if (attr == null) {
                            // A missing modified date becomes 0, so an object with no date gets
                            // attribute time 0.
                            attr = new FileAttribute(obj.getName(), obj.isFolder() ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE, obj.getModifiedDate() == null ? 0 : obj.getModifiedDate().getTime(), obj.getSize(), 0);
                        }

                        // The cache key joins the listed folder and the object name, for example
                        // folder a with object b.txt.
                        String path = manager.joinPath(folder, obj.getName());
                        if (listener != null) {
                            listener.put(path, attr);
                        }
                        return attr;
                    }

                    // Removal is not supported and silently does nothing.
                    public void remove() {
                    }

                };
            }

            if (currentIterator != null && currentIterator.hasNext()) {
                return true;

            } else {
                // Reached only when no entry remains, so this returns false. Closing keeps later
                // calls from asking for another page.
                closed = true;
                return currentIterator == null ? false : currentIterator.hasNext();
            }

        } catch (RestClientException e) {
            // Any REST failure ends the iteration for good and is reported through an error event
            // instead of being thrown.
            closed = true;
            String message = new StringBuilder().append("[OpenStackFolderIterator.hasNext] Failed to list objects in ").append(folder).append(" of ").append(containerName).append(": ").append(e.getMessage()).toString();
            manager.getSettings().fireErrorEvent(message);
            return false;
        }
    }

    @Override
    public Object next() {
        // Does not fetch; it relies on hasNext having loaded a page first and returns null before
        // then.
        return currentIterator == null ? null : currentIterator.next();
    }

}
