/*
 * Lists roots from File.listRoots and classifies a path by the file store of its nearest existing
 * ancestor, mapping network, optical and FAT-style file system types onto the codes and all others
 * to fixed. Every call reads the file system afresh; nothing is cached.
 */
package com.ixdaria.afc.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The roots (drives) of the local file systems, read through java.io/java.nio. Drive types follow
 * the Windows numbering: 1 no such root, 2 removable, 3 fixed, 4 network, 5 CD-ROM.
 */
public class DriveUtil
{
    public static final int DRIVE_NO_ROOT_DIR = 1, DRIVE_REMOVABLE = 2, DRIVE_FIXED = 3, DRIVE_REMOTE = 4, DRIVE_CDROM = 5;

    private DriveUtil()
    {
    }

    /** The root paths ("/" here; "C:\\", "D:\\" ... on Windows). */
    public static String[] getRoots()
    {
        File[] roots = File.listRoots();
        // A null result from listRoots gives an empty array.
        String[] out = new String[roots == null ? 0 : roots.length];
        for (int i = 0; i < out.length; i++)
            out[i] = roots[i].getPath();
        return out;
    }

    public static ArrayList getDrives()
    {
        ArrayList list = new ArrayList();
        for (String r : getRoots())
            list.add(r);
        return list;
    }

    public static ArrayList getDriveList()
    {
        return getDrives();
    }

    /** The drive letters ("C:") of a Windows system; none elsewhere. */
    public static String[] getDriveLetters()
    {
        ArrayList<String> out = new ArrayList<String>();
        for (String r : getRoots())
            if (r.length() >= 2 && r.charAt(1) == ':')
                out.add(r.substring(0, 2));
        return out.toArray(new String[0]);
    }

    /** "C:" -> "C:\\"; any other text is returned as it is. */
    public static String getDrivePath(String letter)
    {
        if (letter != null && letter.length() == 2 && letter.charAt(1) == ':')
            return letter + File.separator;
        return letter;
    }

    /** The path in the form a command line takes it: the local separator, no trailing separator. */
    public static String toCommandPath(String path)
    {
        return FileUtil.normalizePath(FileUtil.formatPath(path));
    }

    public static int getDriveType(String path)
    {
        if (path == null)
            return DRIVE_NO_ROOT_DIR;
        // Paths FileUtil.isUncPath accepts count as network without any file system lookup.
        if (FileUtil.isUncPath(path))
            return DRIVE_REMOTE;
        File f = new File(path);
        // A path that does not exist yet is classed by the drive that would hold it: for
        // /mnt/share/new/file with only /mnt/share present, the store of /mnt/share decides.
        while (f != null && !f.exists())
            f = f.getParentFile();
        if (f == null)
            return DRIVE_NO_ROOT_DIR;
        try
        {
            FileStore store = Files.getFileStore(f.toPath());
            String type = store.type() == null ? "" : store.type().toLowerCase();
            // Substring tests on the lower-cased type name, checked in this order, so a name
            // matching two groups takes the first.
            if (type.contains("nfs") || type.contains("cifs") || type.contains("smb") || type.contains("fuse.sshfs"))
                return DRIVE_REMOTE;
            if (type.contains("iso9660") || type.contains("udf") || type.contains("cdfs"))
                return DRIVE_CDROM;
            // Any vfat or exfat store counts as removable, whatever the device under it.
            if (type.contains("vfat") || type.contains("exfat"))
                return DRIVE_REMOVABLE;
            return DRIVE_FIXED;
        }
        catch (IOException | RuntimeException e)
        {
            // A store that cannot be read is reported as no root.
            return DRIVE_NO_ROOT_DIR;
        }
    }
}
