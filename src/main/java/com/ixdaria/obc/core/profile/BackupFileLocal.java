/*
 * Extends the index record with the local side of an upload: the paths it is read from, upload
 * state, mail and site fields, and deduplication sizes. The long constructors chain down into the
 * one that calls the base constructor, each adding the fields the shorter one lacks. The copy
 * constructor brings over the local fields when its source is a BackupFileLocal, and copy and
 * clone go through it. String fields start empty, and the mail, site, preview and ranges values
 * turn null into empty, so readers can compare them without null checks.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.BackupFile;

import java.io.File;

/**
 * A file of a backup job on its way from the local disk to a destination: the index record
 * (BackupFile) plus where it is read from locally, its checksum file, how it is uploaded and
 * the upload state.
 */
public class BackupFileLocal extends BackupFile
{
	/** Object type of a file encrypted by the Windows encrypting file system. */
	public static final byte FSO_EFS_FILE = 6;
	/** Object type of a folder encrypted by the Windows encrypting file system. */
	public static final byte FSO_EFS_DIRECTORY = 7;

	/**
	 * Empty means no plain path: getFile then returns null unless a File was set.
	 */
	private String filePath = "";
	/**
	 * Path of the local checksum file; empty makes getLocalChecksumFile return null.
	 */
	private String checksumPath = "";
	private boolean deletable = false;
	/**
	 * An explicitly set File; when present it wins over filePath in getFile.
	 */
	private File file = null;
	/**
	 * Never null: the setter maps null to UNKNOWN.
	 */
	private UploadType uploadType = UploadType.UNKNOWN;
	private boolean checksumOnly = false;
	/**
	 * Set to true by ProgressHelper.markDone and to false by markFailed.
	 */
	private boolean completed = false;
	/**
	 * -1 marks an entry that is not block data; isBlockData tests for 0 or more.
	 */
	private int blockSeq = -1;
	/**
	 * Never null: it starts empty, the uploaded-record constructor maps null to empty, and copies
	 * take a non-null value.
	 */
	private String ranges = "";
	private int version = 0;
	/** Mail copy and blind-copy receivers and the mail class (of a mail item). */
	private String mailCCs = "";
	private String mailBCCs = "";
	private String mailClass = "";
	/** The SharePoint site, list and item of an item of a site; "" otherwise. */
	private String siteID = "";
	private String listID = "";
	private String itemID = "";
	private String preview = "";
	private boolean ifdv3Migrated = false;
	/** What deduplication stored of the file: its data and original sizes, and its compressed size. */
	private long dedupeDataSize = 0L;
	private long dedupeOriginalSize = 0L;
	private long actualCompressedFileSize = 0L;
	private String encryptKey = "";
	private boolean localFile = false;
	/** Where the file stands in the walk that recorded it (index of each level); not stored. */
	private java.util.ArrayList<Integer> dirIdx = null;

	/**
	 * Every local field keeps its default: empty strings, UNKNOWN upload type, block sequence -1.
	 */
	public BackupFileLocal()
	{
		super();
	}

	/**
	 * Base fields come from the base copy constructor; the local fields are copied only when o is
	 * a BackupFileLocal, otherwise they keep their defaults. dirIdx is not taken over, so a copy
	 * starts without a walk position, and the File and string references are shared with o.
	 */
	public BackupFileLocal(BackupFile o)
	{
		super(o);
		if (o instanceof BackupFileLocal)
		{
			BackupFileLocal l = (BackupFileLocal) o;
			this.filePath = l.filePath;
			this.checksumPath = l.checksumPath;
			this.deletable = l.deletable;
			this.file = l.file;
			this.uploadType = l.uploadType;
			this.checksumOnly = l.checksumOnly;
			this.completed = l.completed;
			this.blockSeq = l.blockSeq;
			this.ranges = l.ranges;
			this.version = l.version;
			this.mailCCs = l.mailCCs;
			this.mailBCCs = l.mailBCCs;
			this.mailClass = l.mailClass;
			this.siteID = l.siteID;
			this.listID = l.listID;
			this.itemID = l.itemID;
			this.preview = l.preview;
			this.ifdv3Migrated = l.ifdv3Migrated;
			this.dedupeDataSize = l.dedupeDataSize;
			this.dedupeOriginalSize = l.dedupeOriginalSize;
			this.actualCompressedFileSize = l.actualCompressedFileSize;
			this.encryptKey = l.encryptKey;
			this.localFile = l.localFile;
		}
	}

