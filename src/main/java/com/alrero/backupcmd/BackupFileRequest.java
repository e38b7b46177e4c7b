/*
 * Builds the binary property message that describes one backed-up file, or one file transfer, for
 * the backup server. Each constructor fills a different set of named properties in the inherited
 * store, and later setters overwrite placeholders such as CHECKSUM and EDN. File content is
 * collected apart from the properties, as copied chunks through appendData. writeTo streams those
 * chunks in place of the DATA property when no FROM_FILE property is set, and toBytes merges them
 * into DATA before the parent encodes. The size methods count the chunk bytes.
 */
package com.alrero.backupcmd;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Vector;

public final class BackupFileRequest extends BinaryPropertyFile {

	/**
	 * Numeric counts are stored as decimal strings while the two sizes go in as longs; fromFile is
	 * stored under OTHER, so FROM_FILE stays unset.
	 */
	public BackupFileRequest(String fileName, String backupJob, long lastModified, String clientVersion, String type, String fromFile, int currentFileCount, int totalFileCount, long uploadedFileSize, long totalFileSize) {
		this.putString("FILE_NAME", fileName);
		this.putString("BACKUP_JOB", backupJob);
        this.putString("LAST_MODIFIED", Long.toString(lastModified));
		this.putString("CLIENT_VERSION", clientVersion);			
		this.putString("TYPE", type);				
		this.putString("OTHER", fromFile);				
		this.putString("CURRENT_FILE_COUNT", Integer.toString(currentFileCount));
		this.putString("TOTAL_FILE_COUNT", Integer.toString(totalFileCount));
		this.putLong("UPLOADED_FILE_SIZE", uploadedFileSize);
		this.putLong("TOTAL_FILE_SIZE", totalFileSize);
	}

	/**
	 * Records a transfer from one job and file to another. FPMIT and ETYPE are only written when
	 * non-null, so they are left out rather than stored as null. Because FROM_FILE is set here,
	 * writeTo writes a DATA field as an ordinary field and not from the chunks.
	 */
	public BackupFileRequest(String backupJob, String from_BackupJob, String from_File, String to_BackupJob, String to_File, String fpmit, String ETYPE, String clientVersion, int currentFileCount, int totalFileCount, long uploadedFileSize, long totalFileSize) {
		this.putString("BACKUP_JOB", backupJob);
		this.putString("FROM_BJOB", from_BackupJob);
		this.putString("FROM_FILE", from_File);				
		this.putString("TO_BJOB", to_BackupJob);				
		this.putString("TO_FILE", to_File);
		this.putString("CLIENT_VERSION", clientVersion);
		
		if(fpmit != null) {
			this.putString("FPMIT", fpmit);
	    }
		
		if(ETYPE != null) {
			this.putString("ETYPE", ETYPE);
	    }

		this.putString("CURRENT_FILE_COUNT", Integer.toString(currentFileCount));
		this.putString("TOTAL_FILE_COUNT", Integer.toString(totalFileCount));
		this.putLong("UPLOADED_FILE_SIZE", uploadedFileSize);
		this.putLong("TOTAL_FILE_SIZE", totalFileSize);
	}

	/**
	 * The full upload form. CHECKSUM starts at -1 and DATA at the one-character string "0".
	 * setChecksum replaces the first, toBytes replaces the second with the merged chunks, and
	 * getSerializedSize relies on that one-character placeholder.
	 */
	public BackupFileRequest(String fileName, String backupJob, long currentSourceFileLastModifiedTime, String crypto, String clientVersion, long seq, long originalFileSize, String type, int dbSize, String parentBackupJob, String mid, String mFrom, String mTo, String mRDate, String mSDate, String mSub, String fpmit, String ETYPE, long AOSIZE, String pFileAttributes, byte fileSystemObjectType, String backupTargetFileSystemObjectFullPath, String backupTargetFileSystemObjectCanonicalFullPath, byte fileSystemObjectTargetType, int currentFileCount, int totalFileCount, long uploadedFileSize, long totalFileSize, String EDN) {

		this.putString("FILE_NAME", fileName);
		this.putString("BACKUP_JOB", backupJob);
        this.putString("LAST_MODIFIED", Long.toString(currentSourceFileLastModifiedTime));
		this.putLong("CHECKSUM", -1L); // temporary 
		this.putLong("SEQ", seq);
		this.putLong("OSIZE", originalFileSize);
		this.putString("CRYPTO", crypto);
		this.putString("CLIENT_VERSION", clientVersion);
		this.putString("DATA", "0"); // temporary 
		this.putString("TYPE", type);				
		this.putString("DBSIZE", Integer.toString(dbSize));				
		this.putString("P_BJOB", parentBackupJob);				
		this.putString("MID", mid);				
		this.putString("MFROM", mFrom);				
		this.putString("MTO", mTo);				
		this.putString("MSUB", mSub);				
		this.putString("MRDATE", mRDate);				
		this.putString("MSDATE", mSDate);				
		this.putString("FPMIT", fpmit);				
		this.putString("ETYPE", ETYPE);				
		this.putLong("AOSIZE", AOSIZE);				
		this.putString("FILE_SYSTEM_OBJECT_TYPE", Byte.toString(fileSystemObjectType));				
		this.putString("FILE_SYSTEM_OBJECT_TARGET_PATH", backupTargetFileSystemObjectFullPath);				
		this.putString("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH", backupTargetFileSystemObjectCanonicalFullPath);				
		this.putString("FILE_SYSTEM_OBJECT_TARGET_TYPE", Byte.toString(fileSystemObjectTargetType));				

		this.putString("CURRENT_FILE_COUNT", Integer.toString(currentFileCount));
		this.putString("TOTAL_FILE_COUNT", Integer.toString(totalFileCount));
		this.putLong("UPLOADED_FILE_SIZE", uploadedFileSize);
		this.putLong("TOTAL_FILE_SIZE", totalFileSize);
		
		this.putString("EDN", EDN);
	}

