/*
 * Converts one backup file version to the '|'-separated entry text and back. The constructors turn
 * null fields into empty strings, format escapes each field and joins four or two of them, and
 * parse splits on '|' and unescapes each field.
 */
package com.ixdaria.afc.bfs;

/**
 * One backup file version as a short text entry (in lists joined by ";"): the full form is
 * "inBackupJob|type|backupJob|fullPath", the short form "type|fullPath". '%', ';' and '|' inside a
 * field are written as %25, %3B and %7C.
 */
public class BackupFileEntry
{
    private final String inBackupJob;
    private final String type;
    private final String backupJob;
    private final String fullPath;

    public BackupFileEntry(String inBackupJob, String type, String backupJob, String fullPath)
    {
        // Null becomes empty, so the getters never return null and format never writes the word
        // null.
        this.inBackupJob = inBackupJob == null ? "" : inBackupJob;
        this.type = type == null ? "" : type;
        this.backupJob = backupJob == null ? "" : backupJob;
        this.fullPath = fullPath == null ? "" : fullPath;
    }

    public BackupFileEntry(BackupFile bf)
    {
        this(bf.getInBackupJob(), bf.getType(), bf.getBackupJob(), bf.getFullPath());
    }

    public static BackupFileEntry parse(String s) throws FileEntryException
    {
        if (s == null)
            throw new FileEntryException("[BackupFileEntry.parse] null entry");
        // The -1 limit keeps trailing empty fields, so "a|b|c|" gives four fields with an empty
        // path instead of three fields and an error.
        String[] f = s.split("\\|", -1);
        if (f.length == 4)
            return new BackupFileEntry(unescape(f[0]), unescape(f[1]), unescape(f[2]), unescape(f[3]));
        // In the short form both job fields stay empty, so format(true) on the result writes
        // "|type||path".
        if (f.length == 2)
            return new BackupFileEntry("", unescape(f[0]), "", unescape(f[1]));
        throw new FileEntryException("[BackupFileEntry.parse] Invalid entry '" + s + "'");
    }

    public String format(boolean full)
    {
        if (!full)
            return escape(type) + "|" + escape(fullPath);
        return escape(inBackupJob) + "|" + escape(type) + "|" + escape(backupJob) + "|" + escape(fullPath);
    }

    public final String getInBackupJob()
    {
        return inBackupJob;
    }

    public final String getType()
    {
        return type;
    }

    public final String getBackupJob()
    {
        return backupJob;
    }

    public final String getFullPath()
    {
        return fullPath;
    }

    private static String escape(String s)
    {
        // '%' must be encoded first; otherwise the '%' in a %3B or %7C written here would be
        // encoded again into %253B.
        return s.replace("%", "%25").replace(";", "%3B").replace("|", "%7C");
    }

    private static String unescape(String s)
    {
        // Decoding %25 last keeps a field holding the literal text %3B, stored as %253B, from
        // turning into ';'.
        return s.replace("%7C", "|").replace("%3B", ";").replace("%25", "%");
    }

    public String toString()
    {
        return format(true);
    }
}
