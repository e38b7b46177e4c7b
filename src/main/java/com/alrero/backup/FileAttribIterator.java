package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.File;

/**
 * <p>
 * Encapsulates the iterator used to enumerate the underlying file system folders returning
 * FileAttributes for each sub-folder and file.
 * </p>
 * 
 */
final class FileAttribIterator extends FolderIterator {

    private String path;

    private LocalDiskManager manager;

    private FolderIterator iterator;

    private boolean gzipped;

    private boolean zipChecked;

    /**
     * Create a new FileAttribIterator.
     * 
     * @param path The path under which to iterate on.
     * @param manager The LocalDiskManager object for this attribute iterator.
     * @param zipCheck Enable zip file format check.
     * @param checkZipContent Enable zip file content check.
     */
    public FileAttribIterator(final String path, final LocalDiskManager manager, final boolean zipCheck, final boolean checkZipContent) {
        this.path = path;
        this.manager = manager;
        gzipped = zipCheck;
        zipChecked = checkZipContent;
        iterator = FolderIterator.open(path);
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    /**
     * Get the next FileAttribute for this iterator.
     * 
     * @return The next FileAttribute within the iteration.
     */
    private FileAttribute nextAttribute() {
        // The wrapped iterator yields entry names. A null name ends up as a null attribute rather
        // than an exception.
        String name = (String) iterator.next();

        if (name == null) {
            return null;
        }

        try {
            File f = new File(path, name);
            FileSystemObjectType type = f.isDirectory() ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE;
            // With no top directory set, the absolute iteration path is passed as the parent
            // unchanged.
            if (manager.getAccessInfo().getTopDir() == null || manager.getAccessInfo().getTopDir().length() == 0) {
                return manager.getFileAttribute(path, name, type, gzipped, zipChecked);

            }

            // Obtain the relative path for the iteration
            String relPath = path;
            String topDir = manager.getAccessInfo().getTopDir();
            // The trailing separator is dropped before matching. For example, topDir "/backup/"
            // and path "/backup/set1/files" give a relPath of "set1/files".
            if (topDir.endsWith(manager.getSeparator())) {
                topDir = topDir.substring(0, topDir.length() - 1);
            }

            // A path outside topDir is passed on unchanged as the parent.
            if (path.startsWith(topDir)) {
                // This is the relative path for this iteration
                relPath = StringUtil.removePrefix(path, topDir);
                relPath = StringUtil.removePrefix(relPath, manager.getSeparator());
            }

            return manager.getFileAttribute(relPath, name, type, gzipped, zipChecked);

        } catch (CloudException e) {
            throw new RuntimeException("[LocalDiskManager.FileAttribIterator.next] Failed to obtain FileAttribute for '" + name + "' in '" + path + "'");
        }
    }

    @Override
    public void remove() {
        iterator.remove();
    }

    @Override
    public void close() {
        iterator.close();
    }

    @Override
    public Object next() {
        // Returns FileAttribute objects, built one at a time from the names of the underlying
        // folder iterator.
        return nextAttribute();
    }
}
