/*
 * Gives a storage manager whose operations touch no storage. Stream getters, attribute lookup and
 * openIterator return null. mkdirs, deleteFile, deleteFolder, move and createFolder report
 * success, getModifiedTime returns 0, and setModifiedTime and close do nothing. The constructor
 * stores the SCP access info that getAccessInfo returns. createFolder is the only operation with a
 * side effect: it joins the parent and name with the inherited joinPath and passes the result to
 * settings.invalidatePath. Callers that iterate or read streams from this manager receive null.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.ScpAccessInfo;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cloud manager that takes no action at all.
 * 
 */
public final class NoOpManager extends CloudManager {

    private ScpAccessInfo accessInfo;

    public NoOpManager(ScpAccessInfo accessInfo, File cacheFolder, FileCacheFactory cacheFactory, CloudSettings settings, CloseableSink closeables) {
        super(cacheFolder, cacheFactory, settings, closeables);

        ByteBufferImpl bb = new ByteBufferImpl(4096); // 4k

        this.accessInfo = accessInfo;

        String username = accessInfo.getUsername();
        String server = accessInfo.getHost();
        String remoteDir = accessInfo.getTopDir();
        accessInfo.getPort();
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
     * Get the folder name separator.
     * 
     * @return The separator string.
     */
    public String getSeparator() {
        return "/";
    }

    @Override
    public void close() {
    }

    @Override
    public InputStream getInputStream(String dir, String fileName) {
        // No stream is opened, so callers get null rather than an empty stream.
        return null;
    }

    @Override
    public OutputStream getOutputStream(String dir, String fileName) {
        return null;
    }

    @Override
    public boolean mkdirs(String dir) {
        // Reports success without creating any folder.
        return true;
    }

    @Override
    public boolean deleteFile(String dir, String fileName) {
        return true;
    }

    @Override
    public boolean deleteFolder(String dir, String folderName) {
        return true;
    }

    @Override
    public boolean move(String srcDir, String srcFileName, String destDir, String destFileName) {
        return true;
    }

    @Override
    public boolean createFolder(String parent, String name) {
        // Nothing is created, but the joined path is still invalidated in the settings before
        // success is reported.
        String path = joinPath(parent, name);
        settings.invalidatePath(path);
        return true;
    }

    @Override
    public long getModifiedTime(String folder, String name) {
        // Every entry reports a modified time of 0.
        return 0;
    }

    @Override
    public void setModifiedTime(String folder, String name, long modifiedTime) {
        // Do nothing
    }

    @Override
    protected FileAttribute getFileAttribute(final String parent, final String name, FileSystemObjectType type, final boolean zipCheck, final boolean checkZipContent) {
        return null;
    }

    @Override
    public FolderIterator<FileAttribute> openIterator(final String parent, final boolean zipCheck, final boolean checkZipContent) {
        // Returns null instead of an empty iterator, so a caller that iterates the result directly
        // would fail.
        return null;
    }
}
