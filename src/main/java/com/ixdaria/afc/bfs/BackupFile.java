/*
 * Keeps one version of one path in the index as a plain record. About forty fields are set through
 * the long constructor or setters and read back through getters. toBytes turns them into bytes and
 * parseBytes reads them back. The byte layout is a format byte followed by every field in a fixed
 * order, each string as a length and its UTF-8 bytes, so the two methods must keep the same order.
 * Type helpers read the letter codes, link helpers a leading "L", and job helpers turn job names
 * into numbers for ordering.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.RowId;
import com.ixdaria.afc.db.bdb.Tagged;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One entry of a backup set's file index: a file, folder or link as stored by one backup job
 * (full file "F", delta "D", incremental delta "I", checksum "C"/"CD", folder "T"), with its
 * checksum, sizes, permission, the job that holds its data and, for mails, the mail fields.
 * Stored as the value of a BlockDB row keyed by BackupFileKey.
 */
public class BackupFile implements IBptree.IValue, Tagged, Cloneable
{
    /**
     * Entry type codes kept in type; the type of a link entry is "L" followed by one of these.
     */
    public static final String TYPE_DIR = "T";
    public static final String TYPE_FILE = "F";
    public static final String TYPE_DELTA = "D";
    public static final String TYPE_INC_DELTA = "I";
    public static final String TYPE_CHECKSUM = "C";
    public static final String TYPE_DELTA_CHECKSUM = "CD";
    public static final String TYPE_LINK = "L";

    /** File system object types (getTypeCode): folder, file, links. */
    public static final byte FSO_DIRECTORY = 0;
    public static final byte FSO_FILE = 2;
    public static final byte FSO_SYMLINK = 4;
    public static final byte FSO_JUNCTION = 5;

    /**
     * The first byte of every stored record. parseBytes refuses any other value, so a change to
     * the field layout needs a new value here.
     */
    private static final byte FORMAT = 1;

    private String bsetPath;
    /**
     * Neither written by toBytes nor read by parseBytes, so a new object starts true whatever was
     * stored.
     */
    private boolean completed = true;
    private String checksumFile;
    private String backupJob;
    private String fullPath;
    private String type;
    private long revision;
    private String checksum;
    private boolean inIndex;
    private String lastModified;
    private long fileSize;
    private long originalFileSize;
    /**
     * Part of equals and hashCode, together with fullPath, backupJob and type.
     */
    private String inBackupJob;
    private int numOfDeltaMade;
    private int deltaBlockSize;
    private String fullBackupJob;
    private String exMailId;
    private String mailFrom;
    private String mailTo;
    private String mailSubject;
    private String mailReceivedDate;
    private String mailSentDate;
    private String filePermission;
    private String extType;
    private String actualOrgFileSize;
    private String crypto;
    private long existAfter;
    private long lastIntegrityCheck;
    private long changeToken;
    private boolean deleted;
    private long cdp;
    private String displayName;

    /**
     * -1 means not recorded; getTypeCode then gives 0 or 2 from the entry type.
     */
    private byte fileSystemObjectType = -1;
    private String fileSystemObjectTargetPath;
    private String fileSystemObjectTargetCanonicalPath;
    private byte fileSystemObjectTargetType = 1;
    private String canonicalPath;
    private String target;
    private String reverseLink;
    private boolean uploaded;
    /**
     * null and an empty list are stored differently (a count of -1 against 0), so the difference
     * survives a round trip through the index.
     */
    private java.util.ArrayList<ChunkInfo> chunks;
    private long fileID;
    /**
     * null when the file has no shared data; it is stored as a presence flag followed by the
     * value.
     */
    private Long dataID;
    private boolean ifdV3;
    private boolean ifdV3SharedBlock;
    private boolean supportBlockEncrypt;
    private boolean supportDedupe;

    /**
     * key and rowID tie the record to its place in the index; toBytes writes neither of them.
     */
    private IBptree.IKey key;
    private RowId rowID;

    public BackupFile()
    {
        // Defaults: no set folder, a full-file entry "F" that is in the index, an empty path and
        // job, lastModified "0", sizes 0, actualOrgFileSize "0", changeToken and cdp -1, not
        // deleted and no display name.
        this(null, "", "", "", TYPE_FILE, 0L, "", true, "0", 0L, 0L, "", 0, 0, "", "", "", "", "", "", "", "", "", "0", "", 0L, 0L, -1L, false, -1L, "");
    }

