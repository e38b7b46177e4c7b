/*
 * Static helpers for path strings and file operations. The string helpers accept either separator
 * style and never touch the disk: getSeparatorChar picks the style, stripTrailingSep and lastSep
 * underlie getParent and getName, and getDrive, getShareRoot and getUncHostName find a path's
 * root. The file helpers wrap java.io and java.nio and turn failures into false or null results.
 * exists counts a dangling symbolic link as present, and delete, deleteAll, copy and move build on
 * it and on each other, so links are removed or copied rather than followed. Many methods are
 * aliases that delegate unchanged.
 */
package com.ixdaria.afc.util;

import com.ixdaria.afc.io.DiskFullException;
import com.ixdaria.ani.util.FileNode;
import com.ixdaria.ani.util.FileSystemObject;
import com.ixdaria.ani.util.LinkInfo;
import com.ixdaria.ani.util.NativeFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * File and path operations shared by every part, over java.io / java.nio. Path strings may use
 * either separator: a path holding a backslash and no slash is taken as a Windows path.
 */
public class FileUtil
{
    /**
     * The constructor is protected, so only subclasses and the same package can create an
     * instance.
     */
    protected FileUtil()
    {
    }

    // ---------------------------------------------------------------- path strings

    /** "\\" for a Windows-style path (a backslash and no slash), else "/". */
    public static String getSeparator(String path)
    {
        return String.valueOf(getSeparatorChar(path));
    }

    public static char getSeparatorChar(String path)
    {
        // A path with a backslash and no slash uses '\\'.
        if (path != null && path.indexOf('\\') >= 0 && path.indexOf('/') < 0)
            return '\\';
        // A slash-free path with a drive colon, such as "C:", also uses '\\'. Anything else,
        // including null and mixed paths, uses '/'.
        if (path != null && path.indexOf('/') < 0 && path.length() > 1 && path.charAt(1) == ':')
            return '\\';
        return '/';
    }

    public static String separatorOf(String path)
    {
        return getSeparator(path);
    }

