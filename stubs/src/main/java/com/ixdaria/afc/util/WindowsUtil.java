/*
 * Stand-in for the Windows native helper (JNI library) behind WindowsUtil (also used as RegistryReader): registry reads,
 * backup/restore privileges, impersonation, net use, shell folders, security descriptors, named
 * pipes and unbuffered BackupRead file handles. None of it exists on this platform: the flags
 * report unavailable, lookups give empty results and native-only operations throw.
 */
package com.ixdaria.afc.util;

import com.ixdaria.ani.util.WinRegistryList;

import java.io.IOException;
import java.nio.ByteBuffer;

public class WindowsUtil
{
    /** The native library is not available here (callers name this flag three ways). */
    public static final boolean available = false;
    public static final boolean enabled = false;
    public static final boolean isSupported = false;
    public static boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.RegistryReader.debug"));

    public WindowsUtil()
    {
    }

    public boolean isSupported() { return false; }

    public boolean isEnabled() { return false; }

    public boolean isAdmin() { return false; }

    /** Turns a privilege set on or off; returns whether it was on before (never here). */
    public boolean setEnabled(boolean on) { return false; }

    public boolean setHibernation(boolean allow) { return false; }

    public void enableBackupPrivilege() { }

    public void enableRestorePrivilege() { }

    public void setPriority(int priorityClass) { }

    public void CoInitializeEx(int flags) { }

    public void CoUninitialize() { }

    private static UnsupportedOperationException unavailable(String what)
    {
        return new UnsupportedOperationException("[WindowsUtil." + what + "] Windows native helper is not available on this platform");
    }

    public void impersonateUser(String domain, String user, String password) { throw unavailable("impersonateUser"); }

    public void netUse(String user, String password, String uncPath) throws IOException
    {
        throw new IOException("[WindowsUtil.netUse] net use is not available on this platform");
    }

    // registry: no registry here, so every lookup is empty

    public String getRegistryString(String key) { return ""; }

    public Object getRegistryItem(String key) { return null; }

    public WinRegistryList listSubKeys(String key) { return new WinRegistryList(); }

    public WinRegistryList listValues(String key) { return new WinRegistryList(); }

    public WinRegistryList getList(String key) { return new WinRegistryList(); }

    public WinRegistryList readRegistry(String key) { return new WinRegistryList(); }

    /** Shell folder (CSIDL) paths come from the registry: none here. */
    public String getSHfolderPath(short csidl) { return ""; }

    public int getLocationID() { return -1; }

    /** Expands %NAME% environment references (the part that needs no registry). */
    public String CovertEnvPathToFilePath(String path)
    {
        if (path == null)
            return null;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < path.length())
        {
            int a = path.indexOf('%', i), b = a < 0 ? -1 : path.indexOf('%', a + 1);
            if (a < 0 || b < 0)
            {
                sb.append(path.substring(i));
                break;
            }
            String v = System.getenv(path.substring(a + 1, b));
            sb.append(path, i, a).append(v != null ? v : path.substring(a, b + 1));
            i = b + 1;
        }
        return sb.toString();
    }

    /** Long (non 8.3) names exist only on Windows: the path is returned as given. */
    public String getLongPathName(String path) { return path; }

    public String getPipeSlotPath() { return ""; }

    public String getMessagePipeSlotPath() { return ""; }

    public void sendPipe(String pipePath, String message) { }

    public int getFileAttr(String path) { return -1; }

    public String getWinSecurityDescriptor(String path, int option) { throw unavailable("getWinSecurityDescriptor"); }

    public void setSecurityDescriptor(String path, String descriptor) { throw unavailable("setSecurityDescriptor"); }

    public void setFileAttrWithSecurityDescriptor(String path, String descriptor, int attr) { throw unavailable("setFileAttrWithSecurityDescriptor"); }

    public Process createProcessAsUserSession(Object token, String cmd, String[] env, String dir, long session)
        throws IOException
    {
        throw new IOException("[WindowsUtil.createProcessAsUserSession] Windows native helper is not available on this platform");
    }

    public Process createProcessAsUser(Object token, String cmd, String[] env, String dir, String user, String domain,
        String password) throws IOException
    {
        throw new IOException("[WindowsUtil.createProcessAsUser] Windows native helper is not available on this platform");
    }

    // BackupRead file handles

    public int getSectorSize(String path) { throw unavailable("getSectorSize"); }

    public long openFile(String path, int access, int share, int flags) { throw unavailable("openFile"); }

    public int read(long handle, byte[] data, int offset, int length) { throw unavailable("read"); }

    public static int read(long handle, ByteBuffer data, int offset, int length, int sectorSize) { throw unavailable("read"); }

    public long skip(long handle, long n) { throw unavailable("skip"); }

    public void closeFile(long handle) { throw unavailable("closeFile"); }
}