	/**
	 * A file record: type, job, path in the set, modification time, revision, checksum, whether
	 * the local file is a temporary one to delete after the upload, checksum file, sizes, jobs,
	 * delta counters, mail fields, permission, extended type, original size, crypto, display
	 * name, the local file it is read from and its checksum file.
	 */
	public BackupFileLocal(String type, String backupJob, String fullPath, String lastModified, long revision,
		String checksum, boolean deletable, String checksumFile, long fileSize, long originalFileSize,
		String inBackupJob, int numOfDeltaMade, int deltaBlockSize, String fullBackupJob, String exMailId,
		String mailFrom, String mailTo, String mailSubject, String mailReceivedDate, String mailSentDate,
		String filePermission, String extType, String actualOrgFileSize, String crypto, String displayName,
		String filePath, String checksumPath)
	{
		// The checksum file goes to the base record while the local checksum path stays here; the
		// literal null, true, zero, -1 and false values fill base fields that no constructor here
		// takes.
		super(null, checksumFile, backupJob, fullPath, type, revision, checksum, true, lastModified, fileSize,
			originalFileSize, inBackupJob, numOfDeltaMade, deltaBlockSize, fullBackupJob, exMailId, mailFrom, mailTo,
			mailSubject, mailReceivedDate, mailSentDate, filePermission, extType, actualOrgFileSize, crypto, 0L, 0L,
			-1L, false, -1L, displayName);
		this.deletable = deletable;
		this.filePath = filePath;
		this.checksumPath = checksumPath;
	}

	/**
	 * A file record as uploaded: as above, with the checksum and crypto of the uploaded data,
	 * the encryption key, the file-system object type and its target, and the byte ranges of a
	 * partial file ("" for the whole file).
	 */
	public BackupFileLocal(String type, String backupJob, String fullPath, String lastModified, String checksum,
		String crypto, boolean deletable, String checksumFile, long fileSize, long originalFileSize,
		String inBackupJob, int numOfDeltaMade, int deltaBlockSize, String fullBackupJob, String exMailId,
		String mailFrom, String mailTo, String mailSubject, String mailReceivedDate, String mailSentDate,
		String filePermission, String extType, String actualOrgFileSize, String encryptKey, String displayName,
		String filePath, byte fileSystemObjectType, String targetPath, String targetCanonicalPath,
		byte targetType, String ranges)
	{
		// Chains with revision 0 and an empty checksum path, so an entry built this way has no
		// local checksum file until setChecksumPath; the crypto argument fills the base crypto
		// field.
		this(type, backupJob, fullPath, lastModified, 0L, checksum, deletable, checksumFile, fileSize,
			originalFileSize, inBackupJob, numOfDeltaMade, deltaBlockSize, fullBackupJob, exMailId, mailFrom, mailTo,
			mailSubject, mailReceivedDate, mailSentDate, filePermission, extType, actualOrgFileSize, crypto,
			displayName, filePath, "");
		// The key is kept here, not in the base record; the copy constructor, copy(o) and
		// copyAttributes carry it along.
		this.encryptKey = encryptKey;
		// The object type and its target go to the base record after chaining, since the chained
		// constructor has no parameters for them.
		setFileSystemObjectType(fileSystemObjectType);
		setFileSystemObjectTargetPath(targetPath);
		setFileSystemObjectTargetCanonicalPath(targetCanonicalPath);
		setFileSystemObjectTargetType(targetType);
		this.ranges = ranges == null ? "" : ranges;
	}

