/*
 * Carries out the storage-manager operations on the local file system. Each call turns a parent
 * folder and name into a path with the inherited resolvePath or resolveFolder, then hands the work
 * to PathUtil or to the stream factories. Disk-full errors are rethrown as CloudException2, and
 * other I/O errors as CloudException with the path and message. Listing goes through openIterator,
 * which passes this manager to FileAttribIterator. That iterator calls back into getFileAttribute
 * for each entry and uses getAccessInfo and getSeparator to make the paths relative to the top
 * directory.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudException2;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.io.DiskFullException;
import com.ixdaria.afc.io.FileInputStreams;
import com.ixdaria.afc.io.FileOutputStreams;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <b>This class manages operations related to local disk.</b>
 * 
 */
public final class LocalDiskManager extends CloudManager {

    private LocalAccessInfo accessInfo;

    public LocalDiskManager(LocalAccessInfo accessInfo, File cacheFolder, FileCacheFactory cacheFactory, CloudSettings settings) {
        // Uses the default closeable sink for callers that do not supply one.
        this(accessInfo, cacheFolder, cacheFactory, settings, CloseableSink.getDefault());
    }

    public LocalDiskManager(LocalAccessInfo accessInfo, File cacheFolder, FileCacheFactory cacheFactory, CloudSettings settings, CloseableSink closeables) {
        super(cacheFolder, cacheFactory, settings, closeables);

        this.accessInfo = accessInfo;
    }

    public java.io.InputStream getInputStream(String parent, String name) throws CloudException {
        String path = resolvePath(parent, name);
        try {
            return FileInputStreams.open(path, true);
        } catch (IOException e) {
            // The I/O error's message is copied into the CloudException text, and the exception is
            // kept as its cause.
            throw new CloudException("[LocalDiskManager.getInputStream] Fail to open '" + path + "'. Error='" + e.getMessage() + "'", e);
        }
    }

    public OutputStream getOutputStream(String parent, String name) throws CloudException {
        // Passes a modified time of 0 to openOutputStream.
        return openOutputStream(parent, name, 0);
    }

    @Override
    public OutputStream openOutputStream(String parent, String name, long mtime) throws CloudException {
        String path = resolvePath(parent, name);
        try {
            // The requested modified time is passed unchanged to the stream factory together with
            // fixed size arguments.
            return FileOutputStreams.open(path, 160 * 1024 * 1024, false, 64 * 1024, mtime);
        } catch (DiskFullException e) {
            // A disk-full failure is reported as CloudException2 with a null first argument, so
            // callers can tell it apart from the plain CloudException used for other I/O errors.
            throw new CloudException2(null, "[LocalDiskManager.getOutputStream] Fail to open '" + path + "'", e);
        } catch (IOException e) {
            throw new CloudException("[LocalDiskManager.getOutputStream] Fail to open '" + path + "'. Error='" + e.getMessage() + "'", e);
        }
    }

    public boolean mkdirs(String parent) throws CloudException2 {
        // Only a folder is given here, so resolveFolder is used instead of resolvePath.
        String path = resolveFolder(parent);
        try {
            return PathUtil.mkdirs(new File(path));
        } catch (DiskFullException e) {
            throw new CloudException2(null, "[LocalDiskManager.mkdirs] No enough space to create '" + path + "'", e);
        }
    }

    public boolean deleteFile(String parent, String name) {
        String path = resolvePath(parent, name);
        return PathUtil.deleteFile(new File(path));
    }

    public boolean deleteFolder(String parent, String name) {
        String path = resolvePath(parent, name);
        return PathUtil.deleteFolder(new File(path));
    }

    public boolean move(String oldParent, String oldName, String newParent, String newName) {
        String oldPath = resolvePath(oldParent, oldName);
        String newPath = resolvePath(newParent, newName);

        return PathUtil.move(new File(oldPath), new File(newPath));
    }

    public boolean createFolder(String parent, String name) {
        String path = resolvePath(parent, name);
        // preparePath runs before the folder is made. If mkdir reports false, the same path is
        // passed to invalidatePath and false is returned.
        settings.preparePath(path);
        if (PathUtil.mkdir(new File(path))) {
            return true;

        } else {
            settings.invalidatePath(path);
            return false;
        }
    }

    @Override
    public long getSize(String folder, boolean recursive) {
        // Only recursive sizes are measured on disk with PathUtil.getFolderSize. A non-recursive
        // request goes to the base class.
        if (recursive) {
            String path = resolveFolder(folder);
            settings.preparePath(path);
            return PathUtil.getFolderSize(path);

        } else {
            return super.getSize(folder, recursive);
        }
    }

    public long getModifiedTime(String parent, String name) {
        String path = resolvePath(parent, name);
        return PathUtil.getLastModified(new File(path));
    }

    public void setModifiedTime(String parent, String name, long modifiedTime) {
        String path = resolvePath(parent, name);
        PathUtil.setLastModified(new File(path), modifiedTime);
    }

    @Override
    protected FileAttribute getFileAttribute(String parent, String name, FileSystemObjectType type, boolean zipCheck, boolean checkZipContent) throws CloudException {

        try {
            // A name is parsed only when zipCheck is set and the entry is a file. On success that
            // parsed attribute is returned at once, without reading the file's time or length from
            // disk.
            if (zipCheck && type == FileSystemObjectType.FILE) {
                return parseZipName(name);
            }
        } catch (CloudException e) {
            // If parsing fails, an error event is fired and both flags become false. The attribute
            // is then built from disk and marks the file as neither zip-checked nor
            // content-checked.
            settings.fireErrorEvent("[LocalDiskManager.getFileAttribute] Failed to parseZipName, " + name + ", in " + parent + ". Treating it file as not gzipped ...");
            zipCheck = false;
            checkZipContent = false;
        }

        String path = resolveFolder(parent);
        File f = new File(path, name);
        long modifiedTime = PathUtil.getLastModified(f);
        long size = f.length();
        // UNKNOWN is resolved from the disk. For example, a folder passed as UNKNOWN comes back as
        // DIRECTORY, while a missing or ordinary entry becomes FILE.
        type = (type == FileSystemObjectType.UNKNOWN) ? (f.isDirectory() ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE) : type;
        return new FileAttribute(name, type, modifiedTime, size, -1, zipCheck, checkZipContent);
    }

    @Override
    public FolderIterator<FileAttribute> list(String parent) {
        // A plain listing never turns on the zip name or content checks.
        return openIterator(parent, false, false);
    }

    @Override
    protected FolderIterator<FileAttribute> openIterator(String parent, boolean zipCheck, boolean checkZipContent) {
        String path = resolveFolder(parent);
        // The folder is resolved once here. The iterator keeps this manager so it can build each
        // entry's attribute.
        return new FileAttribIterator(path, this, zipCheck, checkZipContent);
    }

    /**
     * Get the folder name separator.
     * 
     * @return The separator string.
     */
    public String getSeparator() {
        // FileAttribIterator uses this value to strip a trailing separator from the top directory
        // and a leading one from relative paths.
        return "/";
    }

    /**
     * Get the accessInfo information.
     * 
     * @return The accessInfo information.
     */
    @Override
    public IAccessInfo getAccessInfo() {
        return accessInfo;
    }

    /**
     * Close the connection.
     */
    @Override
    public void close() {
        super.close();
    }

}