    public BackupFile(String bsetPath, String checksumFile, String backupJob, String fullPath, String type, long revision,
                      String checksum, boolean inIndex, String lastModified, long fileSize, long originalFileSize, String inBackupJob,
                      int numOfDeltaMade, int deltaBlockSize, String fullBackupJob, String exMailId, String mailFrom, String mailTo,
                      String mailSubject, String mailReceivedDate, String mailSentDate, String filePermission, String extType,
                      String actualOrgFileSize, String crypto, long existAfter, long lastIntegrityCheck, long changeToken,
                      boolean deleted, long cdp, String displayName)
    {
        this.bsetPath = bsetPath;
        this.checksumFile = checksumFile;
        this.backupJob = backupJob;
        this.fullPath = fullPath;
        this.type = type;
        this.revision = revision;
        this.checksum = checksum;
        this.inIndex = inIndex;
        this.lastModified = lastModified;
        this.fileSize = fileSize;
        this.originalFileSize = originalFileSize;
        this.inBackupJob = inBackupJob;
        this.numOfDeltaMade = numOfDeltaMade;
        this.deltaBlockSize = deltaBlockSize;
        this.fullBackupJob = fullBackupJob;
        this.exMailId = exMailId;
        this.mailFrom = mailFrom;
        this.mailTo = mailTo;
        this.mailSubject = mailSubject;
        this.mailReceivedDate = mailReceivedDate;
        this.mailSentDate = mailSentDate;
        this.filePermission = filePermission;
        this.extType = extType;
        this.actualOrgFileSize = actualOrgFileSize;
        this.crypto = crypto;
        this.existAfter = existAfter;
        this.lastIntegrityCheck = lastIntegrityCheck;
        this.changeToken = changeToken;
        this.deleted = deleted;
        this.cdp = cdp;
        this.displayName = displayName;
    }

    /**
     * A copy of every field, the key (through its copy) and row id included.
     */
    public BackupFile(BackupFile o)
    {
        this(o.bsetPath, o.checksumFile, o.backupJob, o.fullPath, o.type, o.revision, o.checksum, o.inIndex, o.lastModified,
             o.fileSize, o.originalFileSize, o.inBackupJob, o.numOfDeltaMade, o.deltaBlockSize, o.fullBackupJob, o.exMailId,
             o.mailFrom, o.mailTo, o.mailSubject, o.mailReceivedDate, o.mailSentDate, o.filePermission, o.extType,
             o.actualOrgFileSize, o.crypto, o.existAfter, o.lastIntegrityCheck, o.changeToken, o.deleted, o.cdp, o.displayName);
        // These fields are not constructor arguments, so they are copied one by one.
        this.fileSystemObjectType = o.fileSystemObjectType;
        this.fileSystemObjectTargetPath = o.fileSystemObjectTargetPath;
        this.fileSystemObjectTargetCanonicalPath = o.fileSystemObjectTargetCanonicalPath;
        this.fileSystemObjectTargetType = o.fileSystemObjectTargetType;
        this.canonicalPath = o.canonicalPath;
        this.target = o.target;
        this.reverseLink = o.reverseLink;
        this.uploaded = o.uploaded;
        // A new list holding the same ChunkInfo objects, so adding or removing chunks on the copy
        // leaves the original's list alone.
        this.chunks = o.chunks == null ? null : new java.util.ArrayList<ChunkInfo>(o.chunks);
        this.fileID = o.fileID;
        this.dataID = o.dataID;
        this.ifdV3 = o.ifdV3;
        this.ifdV3SharedBlock = o.ifdV3SharedBlock;
        this.supportBlockEncrypt = o.supportBlockEncrypt;
        this.supportDedupe = o.supportDedupe;
        this.indexLink = o.indexLink;
        this.key = o.key == null ? null : (IBptree.IKey) o.key.copy();
        this.rowID = o.rowID == null ? null : new RowId(o.rowID);
    }

    // --- names and paths

    public String getFullPath()
    {
        return fullPath;
    }

    public void setFullPath(String fullPath)
    {
        this.fullPath = fullPath;
    }