	/**
	 * A local file uploaded as it is: type, job, path, modification time, its checksum (0 when not
	 * known), the crypto of the uploaded data (as in the record above), the local file's record
	 * fields as above with the mail copy receivers and class, and the encryption key, display name,
	 * local file and checksum file.
	 */
	public BackupFileLocal(String type, String backupJob, String fullPath, String lastModified, long checksum,
		String crypto, boolean deletable, String checksumFile, long fileSize, long originalFileSize,
		String inBackupJob, int numOfDeltaMade, int deltaBlockSize, String fullBackupJob, String exMailId,
		String mailFrom, String mailTo, String mailSubject, String mailReceivedDate, String mailSentDate,
		String mailCCs, String mailBCCs, String mailClass, String filePermission, String extType,
		String actualOrgFileSize, String encryptKey, String displayName, String filePath, String checksumPath)
	{
		// A checksum of 0 becomes the empty string, any other value its decimal text: 123456789
		// becomes "123456789". Revision is 0, as in the uploaded record.
		this(type, backupJob, fullPath, lastModified, 0L, checksum == 0L ? "" : Long.toString(checksum), deletable,
			checksumFile, fileSize, originalFileSize, inBackupJob, numOfDeltaMade, deltaBlockSize, fullBackupJob, exMailId,
			mailFrom, mailTo, mailSubject, mailReceivedDate, mailSentDate, filePermission, extType, actualOrgFileSize, crypto,
			displayName, filePath, checksumPath);
		this.encryptKey = encryptKey;
		// Mail copies are set after chaining, because the chained constructor has no mail copy
		// parameters.
		setMailCopies(mailCCs, mailBCCs, mailClass);
	}

	/**
	 * A delta or item record as uploaded: as the uploaded record above with the mail copy receivers
	 * and class, the size of the full file the delta makes, the SharePoint site, list and item, the
	 * change token and the preview. Two text values and one object value of the caller's are not
	 * kept.
	 */
	public BackupFileLocal(String type, String backupJob, String fullPath, String lastModified, String checksum,
		String crypto, boolean deletable, String checksumFile, long fileSize, long originalFileSize,
		String inBackupJob, int numOfDeltaMade, int deltaBlockSize, String fullBackupJob, String exMailId,
		String mailFrom, String mailTo, String mailSubject, String mailReceivedDate, String mailSentDate,
		String mailCCs, String mailBCCs, String mailClass, String filePermission, String extType,
		String actualOrgFileSize, String encryptKey, String displayName, String filePath, byte fileSystemObjectType,
		String targetPath, String targetCanonicalPath, byte targetType, String ranges, long fullFileSize,
		String unused1, Object unused2, String siteID, String listID, String itemID, long changeToken, String unused3,
		String preview)
	{
		// Chains into the uploaded-record constructor, then fills what it lacks; the order matters
		// because the chain sets actualOrgFileSize, which fullFileSize may then replace.
		this(type, backupJob, fullPath, lastModified, checksum, crypto, deletable, checksumFile, fileSize, originalFileSize,
			inBackupJob, numOfDeltaMade, deltaBlockSize, fullBackupJob, exMailId, mailFrom, mailTo, mailSubject,
			mailReceivedDate, mailSentDate, filePermission, extType, actualOrgFileSize, encryptKey, displayName, filePath,
			fileSystemObjectType, targetPath, targetCanonicalPath, targetType, ranges);
		setMailCopies(mailCCs, mailBCCs, mailClass);
		// A negative full size leaves the passed actualOrgFileSize in place; 5000 would replace it
		// with "5000".
		if (fullFileSize >= 0) setFullBackupFileSize(fullFileSize);
		// Null ids become empty, the same value that entries of no site item hold.
		this.siteID = siteID == null ? "" : siteID;
		this.listID = listID == null ? "" : listID;
		this.itemID = itemID == null ? "" : itemID;
		setChangeToken(changeToken);
		setPreview(preview);
	}

	private void setMailCopies(String mailCCs, String mailBCCs, String mailClass)
	{
		// Shared by the two constructors with mail copy parameters; null becomes empty, so
		// getExMailCCs and its neighbours never return null.
		this.mailCCs = mailCCs == null ? "" : mailCCs;
		this.mailBCCs = mailBCCs == null ? "" : mailBCCs;
		this.mailClass = mailClass == null ? "" : mailClass;
	}

	/** The object type is an EFS-encrypted file or folder. */
	public static boolean isEFSFile(byte fileSystemObjectType)
	{
		// Static so callers can test a raw type byte before building an entry; only the two EFS
		// constants match.
		return fileSystemObjectType == FSO_EFS_FILE || fileSystemObjectType == FSO_EFS_DIRECTORY;
	}

	/** A link whose target is a folder. */
	public final boolean isFileSystemObjectToDir()
	{
		return isFileSystemObject() && getFileSystemObjectTargetType() == FSO_DIRECTORY;
	}

	public final String getExMailFrom() { return getMailFrom(); }

	public final String getExMailTo() { return getMailTo(); }