    private static int lastSep(String path)
    {
        // Index of the last separator of either kind, or -1 when there is none.
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    /**
     * Removes trailing separators but keeps a lone root "/" and a drive root "C:\\"; "/a//"
     * becomes "/a".
     */
    private static String stripTrailingSep(String path)
    {
        int n = path.length();
        while (n > 1 && (path.charAt(n - 1) == '/' || path.charAt(n - 1) == '\\')
            && !(n == 3 && path.charAt(1) == ':'))
            n--;
        return path.substring(0, n);
    }

    /**
     * The parent of the path: "/a/b" -> "/a", "/a" -> "/", "C:\\a" -> "C:\\", a bare name "a" -> "";
     * null for a root, "" or null, so walking up the parents ends with null.
     */
    public static String getParent(String path)
    {
        if (path == null)
            return null;
        String p = stripTrailingSep(path);
        // For example, "C:\\a" has its separator at 2 after a drive and gives "C:\\", while
        // "\\\\host" has its only separator at 1, inside the UNC prefix, and gives null.
        int i = lastSep(p);
        if (i < 0)
            return p.length() == 0 || (p.length() == 2 && p.charAt(1) == ':') ? null : "";
        // Only a root kept by stripTrailingSep, such as "/" or "C:\\", ends with its separator, so
        // a root gets null.
        if (i == p.length() - 1)
            return null;
        if (i == 0)
            return p.substring(0, 1);
        if (i == 2 && p.charAt(1) == ':')
            return p.substring(0, 3);
        if (p.startsWith("\\\\") && i == 1)
            return null;
        return p.substring(0, i);
    }

    public static String getParentPath(String path)
    {
        // Same result as getParent, including null at a root.
        return getParent(path);
    }

    public static String parent(String path)
    {
        return getParent(path);
    }

    public static String parentDir(String path)
    {
        return getParent(path);
    }

    /** The last segment of the path ("" for a root). */
    public static String getName(String path)
    {
        if (path == null)
            return null;
        String p = stripTrailingSep(path);
        int i = lastSep(p);
        // Only a kept root ends with a separator, so a root's name is ""; a path without
        // separators is returned whole.
        if (i == p.length() - 1)
            return "";
        return p.substring(i + 1);
    }

    public static String getFileName(String path)
    {
        return getName(path);
    }

    /** The extension of the last segment without the dot ("" when it has none). */
    public static String getExtension(String path)
    {
        String n = getName(path);
        int i = n == null ? -1 : n.lastIndexOf('.');
        // i <= 0 treats a leading dot as part of the name: ".profile" has no extension, while
        // "a.tar.gz" gives "gz".
        return i <= 0 ? "" : n.substring(i + 1);
    }

    /** A stored file name as shown to the user (its escapes resolved, see {@link NameDecoder#decodeName(String)}). */
    public static String toDisplayName(String name)
    {
        return NameDecoder.decodeName(name);
    }

    public static String getLastSegment(String path)
    {
        return getName(path);
    }

    /** Joins a parent and a child with the parent's separator. */
    public static String join(String parent, String child)
    {
        if (parent == null || parent.length() == 0)
            return child;
        if (child == null || child.length() == 0)
            return parent;
        // The child takes the parent's style, so join("C:\\x", "y") gives "C:\\x\\y".
        String sep = getSeparator(parent);
        boolean a = parent.endsWith("/") || parent.endsWith("\\");
        boolean b = child.startsWith("/") || child.startsWith("\\");
        // Only one separator is kept at the seam: "a/" and "/b" become "a/b", and a separator on
        // just one side is used as it is.
        if (a && b)
            return parent + child.substring(1);
        if (a || b)
            return parent + child;
        return parent + sep + child;
    }

    public static String[] split(String path, String delim)
    {
        return StringUtil.split(path, delim);
    }

    /** Folds doubled separators and drops a trailing one, keeping the path's own separator style. */
    public static String normalizePath(String path)
    {
        if (path == null)
            return null;
        char sep = getSeparatorChar(path);
        // Separators of the other kind become the chosen one first, so the mixed path "a\\b/c"
        // picks '/' and becomes "a/b/c".
        String p = path.replace(sep == '/' ? '\\' : '/', sep);
        // The leading "\\\\" of a backslash UNC path is set aside so the folding below does not
        // shrink it; a leading "//" is folded to "/".
        boolean unc = sep == '\\' && p.startsWith("\\\\");
        String d = String.valueOf(sep);
        String body = unc ? p.substring(2) : p;
        // This repeats until no doubled separator is left, because one replace pass turns "///"
        // into "//".
        while (body.contains(d + d))
            body = body.replace(d + d, d);
        return stripTrailingSep(unc ? d + d + body : body);
    }

    /** The path with the local separator. */
    public static String formatPath(String path)
    {
        if (path == null)
            return null;
        // Swaps only the other separator for File.separatorChar; nothing else is normalised.
        return path.replace(File.separatorChar == '/' ? '\\' : '/', File.separatorChar);
    }

    public static String toWindowsPath(String path)
    {
        return path == null ? null : path.replace('/', '\\');
    }

    /** The path without its root (drive, UNC share or leading separator). */
    public static String getRelativePath(String path)
    {
        if (path == null)
            return null;
        // The root is the share for a UNC path, else the drive or "/". So "\\\\h\\s\\d" gives "d"
        // and "C:\\x\\y" gives "x\\y".
        String root = isUncPath(path) ? getShareRoot(path) : getDrive(path);
        String p = root != null && path.startsWith(root) ? path.substring(root.length()) : path;
        // Leading separators left after the root, or on a path with no root, are dropped.
        while (p.startsWith("/") || p.startsWith("\\"))
            p = p.substring(1);
        return p;
    }

    public static boolean isRelativePath(String path)
    {
        if (path == null || path.length() == 0)
            return true;
        // Any colon as the second character counts as absolute, so "C:x" is not relative; null and
        // "" are.
        return !(path.startsWith("/") || path.startsWith("\\") || (path.length() > 1 && path.charAt(1) == ':'));
    }

    /** The canonical path of an existing file. */
    public static String getRealPath(String path) throws FileNotFoundException
    {
        File f = new File(path);
        // File.exists follows links, so a dangling link throws here, unlike in canonicalize.
        if (!f.exists())
            throw new FileNotFoundException(path);
        try
        {
            return f.getCanonicalPath();
        }
        catch (IOException e)
        {
            // When canonical resolution fails, the absolute path is returned instead of an error.
            return f.getAbsolutePath();
        }
    }

    /** The canonical path of an existing file, or null when it does not exist. */
    public static String resolvePath(String path)
    {
        if (path == null)
            return null;
        try
        {
            return getRealPath(path);
        }
        catch (FileNotFoundException e)
        {
            // A missing file maps to null, the same as a null input.
            return null;
        }
    }

    /** The canonical path of an existing file; FileNotFoundException when it does not exist. */
    public static String canonicalize(String path) throws FileNotFoundException
    {
        if (path == null)
            return null;
        File f = new File(path);
        // Uses exists, so a dangling symbolic link passes and is resolved rather than rejected.
        if (!exists(f))
            throw new FileNotFoundException(path);
        try
        {
            return f.getCanonicalPath();
        }
        catch (IOException e)
        {
            return f.getAbsolutePath();
        }
    }

    /** The drive of a Windows path with its separator ("C:\\"), or the root "/" of a Unix path; null otherwise. */
    public static String getDrive(String path)
    {
        if (path == null)
            return null;
        // A letter followed by a colon gives the drive root "C:\\" or "C:/" when a separator
        // follows, else just "C:".
        if (path.length() > 1 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0)))
            return path.length() > 2 && (path.charAt(2) == '\\' || path.charAt(2) == '/') ? path.substring(0, 3)
                : path.substring(0, 2);
        // A single leading slash is the Unix root; "//" starts a UNC path and yields null.
        if (path.startsWith("/") && !path.startsWith("//"))
            return "/";
        return null;
    }

    public static boolean isUncPath(String path)
    {
        // The length must be over 2, so a bare "\\\\" or "//" is not UNC.
        return path != null && (path.startsWith("\\\\") || path.startsWith("//")) && path.length() > 2;
    }

    /** The host of a UNC path (\\host\share\...), or null. */
    public static String getUncHostName(String path)
    {
        if (!isUncPath(path))
            return null;
        String rest = path.substring(2);
        // The host ends at the first separator of either kind after the prefix:
        // "\\\\host\\share\\x" gives "host", and "\\\\host" alone also gives "host".
        int i = lastSepIndexOfFirst(rest);
        return i < 0 ? rest : rest.substring(0, i);
    }

    private static int lastSepIndexOfFirst(String s)
    {
        // Finds the first '\\' or '/' in s, or -1 when there is none.
        int a = s.indexOf('\\'), b = s.indexOf('/');
        if (a < 0)
            return b;
        if (b < 0)
            return a;
        return Math.min(a, b);
    }

    /** The \\host\share part of a UNC path, or null. */
    public static String getShareRoot(String path)
    {
        String host = getUncHostName(path);
        if (host == null)
            return null;
        // rest starts at the separator after the host; fewer than two characters means there is no
        // share name.
        String rest = path.substring(2 + host.length());
        if (rest.length() < 2)
            return null;
        String share = rest.substring(1);
        int i = lastSepIndexOfFirst(share);
        if (i >= 0)
            share = share.substring(0, i);
        if (share.length() == 0)
            return null;
        // Rebuilt from the path's own prefix and the separator found after the host, so
        // "\\\\host\\share\\x" gives "\\\\host\\share".
        return path.substring(0, 2) + host + rest.charAt(0) + share;
    }

    public static String getUncRoot(String path)
    {
        return getShareRoot(path);
    }

    /** The UNC share root of the path, "" when it is no UNC path (local paths all share "no share"). */
    public static String getUncShare(String path)
    {
        String root = getShareRoot(path);
        return root != null ? root : "";
    }

    /** The UNC share root of the path, or the path itself when it is no UNC path. */
    public static String getUncPath(String path)
    {
        String root = getShareRoot(path);
        return root != null ? root : path;
    }

    public static boolean isNetworkPath(String path)
    {
        return isUncPath(path);
    }

    /** A UNC path, or (on Windows) a drive the file store reports as a network share. */
    public static boolean isNetworkDrive(String path)
    {
        if (isUncPath(path))
            return true;
        // On Unix getDrive returns "/", so the file store of the root file system is checked.
        String drive = getDrive(path);
        if (drive == null)
            return false;
        try
        {
            String type = Files.getFileStore(new File(drive).toPath()).type();
            // The store type is matched case-insensitively against nfs, cifs and smb; any other
            // type counts as local.
            return type != null && (type.toLowerCase().contains("nfs") || type.toLowerCase().contains("cifs")
                || type.toLowerCase().contains("smb"));
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure to query the store reads as not a network drive.
            return false;
        }
    }

    // ---------------------------------------------------------------- tests

    public static boolean exists(File f)
    {
        // File.exists follows links and is false for a link whose target is missing, so the link
        // check keeps such a link counted as existing.
        return f != null && (f.exists() || Files.isSymbolicLink(f.toPath()));
    }

    public static boolean fileExists(File f)
    {
        return exists(f);
    }

    public static boolean isDeleted(File f)
    {
        return !exists(f);
    }

    public static boolean isFile(File f)
    {
        return f != null && f.isFile();
    }

    public static boolean isDirectory(File f)
    {
        return f != null && f.isDirectory();
    }

    public static boolean isDirectory(FileSystemObject f)
    {
        return f != null && f.isDir();
    }

    public static boolean isSymbolicLink(File f)
    {
        return f != null && Files.isSymbolicLink(f.toPath());
    }

    /** Whether the (temporary) file is still there to be removed. */
    public static boolean needsCleanup(File f)
    {
        return exists(f);
    }

    /** Permissions are not kept for the system's special folders (proc/sys/dev). */
    public static boolean isPermissionSkipped(String path)
    {
        if (path == null)
            return true;
        // Backslashes become slashes first, so "\\proc\\x" is skipped too; null also counts as
        // skipped.
        String p = path.replace('\\', '/');
        return p.startsWith("/proc/") || p.startsWith("/sys/") || p.startsWith("/dev/");
    }

    public static long getLastModified(File f)
    {
        // Gives 0 for null, the same value File.lastModified returns for a missing file.
        return f == null ? 0L : f.lastModified();
    }

    public static boolean setLastModified(File f, long time)
    {
        // Negative times are refused before the call, because File.setLastModified throws for
        // them.
        return f != null && time >= 0 && f.setLastModified(time);
    }

    /** Sets the file's time to the log time; with onlyIfOlder set, only when the file is older. */
    public static boolean applyLogTime(File f, long logTime, boolean onlyIfOlder)
    {
        if (!exists(f))
            return false;
        // With onlyIfOlder the time only moves forward: a file at 100 with a log time of 200
        // becomes 200, and a file at 300 is left alone.
        if (onlyIfOlder && f.lastModified() >= logTime)
            return false;
        return setLastModified(f, logTime);
    }

    /** Total size of the files under the folder (0 when missing). */
    public static long getFolderSize(String path)
    {
        return size(new File(path));
    }

    private static long size(File f)
    {
        // isFile follows links, so a link to a file adds the length of its target.
        if (f.isFile())
            return f.length();
        long total = 0;
        // A folder reached through a symbolic link is not entered and adds 0; a missing path also
        // adds 0, since listFiles returns null for it.
        File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (children != null)
            for (File c : children)
                total += size(c);
        return total;
    }

    // ---------------------------------------------------------------- create

    /** Creates the folder with its parents; throws {@link DiskFullException} when there is no space for it. */
    public static boolean mkdirs(File dir)
    {
        return mkdirs(dir, true);
    }

    /** Creates the folder; with recursive set, missing parents too. True when it exists afterwards. */
    public static boolean mkdirs(File dir, boolean recursive)
    {
        if (dir == null)
            return false;
        // An existing folder succeeds without any create call.
        if (dir.isDirectory())
            return true;
        // Checking isDirectory after a failed mkdir or mkdirs covers a folder that was created in
        // the meantime.
        if (recursive ? dir.mkdirs() || dir.isDirectory() : dir.mkdir() || dir.isDirectory())
            return true;
        // The disk-full check runs only after creation failed; DiskFullException is unchecked,
        // since neither overload declares it.
        if (DiskFullException.isDiskFull(dir))
            throw new DiskFullException("No space to create " + dir);
        return false;
    }

    public static boolean makeDirs(File dir)
    {
        return mkdirs(dir);
    }

    /** Makes the folder (and its parents) when it is not there. */
    public static void prepareFolder(File dir)
    {
        if (!dir.isDirectory())
        {
            dir.mkdirs();
        }
    }

    /**
     * Keeps the last copies of a file: f becomes f.1, f.1 becomes f.2, and so on; the copy past
     * count is removed.
     */
    public static void rotate(File f, int count)
    {
        // With count = 3, f.3 is deleted, then f.2 -> f.3 and f.1 -> f.2, highest first so no
        // rename lands on an existing copy, and finally f -> f.1.
        new File(f.getPath() + "." + count).delete();
        for (int i = count - 1; i >= 1; i--)
        {
            File older = new File(f.getPath() + "." + i);
            if (older.exists())
            {
                older.renameTo(new File(f.getPath() + "." + (i + 1)));
            }
        }
        // With count below 1 the file itself is never renamed.
        if (count >= 1 && f.exists())
        {
            f.renameTo(new File(f.getPath() + ".1"));
        }
    }

    public static boolean createFolders(File dir)
    {
        return mkdirs(dir);
    }

    public static boolean ensureDir(File dir)
    {
        return mkdirs(dir);
    }

    public static boolean mkdir(File dir)
    {
        return mkdirs(dir, false);
    }

    public static boolean createDir(File dir, boolean recursive)
    {
        return mkdirs(dir, recursive);
    }

    public static boolean createDirs(File dir, boolean recursive)
    {
        return mkdirs(dir, recursive);
    }

    public static boolean createFolder(File dir, boolean recursive)
    {
        return mkdirs(dir, recursive);
    }

    public static boolean createDirectory(File dir, boolean recursive)
    {
        return mkdirs(dir, recursive);
    }

    /** Makes the parent folder of the file and removes an old copy, so the file can be written anew. */
    public static boolean prepareFile(File f)
    {
        // The path is made absolute first, so a bare file name still has a parent folder to
        // create.
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null)
            mkdirs(parent);
        // Returns true also when there was no old copy, since delete reports whether the file is
        // gone.
        return deleteFile(f);
    }

    /** Sets POSIX permissions from an octal mode such as "777" or "0644"; false where unsupported. */
    public static boolean setPermission(File f, String octal)
    {
        try
        {
            // Parsed in base 8: "0644" is 420, which is the bits 110 100 100.
            int mode = Integer.parseInt(octal.trim(), 8);
            Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
            PosixFilePermission[] order = { PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE,
                PosixFilePermission.OTHERS_READ, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE,
                PosixFilePermission.GROUP_READ, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_READ };
            // Bit i maps to order[i], from others-execute at bit 0 to owner-read at bit 8. So
            // "644" gives owner read and write, group read and others read; bits above 8 are
            // ignored.
            for (int i = 0; i < order.length; i++)
                if ((mode & (1 << i)) != 0)
                    perms.add(order[i]);
            Files.setPosixFilePermissions(f.toPath(), perms);
            return true;
        }
        catch (IOException | UnsupportedOperationException | IllegalArgumentException e)
        {
            // An invalid octal string also ends here, because NumberFormatException is an
            // IllegalArgumentException. A file system without POSIX attributes throws
            // UnsupportedOperationException.
            return false;
        }
    }

    // ---------------------------------------------------------------- delete

    /** Deletes a file or an empty folder (a link itself, not its target). True when it is gone. */
    public static boolean delete(File f)
    {
        if (f == null)
            return false;
        try
        {
            // Does not follow links; a non-empty folder throws DirectoryNotEmptyException and the
            // method returns false.
            Files.deleteIfExists(f.toPath());
        }
        catch (IOException e)
        {
            return false;
        }
        // Success means the file is absent afterwards, so an already missing file also gives true.
        return !exists(f);
    }

    public static boolean delete(String path)
    {
        // Unlike delete(File), the string form removes a folder together with its content.
        return path != null && deleteAll(new File(path));
    }

    public static boolean deleteFile(File f)
    {
        return delete(f);
    }

    public static boolean removeFile(File f)
    {
        return delete(f);
    }

    public static boolean deleteTempFile(File f)
    {
        return delete(f);
    }

    /** Deletes the folder with everything under it (links are removed, not followed). */
    public static boolean deleteAll(File f)
    {
        if (f == null)
            return false;
        // A link to a folder is removed as a link, and its target is left alone.
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
        {
            File[] children = f.listFiles();
            if (children != null)
                for (File c : children)
                    deleteAll(c);
        }
        // Failures on children are not reported one by one; any child that is left makes this
        // final delete fail, so false means something remains.
        return delete(f);
    }

    public static boolean deleteDir(File f)
    {
        return deleteAll(f);
    }

    public static boolean deleteFolder(File f)
    {
        return deleteAll(f);
    }

    public static boolean deleteDirectory(File f)
    {
        return deleteAll(f);
    }

    public static boolean deleteTree(File f)
    {
        return deleteAll(f);
    }

    public static boolean deleteRecursive(File f)
    {
        return deleteAll(f);
    }

    // ---------------------------------------------------------------- copy / move

    /** Copies a file (or a folder with its content), replacing the target and keeping the time. */
    public static void copy(File src, File dst) throws IOException
    {
        if (src.isDirectory() && !Files.isSymbolicLink(src.toPath()))
        {
            // A folder is recreated at the target and filled child by child; a link to a folder
            // goes to Files.copy below instead.
            mkdirs(dst);
            File[] children = src.listFiles();
            if (children != null)
                for (File c : children)
                    copy(c, new File(dst, c.getName()));
            return;
        }
        File parent = dst.getAbsoluteFile().getParentFile();
        if (parent != null)
            mkdirs(parent);
        // COPY_ATTRIBUTES keeps the modified time; a failure partway through a folder leaves what
        // was already copied.
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    public static void copy(String src, String dst) throws IOException
    {
        copy(new File(src), new File(dst));
    }

    public static void copyFile(File src, File dst) throws IOException
    {
        copy(src, dst);
    }

    public static void copyFile(String src, String dst) throws IOException
    {
        copy(new File(src), new File(dst));
    }

    /** Renames the file; false when it could not. */
    public static boolean rename(File src, File dst)
    {
        if (src == null || dst == null || !exists(src))
            return false;
        // When renameTo refuses, Files.move is tried, and it replaces an existing target.
        if (src.renameTo(dst))
            return true;
        try
        {
            Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** Moves the file, replacing the target; across file systems it is copied and the source removed. */
    public static boolean move(File src, File dst)
    {
        if (src == null || dst == null || !exists(src))
            return false;
        File parent = dst.getAbsoluteFile().getParentFile();
        if (parent != null)
            mkdirs(parent);
        Path s = src.toPath(), d = dst.toPath();
        try
        {
            try
            {
                // An atomic rename is tried first; AtomicMoveNotSupportedException is caught here,
                // before the outer handler, and the move is retried without atomicity.
                Files.move(s, d, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (AtomicMoveNotSupportedException e)
            {
                Files.move(s, d, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        }
        catch (IOException e)
        {
            try
            {
                // Any other move failure, including one from the plain retry, falls back to
                // copying and then deleting the source. The result is false if any of the source
                // remains, and the copy stays in place.
                copy(src, dst);
                return deleteAll(src);
            }
            catch (IOException e2)
            {
                return false;
            }
        }
    }

    public static boolean moveFile(File src, File dst)
    {
        return move(src, dst);
    }

    // ---------------------------------------------------------------- entries and links

    public static NativeFile getNativeFile(String path, boolean followLinks)
    {
        return new NativeFile(followLinks ? new File(path) : new File(path));
    }

    public static NativeFile getFile(String path, boolean followLinks)
    {
        return getNativeFile(path, followLinks);
    }

    public static NativeFile getFileInfo(String path, boolean followLinks)
    {
        return getNativeFile(path, followLinks);
    }

    public static FileNode toFileNode(String path, boolean followLinks)
    {
        return new FileNode(path);
    }

    /** Link type and target of a symbolic link; null when the path is no link. */
    public static LinkInfo getLinkInfo(String path, boolean followLinks)
    {
        File f = new File(path);
        // Checks the path itself without following it, so only a symbolic link yields a LinkInfo.
        if (!Files.isSymbolicLink(f.toPath()))
            return null;
        return new LinkInfo(f);
    }

    /** Creates a symbolic link to the target; false when it could not. */
    public static boolean createLink(byte linkType, String linkPath, String target)
    {
        try
        {
            Path link = new File(linkPath).toPath();
            // An existing entry at the link path is removed first, because createSymbolicLink
            // fails when the file already exists; a non-empty folder there makes this throw, and
            // the method returns false.
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, new File(target).toPath());
            return true;
        }
        catch (IOException | UnsupportedOperationException e)
        {
            return false;
        }
    }

    /** Lists the names in a folder (empty when it is no folder). */
    public static List<String> list(File dir)
    {
        List<String> out = new ArrayList<String>();
        // list returns null for a non-folder or an I/O error, which becomes an empty list here.
        String[] names = dir.list();
        if (names != null)
            for (String n : names)
                out.add(n);
        return out;
    }

    static boolean isLinkNoFollow(File f)
    {
        // NOFOLLOW_LINKS makes the check true even for a link whose target is missing.
        return Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(f.toPath());
    }
}