    /**
     * The last element of the full path ("" for a root).
     */
    public String getName()
    {
        // Trailing separators are dropped first, but a lone "/" is kept. So "a/b/" gives "b",
        // "C:\" gives "C:", and "/" gives "".
        if (fullPath == null) return "";
        String p = fullPath;
        while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) p = p.substring(0, p.length() - 1);
        int i = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        return i < 0 ? p : p.substring(i + 1);
    }

    public String getPath()
    {
        if (fullPath == null) return "";
        // Unlike getName, trailing separators stay: "a/b" gives "a", "a/b/" gives "a/b", and "/a"
        // or "a" give "".
        int i = Math.max(fullPath.lastIndexOf('/'), fullPath.lastIndexOf('\\'));
        return i <= 0 ? "" : fullPath.substring(0, i);
    }

    public String getAbsolutePath()
    {
        return fullPath;
    }

    public String getCanonicalPath()
    {
        // Falls back to the full path while no canonical path is set.
        return canonicalPath == null ? fullPath : canonicalPath;
    }

    public void setCanonicalPath(String canonicalPath)
    {
        this.canonicalPath = canonicalPath;
    }

    /**
     * Identifies the same path in one backup job: job and full path.
     */
    public String getHashedPath()
    {
        // The hex String hashCode of the path, a colon, then the path itself: "a" gives "61:a". A
        // null path gives null.
        return fullPath == null ? null : Integer.toHexString(fullPath.hashCode()) + ":" + fullPath;
    }

    public String getBsetPath()
    {
        // May be null; getBSetPath gives "" in that case.
        return bsetPath;
    }

    public void setBSetPath(String bsetPath)
    {
        this.bsetPath = bsetPath;
    }

    /** The set's folder, as the validators take it: "" while it is not known. */
    public String getBSetPath()
    {
        return bsetPath == null ? "" : bsetPath;
    }

    /** The data of this version below its set's folder (files/&lt;job&gt;/&lt;path&gt;); null where the folder is not known. */
    public java.io.File getFile()
    {
        // A null folder and an empty one both give null, so callers must check for null before
        // using the file.
        return bsetPath == null || bsetPath.length() == 0 ? null : new java.io.File(bsetPath, com.ixdaria.afc.bfs.cloud.CloudManager.getDataPath("", backupJob, fullPath));
    }

    /** False once a check found the version's data incomplete (not kept in the index). */
    public boolean isCompleted()
    {
        return completed;
    }

    public void setCompleted(boolean completed)
    {
        this.completed = completed;
    }

    /** The versions of one path in job order, a checksum file before the data of its job. */
    public static final java.util.Comparator<BackupFile> COMPARATOR = (a, b) -> {
        // Jobs compare by the number their digits make, so a job whose digits give 100 comes
        // before one whose digits give 200. Jobs without digits give -1 and come first.
        int c = Long.compare(a.getLongBackupJob(), b.getLongBackupJob());
        if (c != 0) return c;
        // The negation makes a checksum entry (C, CD or a link to either) compare as false, and
        // false sorts before true, so it comes first within its job.
        return Boolean.compare(!(a.isChecksumPairFile() || a.isLinkChecksumFile()), !(b.isChecksumPairFile() || b.isLinkChecksumFile()));
    };

    public String getDisplayName()
    {
        // null and "" both fall back to the last element of the path.
        return displayName == null || displayName.length() == 0 ? getName() : displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    // --- type

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public boolean isDir()
    {
        // Only "T" counts as a folder. Every other type, links and checksum files included, is a
        // file for isFile.
        return TYPE_DIR.equals(type);
    }

    public boolean isFile()
    {
        return !isDir();
    }

    public boolean isFullBackupFile()
    {
        return TYPE_FILE.equals(type);
    }

    public boolean isDeltaFile()
    {
        // Both the differential "D" and the incremental "I" deltas.
        return TYPE_DELTA.equals(type) || TYPE_INC_DELTA.equals(type);
    }

    public boolean isIncDeltaFile()
    {
        return TYPE_INC_DELTA.equals(type);
    }

    public boolean isChecksumPairFile()
    {
        // "C" for the checksum of a full file and "CD" for the checksum of a delta.
        return TYPE_CHECKSUM.equals(type) || TYPE_DELTA_CHECKSUM.equals(type);
    }

    /**
     * True for entries of a file system object other than a plain file or folder (links,
     * junctions), as recorded in the file system object type.
     */
    public boolean isFileSystemObject()
    {
        // Any recorded type other than 0 or 2, which means 4 and 5 as well as codes without a
        // constant; -1, not recorded, gives false.
        return fileSystemObjectType >= 0 && fileSystemObjectType != FSO_DIRECTORY && fileSystemObjectType != FSO_FILE;
    }

    /**
     * The file system object type (0 folder, 2 file, 4/5 links); -1 when not known, then taken
     * from the entry type.
     */
    public byte getTypeCode()
    {
        // Example: a "T" entry without a recorded type gives 0, and an "F" entry gives 2.
        if (fileSystemObjectType >= 0) return fileSystemObjectType;
        return isDir() ? FSO_DIRECTORY : FSO_FILE;
    }

    public byte getFileSystemObjectType()
    {
        // Goes through getTypeCode, so it never returns -1, even though the field can hold that
        // value.
        return getTypeCode();
    }

    public void setFileSystemObjectType(byte fileSystemObjectType)
    {
        this.fileSystemObjectType = fileSystemObjectType;
    }

    public boolean isLink()
    {
        int t = getTypeCode();
        // Reads the file system object type, not the entry type. A link entry such as "LF" whose
        // type code is 2 is not a link here.
        return t == FSO_SYMLINK || t == FSO_JUNCTION;
    }

    /**
     * A link entry ("L" + the type it links to: "LF", "LD", "LI", "LC", "LCD") stands for the data
     * another job already holds.
     */
    public boolean isLinkFile()
    {
        // A null type gives false.
        return type != null && type.startsWith(TYPE_LINK);
    }

    public boolean isLinkChecksumFile()
    {
        return isLinkTo(TYPE_CHECKSUM) || isLinkTo(TYPE_DELTA_CHECKSUM);
    }

    public boolean isLink2Full()
    {
        return isLinkTo(TYPE_FILE);
    }

    public boolean isLink2DiffDelta()
    {
        return isLinkTo(TYPE_DELTA);
    }

    public boolean isLink2FullChecksum()
    {
        return isLinkTo(TYPE_CHECKSUM);
    }

    public boolean isLink2DeltaChecksum()
    {
        return isLinkTo(TYPE_DELTA_CHECKSUM);
    }

    protected final boolean isLinkTo(String linkedType)
    {
        // The rest must match exactly, so "LCD" links to "CD" only and not to "C".
        return isLinkFile() && type.substring(TYPE_LINK.length()).equals(linkedType);
    }

    /** One of the engine's temporary differential files ("delta.tmp", "chk.tmp"), never meant to stay in an index. */
    public boolean isTmpFile()
    {
        return fullPath != null && (fullPath.endsWith("delta.tmp") || fullPath.endsWith("chk.tmp"));
    }

    /** Whether the version's bytes were stored on the destination (the upload records their checksum). */
    public boolean hasPhysicalFileCfs()
    {
        // Folders and links never count, whatever checksum they carry.
        return !isDir() && !isLink() && checksum != null && checksum.length() > 0;
    }

    public boolean isLinkTarget()
    {
        // True for any non-empty reverse link; null and "" give false.
        return reverseLink != null && reverseLink.length() > 0;
    }

    public String getFileSystemObjectTargetPath()
    {
        return fileSystemObjectTargetPath;
    }

    public void setFileSystemObjectTargetPath(String path)
    {
        this.fileSystemObjectTargetPath = path;
    }

    public String getFileSystemObjectTargetCanonicalPath()
    {
        return fileSystemObjectTargetCanonicalPath;
    }

    public void setFileSystemObjectTargetCanonicalPath(String path)
    {
        this.fileSystemObjectTargetCanonicalPath = path;
    }

    public byte getFileSystemObjectTargetType()
    {
        return fileSystemObjectTargetType;
    }

    public void setFileSystemObjectTargetType(byte type)
    {
        this.fileSystemObjectTargetType = type;
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getReverseLink()
    {
        return reverseLink;
    }

    public void setReverseLink(String reverseLink)
    {
        this.reverseLink = reverseLink;
    }

    /** The key of the sub-index a folder's entries are kept in ("ROOT" for a mailbox root), null for none. */
    private String indexLink;

    public String getIndexLink()
    {
        return indexLink;
    }

    public void setIndexLink(String indexLink)
    {
        this.indexLink = indexLink;
    }

    // --- jobs

    public String getBackupJob()
    {
        return backupJob;
    }

    public void setBackupJob(String backupJob)
    {
        this.backupJob = backupJob;
    }

    public String getInBackupJob()
    {
        return inBackupJob;
    }

    public void setInBackupJob(String inBackupJob)
    {
        this.inBackupJob = inBackupJob;
    }

    public String getFullBackupJob()
    {
        return fullBackupJob;
    }

    public void setFullBackupJob(String fullBackupJob)
    {
        this.fullBackupJob = fullBackupJob;
    }

    /**
     * The backup job as a number (its time stamp digits), or -1 when it has none.
     */
    public long getLongBackupJob()
    {
        // Goes through encodeBackupJob, so a job name without digits gives -1.
        return encodeBackupJob(backupJob);
    }

    /**
     * The size a Microsoft 365 item is uploaded with: the size its service reports for it (the
     * item's data as downloaded is taken up to that size).
     */
    public static long getOffice365ItemEstimatedFileSize(long fileSize)
    {
        // Clamps negative sizes: a reported size of -1 becomes 0.
        return Math.max(0L, fileSize);
    }

    /**
     * A backup job name (such as 2024-01-31-10-20-30) as the number its digits make; -1 when it has
     * no digits.
     */
    public static long encodeBackupJob(String backupJob)
    {
        if (backupJob == null) return -1L;
        StringBuilder sb = new StringBuilder();
        // Only digits are kept, so separators do not matter: "1-2-3" gives 123.
        for (char c : backupJob.toCharArray())
            if (c >= '0' && c <= '9') sb.append(c);
        // More than 18 digits could overflow a long, so such names give -1, the same as names with
        // no digits.
        if (sb.length() == 0 || sb.length() > 18) return -1L;
        return Long.parseLong(sb.toString());
    }

    public int getNumOfDeltaMade()
    {
        return numOfDeltaMade;
    }

    public void setNumOfDeltaMade(int numOfDeltaMade)
    {
        this.numOfDeltaMade = numOfDeltaMade;
    }

    public int getDeltaBlockSize()
    {
        return deltaBlockSize;
    }

    public void setDeltaBlockSize(int deltaBlockSize)
    {
        this.deltaBlockSize = deltaBlockSize;
    }

    public boolean isLink2IncDelta()
    {
        return isLinkTo(TYPE_INC_DELTA);
    }

    public boolean isLink2Delta()
    {
        // True for a link to a differential delta ("LD") or to an incremental one ("LI").
        return isLink2DiffDelta() || isLink2IncDelta();
    }

    /** The job of the full file this version was made from, as a number (see encodeBackupJob). */
    public long getLongFullBackupJob()
    {
        return encodeBackupJob(fullBackupJob);
    }

    // --- content

    public long getRevision()
    {
        return revision;
    }

    public String getChecksum()
    {
        return checksum;
    }

    public String getCheckSum()
    {
        // Reads the same field as getChecksum.
        return checksum;
    }

    public void setChecksum(String checksum)
    {
        this.checksum = checksum;
    }

    public String getChecksumFile()
    {
        return checksumFile;
    }

    public String getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(String lastModified)
    {
        this.lastModified = lastModified;
    }

    public long getLongLastModified()
    {
        try
        {
            // An unset ("") or non-numeric value gives 0 rather than an exception; the default "0"
            // also gives 0.
            return lastModified == null || lastModified.length() == 0 ? 0L : Long.parseLong(lastModified);
        }
        catch (NumberFormatException e)
        {
            return 0L;
        }
    }

    public long getFileSize()
    {
        return fileSize;
    }

    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }

    public long getOriginalFileSize()
    {
        return originalFileSize;
    }

    public void setOriginalFileSize(long originalFileSize)
    {
        this.originalFileSize = originalFileSize;
    }

    /**
     * Size of the full file a delta belongs to.
     */
    public long getFullBackupFileSize()
    {
        // Goes through getActualOrgFileSizeLong, so it falls back to originalFileSize while
        // actualOrgFileSize is unset.
        return getActualOrgFileSizeLong();
    }

    /** Size of the file's stored (compressed) data. */
    public long getActualCompressedFileSize()
    {
        // Reads the same fileSize field that getFileSize returns.
        return fileSize;
    }

    public String getActualOrgFileSize()
    {
        return actualOrgFileSize;
    }

    public void setActualOrgFileSize(String actualOrgFileSize)
    {
        this.actualOrgFileSize = actualOrgFileSize;
    }

    public long getActualOrgFileSizeLong()
    {
        try
        {
            // Example: "" with originalFileSize 500 gives 500, "abc" also gives 500, and "0" gives
            // 0.
            return actualOrgFileSize == null || actualOrgFileSize.length() == 0 ? originalFileSize : Long.parseLong(actualOrgFileSize);
        }
        catch (NumberFormatException e)
        {
            return originalFileSize;
        }
    }

    public String getFilePermission()
    {
        return filePermission;
    }

    public void setFilePermission(String filePermission)
    {
        this.filePermission = filePermission;
    }

    public String getExtType()
    {
        return extType;
    }

    /** Whether this entry of an Office 365 group is the group's Teams site (its extended type says so). */
    public boolean isTeamsGroupSite()
    {
        // An exact comparison that respects case, so a null extType gives false.
        return "TEAMS_GROUP_SITE".equals(extType);
    }

    public void setExtType(String extType)
    {
        this.extType = extType;
    }

    public String getCrypto()
    {
        return crypto;
    }

    public void setCrypto(String crypto)
    {
        this.crypto = crypto;
    }

    // --- mail

    public String getExMailId()
    {
        return exMailId;
    }

    public void setExMailId(String exMailId)
    {
        this.exMailId = exMailId;
    }

    public String getMailFrom()
    {
        return mailFrom;
    }

    public String getMailTo()
    {
        return mailTo;
    }

    public String getMailSubject()
    {
        return mailSubject;
    }

    public String getMailReceivedDate()
    {
        return mailReceivedDate;
    }

    public String getMailSentDate()
    {
        return mailSentDate;
    }

    protected final void setMailFields(String from, String to, String subject)
    {
        this.mailFrom = from;
        this.mailTo = to;
        this.mailSubject = subject;
    }

    // --- state

    public boolean isInIndex()
    {
        return inIndex;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public long getExistAfter()
    {
        return existAfter;
    }

    public void setExistAfter(long existAfter)
    {
        this.existAfter = existAfter;
    }

    public long getLastIntegrityCheck()
    {
        return lastIntegrityCheck;
    }

    public void setLastIntegrityCheck(long lastIntegrityCheck)
    {
        this.lastIntegrityCheck = lastIntegrityCheck;
    }

    public long getChangeToken()
    {
        return changeToken;
    }

    public void setChangeToken(long changeToken)
    {
        this.changeToken = changeToken;
    }

    public long getCdp()
    {
        return cdp;
    }

    public void setCdp(long cdp)
    {
        this.cdp = cdp;
    }

    public boolean isUploaded()
    {
        return uploaded;
    }

    public void setUploaded(boolean uploaded)
    {
        this.uploaded = uploaded;
    }

    /**
     * The chunks the file was written in, in order; null when it was written whole.
     */
    public java.util.ArrayList<ChunkInfo> getChunks()
    {
        return chunks;
    }

    public void setChunks(java.util.ArrayList<ChunkInfo> chunks)
    {
        this.chunks = chunks;
    }

    // --- block store (files kept as shared, deduplicated blocks)

    public long getFileID()
    {
        return fileID;
    }

    public void setFileID(long fileID)
    {
        this.fileID = fileID;
    }

    /**
     * The id of the data blocks the file shares; null when it has none.
     */
    public Long getDataID()
    {
        return dataID;
    }

    public void setDataID(Long dataID)
    {
        this.dataID = dataID;
    }

    /** The file's data is kept in shared data blocks (it has a data id). */
    public boolean isSharedBlock()
    {
        // A data id of any value, 0 included, counts as shared.
        return dataID != null;
    }

    public boolean isIFDv3()
    {
        return ifdV3;
    }

    /** An incremental or differential delta in the IFDv3 format. */
    public boolean isIFDv3DeltaFile()
    {
        // Needs the IFDv3 flag together with a delta type, "D" or "I".
        return ifdV3 && (isDeltaFile() || isIncDeltaFile());
    }

    public void setIFDv3(boolean ifdV3)
    {
        this.ifdV3 = ifdV3;
    }

    public boolean isIFDv3SharedBlock()
    {
        return ifdV3SharedBlock;
    }

    public void setIFDv3SharedBlock(boolean shared)
    {
        this.ifdV3SharedBlock = shared;
    }

    public boolean isSupportBlockEncrypt()
    {
        return supportBlockEncrypt;
    }

    public void setSupportBlockEncrypt(boolean supportBlockEncrypt)
    {
        this.supportBlockEncrypt = supportBlockEncrypt;
    }

    public boolean isSupportDedupe()
    {
        return supportDedupe;
    }

    public void setSupportDedupe(boolean supportDedupe)
    {
        this.supportDedupe = supportDedupe;
    }

    // --- IBptree.IValue

    /** The lowest row of a path and type: a bound of a range query of an index. */
    public static BackupFile getPathMin(String fullPath, String type)
    {
        BackupFile bf = new BackupFile();
        bf.setFullPath(fullPath);
        bf.setType(type);
        // the newest job sorts first among the versions of a path (BackupFileKey)
        bf.setBackupJob("\uffff");
        return bf;
    }

    /** The highest row of a path and type: a bound of a range query of an index. */
    public static BackupFile getPathMax(String fullPath, String type)
    {
        BackupFile bf = getPathMin(fullPath, type);
        bf.setBackupJob("");
        return bf;
    }

    public RowId getRowID()
    {
        return rowID;
    }

    public void setRowID(RowId rowID)
    {
        this.rowID = rowID;
    }

    public IBptree.IKey getKey()
    {
        return key;
    }

    public void setKey(IBptree.IKey key)
    {
        this.key = key;
    }

    public Object copy()
    {
        // Both copy and clone go through the copy constructor, so Object.clone's field-by-field
        // copy is never used.
        return new BackupFile(this);
    }

    @Override
    public Object clone()
    {
        return copy();
    }

    public int getBytesSize()
    {
        // Encodes the whole record to measure it, so the size always matches what write produces,
        // at the cost of a full encode on each call.
        return toBytes().length;
    }

    public int write(byte[] dest, int offset, int len)
    {
        byte[] b = toBytes();
        // A null dest only reports where the record would end: offset plus its size.
        if (dest != null) System.arraycopy(b, 0, dest, offset, b.length);
        return offset + b.length;
    }

    public int parseBytes(byte[] bytes, int offset, int len) throws DatabaseException
    {
        try
        {
            // The stream covers only the given window, so reading past len fails with EOFException
            // instead of running into a neighbouring record.
            ByteArrayInputStream bin = new ByteArrayInputStream(bytes, offset, len);
            DataInputStream in = new DataInputStream(bin);
            byte format = in.readByte();
            // A record with any other format byte is refused before any field is read.
            if (format != FORMAT)
                throw new DatabaseException("[BackupFile.parseBytes] Unknown format " + format);
            bsetPath = readString(in);
            checksumFile = readString(in);
            backupJob = readString(in);
            fullPath = readString(in);
            type = readString(in);
            revision = in.readLong();
            checksum = readString(in);
            inIndex = in.readBoolean();
            lastModified = readString(in);
            fileSize = in.readLong();
            originalFileSize = in.readLong();
            inBackupJob = readString(in);
            numOfDeltaMade = in.readInt();
            deltaBlockSize = in.readInt();
            fullBackupJob = readString(in);
            exMailId = readString(in);
            mailFrom = readString(in);
            mailTo = readString(in);
            mailSubject = readString(in);
            mailReceivedDate = readString(in);
            mailSentDate = readString(in);
            filePermission = readString(in);
            extType = readString(in);
            actualOrgFileSize = readString(in);
            crypto = readString(in);
            existAfter = in.readLong();
            lastIntegrityCheck = in.readLong();
            changeToken = in.readLong();
            deleted = in.readBoolean();
            cdp = in.readLong();
            displayName = readString(in);
            fileSystemObjectType = in.readByte();
            fileSystemObjectTargetPath = readString(in);
            fileSystemObjectTargetCanonicalPath = readString(in);
            fileSystemObjectTargetType = in.readByte();
            canonicalPath = readString(in);
            target = readString(in);
            reverseLink = readString(in);
            uploaded = in.readBoolean();
            // -1 means no chunk list and 0 an empty one, mirroring what toBytes writes.
            int n = in.readInt();
            chunks = null;
            if (n >= 0)
            {
                chunks = new java.util.ArrayList<ChunkInfo>(n);
                for (int i = 0; i < n; i++)
                    chunks.add(new ChunkInfo(in.readLong(), in.readLong()));
            }
            fileID = in.readLong();
            // A presence flag comes before the value; false leaves dataID null.
            dataID = in.readBoolean() ? Long.valueOf(in.readLong()) : null;
            ifdV3 = in.readBoolean();
            ifdV3SharedBlock = in.readBoolean();
            supportBlockEncrypt = in.readBoolean();
            supportDedupe = in.readBoolean();
            // available is what is left of the window, so the result is the index just past the
            // record. With offset 10, len 300 and 20 bytes unread, it is 290.
            return offset + len - bin.available();
        }
        catch (IOException e)
        {
            // Truncated or malformed data comes out as a DatabaseException that keeps the original
            // cause.
            throw new DatabaseException("[BackupFile.parseBytes] " + e.getMessage(), e);
        }
    }

    private byte[] toBytes()
    {
        try
        {
            // 256 is only the starting buffer size; the stream grows as needed.
            ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
            DataOutputStream out = new DataOutputStream(bout);
            // Each write below must match a read in parseBytes, in the same order and of the same
            // width.
            out.writeByte(FORMAT);
            writeString(out, bsetPath);
            writeString(out, checksumFile);
            writeString(out, backupJob);
            writeString(out, fullPath);
            writeString(out, type);
            out.writeLong(revision);
            writeString(out, checksum);
            out.writeBoolean(inIndex);
            writeString(out, lastModified);
            out.writeLong(fileSize);
            out.writeLong(originalFileSize);
            writeString(out, inBackupJob);
            out.writeInt(numOfDeltaMade);
            out.writeInt(deltaBlockSize);
            writeString(out, fullBackupJob);
            writeString(out, exMailId);
            writeString(out, mailFrom);
            writeString(out, mailTo);
            writeString(out, mailSubject);
            writeString(out, mailReceivedDate);
            writeString(out, mailSentDate);
            writeString(out, filePermission);
            writeString(out, extType);
            writeString(out, actualOrgFileSize);
            writeString(out, crypto);
            out.writeLong(existAfter);
            out.writeLong(lastIntegrityCheck);
            out.writeLong(changeToken);
            out.writeBoolean(deleted);
            out.writeLong(cdp);
            writeString(out, displayName);
            out.writeByte(fileSystemObjectType);
            writeString(out, fileSystemObjectTargetPath);
            writeString(out, fileSystemObjectTargetCanonicalPath);
            out.writeByte(fileSystemObjectTargetType);
            writeString(out, canonicalPath);
            writeString(out, target);
            writeString(out, reverseLink);
            out.writeBoolean(uploaded);
            // -1 for no list, so that parseBytes can restore null.
            out.writeInt(chunks == null ? -1 : chunks.size());
            if (chunks != null)
                for (ChunkInfo c : chunks)
                {
                    out.writeLong(c.getDestID());
                    out.writeLong(c.getLength());
                }
            out.writeLong(fileID);
            out.writeBoolean(dataID != null);
            if (dataID != null)
                out.writeLong(dataID.longValue());
            out.writeBoolean(ifdV3);
            out.writeBoolean(ifdV3SharedBlock);
            out.writeBoolean(supportBlockEncrypt);
            out.writeBoolean(supportDedupe);
            out.flush();
            return bout.toByteArray();
        }
        catch (IOException e)
        {
            // Writes go to memory, so this only wraps the checked IOException that the stream
            // methods declare.
            throw new IllegalStateException(e);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException
    {
        if (s == null)
        {
            // -1 marks null, so null and "" stay apart, since "" is written with length 0.
            out.writeInt(-1);
            return;
        }
        // The length is the UTF-8 byte count, not the character count: "é" is written with length
        // 2.
        byte[] b = s.getBytes("UTF-8");
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException
    {
        int n = in.readInt();
        // A negative length reads back as null, mirroring writeString.
        if (n < 0) return null;
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof BackupFile)) return false;
        BackupFile b = (BackupFile) o;
        // Only these four fields decide equality: records that differ in size, checksum or flags
        // are equal when path, job, type and in-job match.
        return java.util.Objects.equals(fullPath, b.fullPath) && java.util.Objects.equals(backupJob, b.backupJob)
            && java.util.Objects.equals(type, b.type) && java.util.Objects.equals(inBackupJob, b.inBackupJob);
    }

    @Override
    public int hashCode()
    {
        // Uses the same four fields as equals, which keeps hash-based collections consistent.
        return java.util.Objects.hash(fullPath, backupJob, type, inBackupJob);
    }

    public String toString(String prefix)
    {
        // A null prefix is treated as empty.
        return (prefix == null ? "" : prefix) + toString();
    }

    @Override
    public String toString()
    {
        return "[BackupFile] type=" + type + " path=" + fullPath + " job=" + backupJob + " inJob=" + inBackupJob + " size=" + fileSize;
    }
}