	public final String getExMailSubject() { return getMailSubject(); }

	/**
	 * Both received-date getters, this spelling and the one below, return the same base value.
	 */
	public final String getExMailRecievedDate() { return getMailReceivedDate(); }

	public final String getExMailSentDate() { return getMailSentDate(); }

	public final String getExMailReceivedDate() { return getMailReceivedDate(); }

	public final String getExMailCCs() { return mailCCs; }

	public final String getExMailBCCs() { return mailBCCs; }

	public final String getExMailClass() { return mailClass; }

	public final void setExMailClass(String mailClass) { this.mailClass = mailClass == null ? "" : mailClass; }

	public final String getSiteID() { return siteID; }

	public final String getListID() { return listID; }

	public final String getItemID() { return itemID; }

	public final String getPreview() { return preview; }

	public final void setPreview(String preview) { this.preview = preview == null ? "" : preview; }

	/** The file's data is kept in the shared blocks of deduplication (then it is no block data of its own). */
	public final boolean isUseSharedBlock() { return isIFDv3SharedBlock(); }

	public final void setUseSharedBlock(boolean shared) { setIFDv3SharedBlock(shared); }

	/** The file's earlier versions were moved to the deduplicated store. */
	public final boolean isIFDv3Migrated() { return ifdv3Migrated; }

	public final void setIFDv3Migrated(boolean migrated) { this.ifdv3Migrated = migrated; }

	public final long getDedupeDataSize() { return dedupeDataSize; }

	public final void setDedupeDataSize(long size) { this.dedupeDataSize = size; }

	public final long getDedupeOriginalSize() { return dedupeOriginalSize; }

	public final void setDedupeOriginalSize(long size) { this.dedupeOriginalSize = size; }

	public final long getActualCompressedFileSize() { return actualCompressedFileSize; }

	public final void setActualCompressedFileSize(long size) { this.actualCompressedFileSize = size; }

	public final UploadType getUploadType() { return uploadType; }

	public final void setUploadType(UploadType uploadType) { this.uploadType = uploadType == null ? UploadType.UNKNOWN : uploadType; }

	/** Only the checksum file of this entry is uploaded (its data is already there). */
	public final boolean isUploadCheckSumOnly() { return checksumOnly; }

	/**
	 * One-way: nothing here clears the flag, though the copy constructor passes it on.
	 */
	public final void setUploadChecksumOnly() { this.checksumOnly = true; }

	/**
	 * Estimated size of the checksum file: 20 bytes per delta block (one block when the block
	 * size is not known yet).
	 */
	public final long getGuessChecksumSize()
	{
		int block = getDeltaBlockSize();
		// A block size of 0 or less counts as one block. With a 4096-byte block, a 10000-byte file
		// gives (10000 + 4095) / 4096 = 3 blocks and 60 bytes; an empty file gives 0, raised to 1,
		// so the estimate is never below 20.
		long blocks = block > 0 ? (getFileSize() + block - 1) / block : 1;
		return 20L * Math.max(1L, blocks);
	}

	public final void setCompleted(boolean completed) { this.completed = completed; }

	public final boolean isCompleted() { return completed; }

	/** Sequence of the data block this entry holds, -1 when it is not block data. */
	public final void setBlockSeq(int blockSeq) { this.blockSeq = blockSeq; }

	public final int getBlockSeq() { return blockSeq; }

	/**
	 * Any sequence of 0 or more counts, so sequence 0 is block data too; only negative values mean
	 * not.
	 */
	public final boolean isBlockData() { return blockSeq >= 0; }

	/** Byte ranges of a partial file, "" for the whole file. */
	public final String getRanges() { return ranges; }

	/** A file that the SQL writer staged for the backup (with ranges, only its changed part). */
	public final boolean isMSSQLPartialFile() { return com.ixdaria.afc.vssdatabase.VSSDatabaseManager.appType.equals(getExtType()); }

	/** The version of the application the file comes from (e.g. 10050 for SQL Server 10.50); 0 if not known. */
	public final int getVersion() { return version; }

	public final void setVersion(int version) { this.version = version; }

	public final String getEncryptKey() { return encryptKey; }

	/** The data is read through the set's own reader, not from a plain local file path. */
	public final boolean isLocalFile() { return localFile; }

	/**
	 * Returns the list itself, so changes through it change this entry's walk position.
	 */
	public final java.util.ArrayList<Integer> getDirIdx() { return dirIdx; }