	public final void setChecksum(long checksum) {
		this.putLong("CHECKSUM", checksum); 
	}

	public BackupFileRequest(String backupJob, String fpmit, String type, String fileName, long mtime, String etype, long aosize, int currentFileCount, int totalFileCount, long uploadedFileSize, long totalFileSize) {
		this.putString("FILE_NAME", fileName);
		this.putString("BACKUP_JOB", backupJob);
		this.putString("TYPE", type);
	    this.putString("FPMIT", fpmit);			
	    this.putString("ETYPE", etype);			
	    this.putLong("AOSIZE", aosize);			
        this.putString("LAST_MODIFIED", Long.toString(mtime));
		this.putString("CURRENT_FILE_COUNT", Integer.toString(currentFileCount));
		this.putString("TOTAL_FILE_COUNT", Integer.toString(totalFileCount));
		this.putLong("UPLOADED_FILE_SIZE", uploadedFileSize);
		this.putLong("TOTAL_FILE_SIZE", totalFileSize);
	}

	public BackupFileRequest(String backupJob, String type, String fileName, long mtime, String etype, long aosize, int currentFileCount, int totalFileCount, long uploadedFileSize, long totalFileSize) {
				
		this.putString("FILE_NAME", fileName);
		this.putString("BACKUP_JOB", backupJob);
		this.putString("TYPE", type);		
	    this.putString("ETYPE", etype);			
	    this.putLong("AOSIZE", aosize);			
        this.putString("LAST_MODIFIED", Long.toString(mtime));			
		this.putString("CURRENT_FILE_COUNT", Integer.toString(currentFileCount));
		this.putString("TOTAL_FILE_COUNT", Integer.toString(totalFileCount));
		this.putLong("UPLOADED_FILE_SIZE", uploadedFileSize);
		this.putLong("TOTAL_FILE_SIZE", totalFileSize);
	}

	public final void setEdn(String ednStr) {
		this.putString("EDN", ednStr);
	}

	/**
	 * SEQ is only put by the full upload constructor.
	 */
	public final long getSeq() {
		return this.getLong("SEQ");
	}

	/**
	 * Copies of the appended content, kept in append order, which is the order writeTo and toBytes
	 * emit them.
	 */
	private Vector dataChunks = new Vector(32);

	private int dataSize = 0;

	/**
	 * A null array or a zero length adds nothing. Otherwise len bytes from offset are copied into
	 * a new chunk, so the caller may reuse its buffer. Example: appending 4096 and then 100 bytes
	 * leaves two chunks and dataSize 4196.
	 */
	public final void appendData(byte[] data, int offset, int len) {
		if (data == null) {
			return;
		}

		if (len == 0) {
			return;
		}

		byte[] newData = new byte[len];
		System.arraycopy(data, offset, newData, 0, len);
		dataChunks.add(newData);
		dataSize += data.length < len ? data.length : len;
	}

	public final void setCompressedSize(long len) {
		this.putLong("CSIZE", len);
	}

	/**
	 * Returns the start marker length plus each non-null field's writeTo result plus the end
	 * marker length. The DATA entry keeps its place in the entry order, but its content comes from
	 * the chunks.
	 */
	public final int writeTo(OutputStream os) throws IOException {
		os.write(startMarker);
		int res = startMarker.length;
		for (final MessageField messageField : (LinkedList<MessageField>) this.entries) {
			int inc = 0;
			MessageField field;
			if ((field = messageField) != null) {
				// The data field is written from the collected chunks
				if (("DATA".equals(field.getName())) && getString("FROM_FILE")==null) {
					inc = MessageField.writeChunks(os, "DATA", dataChunks);
				}
				else {
					inc = field.writeTo(os);
				}
				res += inc;
			}
		}
		os.write(endMarker);
		res += endMarker.length;
		return res;
	}

	/**
	 * Without a DATA property the chunks are left out. Otherwise the chunks are copied end to end
	 * into one array of dataSize bytes, which replaces DATA before the parent encodes everything.
	 */
	public final byte[] toBytes() {
		if (this.getString("DATA") == null) {
			return super.toBytes();
		}

		byte[] newData = new byte[dataSize];
		int dPos = 0;
		for (int dataChunkCount = 0; dataChunkCount < dataChunks.size(); dataChunkCount++) {
			byte[] dataChunk;
			System.arraycopy(dataChunk = (byte[]) dataChunks.elementAt(dataChunkCount), 0, newData, dPos, dataChunk.length);
			dPos += dataChunk.length;
		}
		this.putBytes("DATA", newData);

		return super.toBytes();
	}

	/**
	 * Removes the one-character placeholder from the parent's size and adds the chunk bytes.
	 * Example: a parent size of 200 with 4096 chunk bytes gives 4295.
	 */
	public final int getSerializedSize() {
		if (this.getString("DATA") != null) {
			return super.getSerializedSize() - 1 + dataSize;
		}
		else {
			return super.getSerializedSize();
		}
	}

	/**
	 * Adds a fixed 10 bytes (5 + 4 + 1) to the command's UTF-8 length and the serialized size.
	 * Example: a 30-byte command with a size of 4295 gives 4335.
	 */
	public final int estimateLength(String cmd) {
		byte[] dataCommand;
		try {
			dataCommand = cmd.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e) {
			dataCommand = cmd.getBytes();
		}
		return 5 + 4 + dataCommand.length + getSerializedSize() + 1;
	}

	public final void clear() {
		dataChunks.clear();
		super.clear();
	}
}
