package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BdbDatabaseException;
import com.ixdaria.afc.util.ByteUtil;
import com.alrero.backupcmd.BackupRandomAccessFile;
import com.alrero.backupcmd.ByteArrayBuffer;

/**
 * The JournalHeader contains 8 bytes of MAGIC_STRING. Then, there is one byte of type.
 * Next, there are 8 bytes of first sequence number and 8 bytes of last sequence number,
 * followed by reserved bytes.<br><br>
 *
 * 08       - MAGIC<br>
 * 01       - Type<br>
 * 08       - First Sequence Number of this Journal File<br>
 * 08       - Last Sequence Number of this Journal File<br>
 * 231      - Reserved<br>
 */
public final class JournalHeader implements Journal, JournalItem
{
	/**
	 * getBytes uses the platform charset. These ASCII characters give 8 bytes in common charsets.
	 */
	private static byte[] MAGIC = "IxdariaJRN".getBytes();

	private byte type = 1;

	/* Sequence of the first log in this file */
	private long firstSeq;
	/* Sequence of the last log in this file */
	private long lastSeq;

	/**
	 * The reserved area is a shared zero-filled array written as-is. It brings the header to 8 + 1
	 * + 8 + 8 + 231 = 256 bytes.
	 */
	private static final byte[] reserved = new byte[231];

	public static final int HEADER_SIZE = MAGIC.length +
		1 + 8 + 8 + reserved.length;

	private JournalFile journal;

	/**
	 * Creates a JournalHeader with parameters
	 *
	 * @param journal The journal file of this header
	 * @param type Not used; the type is always set to 1
	 * @param lFirstSeq Sequence of the first log in this file
	 * @param lLastSeq Sequence of the last log in this file
	 */
	public JournalHeader(JournalFile journal, byte type, long lFirstSeq, long lLastSeq)
	{
		this.journal = journal;
		// The type argument is ignored.
		this.type = 1;

		this.firstSeq = lFirstSeq;
		this.lastSeq = lLastSeq;
	}

	/**
	 * Creates a JournalHeader without any sequence numbers
	 * 
	 * @param journal The journal file of this header
	 */
	public JournalHeader(JournalFile journal)
	{
		this.journal = journal;
		this.type = 1;

		// -1 marks a file without any entry yet.
		this.firstSeq = -1;
		this.lastSeq = -1;
	}

	public int writeTo(ByteArrayBuffer journal)
	{
		journal.writeBytes(MAGIC);
		journal.writeByte(type);
		journal.writeLong(firstSeq);
		journal.writeLong(lastSeq);
		journal.writeBytes(reserved);

		// This is the buffer's total size. It equals HEADER_SIZE only when the buffer started
		// empty.
		return journal.size();
	}

	/**
	 * Parses the header from the start of the journal file.
	 * 
	 * @return The number of header bytes parsed
	 * @throws BdbDatabaseException
	 */
	public int parseHeader() throws BdbDatabaseException
	{
		int pos = 0;
		byte[] header = new byte[HEADER_SIZE];
		BackupRandomAccessFile raf = journal.getRaf();
		raf.seek(0L);
		// JournalFile parses only when the file holds at least HEADER_SIZE bytes.
		raf.read(header, 0, HEADER_SIZE);

		for (int i = 0; i < MAGIC.length; i++)
		{
			if (header[i] != MAGIC[i])
			{
				throw new BdbDatabaseException(
					"[JournalFile.parseHeader] MAGIC_STRING is incorrect");
			}
			else
			{
				pos++;
			}
		}
		// The type byte is read but not checked.
		this.type = header[pos];
		pos++;
		this.firstSeq = ByteUtil.getLong(header, pos, true);
		pos += 8;
		this.lastSeq = ByteUtil.getLong(header, pos, true);
		pos += 8;
		pos += reserved.length;

		// After a successful parse this is always HEADER_SIZE, that is 256.
		return pos;
	}

	/**
	 * Gets the first sequence number of this journal file
	 *
	 * @return The first sequence number of this journal file
	 */
	public long getFirstSeq()
	{
		return firstSeq;
	}

	/**
	 * Sets the first sequence number of this journal file
	 *
	 * @param firstSeq The first sequence number of this journal file
	 */
	public void setFirstSeq(long firstSeq)
	{
		this.firstSeq = firstSeq;
	}

	/**
	 * Gets the last sequence number of this journal file
	 *
	 * @return The last sequence number of this journal file
	 */
	public long getLastSeq()
	{
		return lastSeq;
	}

	/**
	 * Sets the last sequence number of this journal file
	 *
	 * @param lastSeq The last sequence number of this journal file
	 */
	public void setLastSeq(long lastSeq)
	{
		this.lastSeq = lastSeq;
	}

	public int getType()
	{
		// Always 0, whatever the type field holds. JournalFile.saveBlock treats type 0 as "rewrite
		// the header at offset 0".
		return 0;
	}

}