	public final void setDirIdx(java.util.ArrayList<Integer> dirIdx) { this.dirIdx = dirIdx; }

	public final void setLocalFile(boolean localFile) { this.localFile = localFile; }

	/**
	 * A set File takes priority; otherwise a new File is built from filePath on each call, and a
	 * null or empty path gives null.
	 */
	public final File getFile() { return file != null ? file : (getFilePath() == null || "".equals(getFilePath()) ? null : new File(getFilePath())); }

	public final void setFile(File file) { this.file = file; }

	/**
	 * Stores the size as decimal text in actualOrgFileSize, so 1048576 reads back as "1048576".
	 */
	public final void setFullBackupFileSize(long size) { setActualOrgFileSize(Long.toString(size)); }

	/**
	 * Takes over the identity of an existing entry of the same data: the jobs, checksum and
	 * crypto that the index holds for it, so this entry is stored as a copy of it.
	 */
	public final void copyAttributes(BackupFileLocal o)
	{
		// Leaves the path, type, sizes and local file path of this entry alone; only the stored
		// identity comes from o.
		setBackupJob(o.getBackupJob());
		setFullBackupJob(o.getFullBackupJob());
		setNumOfDeltaMade(o.getNumOfDeltaMade());
		setDeltaBlockSize(o.getDeltaBlockSize());
		setChecksum(o.getChecksum());
		setCrypto(o.getCrypto());
		// Writes o's full size back as decimal text into this entry's actualOrgFileSize.
		setFullBackupFileSize(o.getFullBackupFileSize());
		this.encryptKey = o.encryptKey;
	}

	public final String getFilePath()
	{
		return filePath;
	}

	public final void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	/** A copy keeps the local fields (clone() goes through copy()). */
	public Object copy()
	{
		// A subclass that overrides copy must return a BackupFileLocal, or clone fails with a
		// ClassCastException.
		return new BackupFileLocal(this);
	}

	@Override
	public BackupFileLocal clone()
	{
		return (BackupFileLocal) copy();
	}

	/** The local checksum file of this entry (its checksum path), null when it has none. */
	public final File getLocalChecksumFile()
	{
		// Builds a new File on each call from checksumPath only; the checksum file name given to
		// the base record is not consulted.
		return checksumPath == null || "".equals(checksumPath) ? null : new File(checksumPath);
	}

	/** Whether a file system object type is a link or another special object (not a folder, file or EFS item). */
	public static boolean isFileSystemObject(byte type)
	{
		// Negative types are never objects; EFS types 6 and 7 are excluded like folders and files,
		// so a type counts only when it is none of these.
		return type >= 0 && type != FSO_DIRECTORY && type != FSO_FILE && !isEFSFile(type);
	}

	/** Takes every value of the other entry (the entry is then stored in its place). */
	public final void copy(BackupFileLocal o)
	{
		// Upload state such as upload type, completion, block sequence, ranges, mail copies and
		// site fields is not taken, so it stays this entry's own.
		setType(o.getType());
		setFullPath(o.getFullPath());
		setBackupJob(o.getBackupJob());
		setInBackupJob(o.getInBackupJob());
		setFullBackupJob(o.getFullBackupJob());
		setLastModified(o.getLastModified());
		setFileSize(o.getFileSize());
		setOriginalFileSize(o.getOriginalFileSize());
		setActualOrgFileSize(o.getActualOrgFileSize());
		setNumOfDeltaMade(o.getNumOfDeltaMade());
		setDeltaBlockSize(o.getDeltaBlockSize());
		setChecksum(o.getChecksum());
		setCrypto(o.getCrypto());
		setFilePermission(o.getFilePermission());
		setExtType(o.getExtType());
		setDisplayName(o.getDisplayName());
		setFileSystemObjectType(o.getFileSystemObjectType());
		this.filePath = o.filePath;
		this.checksumPath = o.checksumPath;
		this.encryptKey = o.encryptKey;
	}

	public final String getChecksumPath()
	{
		return checksumPath;
	}

	public final void setChecksumPath(String checksumPath)
	{
		this.checksumPath = checksumPath;
	}

	/** The local file is a temporary one, deleted once uploaded. */
	public final boolean isDeletable()
	{
		// Set only by the constructors; there is no setter.
		return deletable;
	}
}
