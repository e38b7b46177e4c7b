/*
 * Describes one file system entry, either from values a listing supplies or by probing a
 * java.io.File and the java.nio link calls. The File constructor first fills neutral defaults
 * through the value constructor, then overwrites the kind, size and time, and for a symbolic link
 * also the link type and target. Getters come in pairs, one with java.io.File-style names, so
 * callers can use either. All target lookups share the targetPath field. The accessors turn a null
 * target into an empty string, and getCanonicalPath and getTargetAbsolutePath fall back to the
 * entry's own path when there is no target.
 */
package com.ixdaria.ani.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * One entry of the file system as the native listings report it: path, kind, size, time, link
 * type and link target. Link types: {@link #LINK_FILE} (16), {@link #LINK_JUNCTION} (17) and
 * {@link #LINK_DIRECTORY} (18) are links; {@link #LINK_NONE} (2) is a plain entry.
 */
public class FileSystemObject
{
    public static final byte LINK_NONE = 2;
    public static final byte LINK_FILE = 16;
    public static final byte LINK_JUNCTION = 17;
    public static final byte LINK_DIRECTORY = 18;

    protected String path;
    protected boolean dir;
    protected boolean file;
    protected long size;
    protected long lastModified;
    /**
     * Holds one of the LINK_ constants; isLink treats 16, 17 and 18 as links and anything else as
     * a plain entry.
     */
    protected byte linkType;
    /**
     * The File constructor sets this equal to size, while the value constructor takes it as its
     * own argument.
     */
    protected long actualSize;
    protected String efsConfig;
    /**
     * Stays null unless the File constructor finds a link or FileSystemObjectTargetPath runs; an
     * empty string means no target is known.
     */
    protected String targetPath;

    public FileSystemObject(String path, boolean dir, boolean file, long size, long lastModified, byte linkType,
        long actualSize, String efsConfig)
    {
        this.path = path;
        this.dir = dir;
        this.file = file;
        this.size = size;
        this.lastModified = lastModified;
        this.linkType = linkType;
        this.actualSize = actualSize;
        // Null is stored as an empty string so later readers need no null check.
        this.efsConfig = efsConfig == null ? "" : efsConfig;
    }

    /** Reads the entry from the local file system (a missing path gives a zero-size, non-existing entry). */
    public FileSystemObject(File f)
    {
        // Starts from a non-existing plain entry; the lines below fill in what the disk reports.
        this(f.getPath(), false, false, 0L, 0L, LINK_NONE, 0L, "");
        Path p = f.toPath();
        // Files.isSymbolicLink does not follow the link, but isDirectory and isFile below do, so a
        // link to a folder gets dir set to true.
        boolean link = Files.isSymbolicLink(p);
        this.dir = f.isDirectory();
        this.file = f.isFile();
        // Folders and missing paths get size 0; only regular files take File.length.
        this.size = this.file ? f.length() : 0L;
        this.actualSize = this.size;
        // File.lastModified gives 0 for a path that does not exist.
        this.lastModified = f.lastModified();
        if (link)
        {
            // A dangling link has neither dir nor file set, so it is typed LINK_FILE; this
            // constructor never sets LINK_JUNCTION.
            this.linkType = this.dir ? LINK_DIRECTORY : LINK_FILE;
            try
            {
                // The target is kept as written in the link and may be relative;
                // getTargetAbsolutePath resolves it.
                this.targetPath = Files.readSymbolicLink(p).toString();
            }
            catch (IOException | UnsupportedOperationException e)
            {
                // An unreadable link keeps an empty target, which the getters treat as no target.
                this.targetPath = "";
            }
        }
    }

    public String getPath() { return path; }

    public String getAbsolutePath() { return new File(path).getAbsolutePath(); }

    public String getName() { return new File(path).getName(); }

    public boolean isDir() { return dir; }

    public boolean isDirectory() { return isDir(); }

    public boolean isFile() { return file; }

    /**
     * A dangling link still counts as existing through its link type.
     */
    public boolean exists() { return dir || file || isLink(); }

    public long getSize() { return size; }

    public long length() { return getSize(); }

    public long getLastModified() { return lastModified; }

    public long lastModified() { return getLastModified(); }

    public byte getLinkType() { return linkType; }

    public long getActualFileSize() { return actualSize; }

    public boolean isLink() { return linkType == LINK_FILE || linkType == LINK_JUNCTION || linkType == LINK_DIRECTORY; }

    public boolean isNamedPipe() { return false; }

    public String FileSystemObjectTargetPath()
    {
        // Replaces null on first read so callers always get a string.
        if (targetPath == null)
            targetPath = "";
        return targetPath;
    }

    public String getTargetPath() { return FileSystemObjectTargetPath(); }

    /**
     * Returns the raw link target, not a resolved path; a plain entry gives its own path.
     */
    public String getCanonicalPath()
    {
        if ("".equals(FileSystemObjectTargetPath()))
            return path;
        return targetPath;
    }

    /** The link target made absolute against the folder of this entry; the path itself when it is no link. */
    public String getTargetAbsolutePath()
    {
        if (targetPath == null || targetPath.length() == 0)
            return path;
        File t = new File(targetPath);
        if (t.isAbsolute())
            return targetPath;
        // A relative target resolves against the link's folder, not the working directory. Link
        // /a/b/l with target ../c gives /a/b/../c, and the result is not normalized.
        File parent = new File(path).getAbsoluteFile().getParentFile();
        return new File(parent, targetPath).getAbsolutePath();
    }

    /** POSIX permissions and owner as "OS=NIX" tags where the file system has them, else "". */
    public String getFilePermission()
    {
        try
        {
            // NOFOLLOW_LINKS reads the attributes of the link itself, not of its target.
            PosixFileAttributes a = Files.readAttributes(new File(path).toPath(), PosixFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
            // The tags are joined with no separator, for example
            // OS=NIXPERM=rw-r--r--OWNER=rootGROUP=wheel.
            return "OS=NIXPERM=" + PosixFilePermissions.toString(a.permissions()) + "OWNER=" + a.owner().getName()
                + "GROUP=" + a.group().getName();
        }
        catch (IOException | UnsupportedOperationException e)
        {
            // File systems without POSIX attributes, such as those on Windows, throw
            // UnsupportedOperationException and get an empty string.
            return "";
        }
    }

    @Override
    public String toString() { return path; }
}
