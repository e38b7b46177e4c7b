package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BdbDatabaseException;
import com.ixdaria.afc.io.lfs.FrozenStreamReader;
import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.LogHelper;
import com.alrero.backupcmd.BackupRandomAccessFile;
import com.alrero.backupcmd.ByteArrayBuffer;
import com.alrero.backupcmd.FixedJounalFileCenter;
import com.alrero.backupcmd.JournalMemory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

/**
 * Journal file is associated with each database table. It records almost all operations to its
 * relative "Main" file, the rows (block level) affected by the operations, and whether the
 * operations are completed.
 */
public final class JournalFile implements Journal
{
	/**
	 * File numbers run from 0 to this value and then wrap to 0, so each number fits the two-digit
	 * hex suffix of the file name, from ".j00" to ".jff".
	 */
	private static int MAX_FILE_NUM = 0xff; //(0xff = 255)

	/* debug */
	private static final String debugProperty = System.getProperty(JournalFile.class.getName() + ".debug");
	private static final boolean debug = "true".equalsIgnoreCase(debugProperty);
	private static final String infoProperty = System.getProperty(JournalFile.class.getName() + ".info");
	/**
	 * Debug output implies info output.
	 */
	private static final boolean info = "true".equalsIgnoreCase(infoProperty) || debug;

	private String path;

	private int pageSize;

	private int bufSize;

	private int fileNum = 0;

	private boolean writable;

	private JournalHeader header;
	private BackupRandomAccessFile raf;

	private BdbContext bdbContext;

	private long blockSize;

	/**
	 * Creates a Journal File object with the specific file number.
	 *
	 * @param strFilePath The Journal file path
	 * @param fileNum     The file number of the journal file
	 * @param context     BdbContext
	 * @param path        Path of the Journal file
	 * @param bufSize     The buffer size for each Journal file
	 * @param pageSize    The size of the page
	 */
	public JournalFile(String strFilePath, int fileNum, BdbContext context, String path, int bufSize, int pageSize)
	{
		try
		{
			// The file is opened before the fields are set, because the header handling below
			// reads and writes through raf.
			raf = new FrozenStreamReader(null, strFilePath, path,
				bufSize, false, pageSize, 1, true);
			this.bdbContext = context;
			this.path = path;
			this.bufSize = bufSize;
			this.pageSize = pageSize;
			writable = true;
			// Each journal file is capped at 2^shift bytes. For example, a shift of 20 gives
			// 1,048,576 bytes.
			blockSize = 1L << context.getDatabase().getJournalSizeShift();
			this.fileNum = fileNum;

			// A file that already holds a full header keeps its stored sequences. A shorter file,
			// including a new empty one, gets a fresh header with first and last sequence -1,
			// written at offset 0.
			if (raf.length() >= JournalHeader.HEADER_SIZE)
			{
				JournalHeader header = new JournalHeader(this);
				header.parseHeader();
				this.header = header;
			}
			else
			{
				header = new JournalHeader(this);
				saveBlock(header, null, null);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			if (raf != null)
			{
				raf.close();
			}
			throw sneakyThrow(e);
		}
	}

	/**
	 * Gets the Journal file header
	 *
	 * @return The Journal file header
	 */
	public JournalHeader getHeader()
	{
		return header;
	}

	/**
	 * Gets the BackupRandomAccessFile object of this journal file
	 *
	 * @return The BackupRandomAccessFile object of this journal file
	 */
	public BackupRandomAccessFile getRaf()
	{
		return raf;
	}

	/**
	 * For all of the Journal Memory regarding current seq number, flush them
	 * to journal file.
	 *
	 * @param lSeqNum Seq number of the corresponding the Journal blocks
	 */
	public synchronized void flushSequence(long lSeqNum)
	{
		{
			// Lock order here is this object, then journal memory. commit takes the commit lock,
			// then this object, then journal memory.
			synchronized (bdbContext.getJournalMemory())
			{
				JournalMemory jmemory = bdbContext.getJournalMemory();
				if (jmemory != null)
				{
					ArrayList aList = jmemory.getSeqs(lSeqNum);

					if (aList != null)
					{
						ArrayList aTmp = new ArrayList();
						for (int i = 0; i < aList.size(); i++)
						{
							JournalBlock block = (JournalBlock) aList.get(i);
							if (block != null)
							{
								// Blocks with offset -1 and null entries are dropped before
								// counting, so the row count stored in every entry matches the
								// entries actually written.
								if (block.getOffset() == -1)
								{
									aTmp.add(block);
								}
							}
							else
							{
								aTmp.add(block);
							}
						}
						aList.removeAll(aTmp);
						// Every entry of the sequence carries this same count, and commit uses it
						// to check that all rows arrived. Counts above 32767 wrap negative in the
						// cast.
						short shRowCount = (short) aList.size();
						for (int i = 0; i < aList.size(); i++)
						{
							JournalBlock block = (JournalBlock) aList.get(i);
							long lOffset = block.getOffset();
							LinkedList cOffset = block.getLinkedOffsets();
							LinkedList cFlag = block.getLinkedFlags();
							JournalEntry entry = new JournalEntry(lSeqNum, lOffset, shRowCount, block);
							saveBlock(entry, cOffset, cFlag);
						}
						header.setLastSeq(lSeqNum);
						saveBlock(header, null, null);
					}
				}
			}
		}

		// The sync runs after the journal memory lock is released.
		raf.sync();
	}

	/**
	 * Saves a journal item to the Journal file. A journal header is written at the start of the
	 * file. A journal entry is appended to the file, switching to the next journal file first when
	 * the size limit would be exceeded, and the header's last sequence is updated afterwards.
	 *
	 * @param block JournalItem to be saved
	 * @param cAddrLeaf The list of addresses (Long) written after the journal block
	 * @param cAddrBlock The list of flags (Byte) belonging to the addresses in cAddrLeaf
	 */
	public synchronized void saveBlock(JournalItem block, LinkedList cAddrLeaf, LinkedList cAddrBlock)
	{
		try
		{
			// Type 0 is the header (JournalHeader.getType always returns 0). It is rewritten in
			// place at offset 0, so the file length does not change once a header exists.
			if (block.getType() == 0)
			{
				ByteArrayBuffer headerBuf = new ByteArrayBuffer();
				block.writeTo(headerBuf);
				raf.seek(0L);
				headerBuf.writeTo(raf);
				return;
			}
			if (block.getType() == 1)
			{
				JournalBlock pb;
				JournalEntry log = (JournalEntry) block;
				pb = log.getBlock();

				synchronized (pb)
				{
					// A length equal to the header size means no entry has been written yet, so
					// this entry's sequence becomes the file's first sequence.
					if (raf.length() == JournalHeader.HEADER_SIZE)
					{
						header.setFirstSeq(log.getSeq());
						saveBlock(header, null, null);
					}

					// The tail is built first because its size is passed into the head.
					ByteArrayBuffer journal = new ByteArrayBuffer();
					log.writeTail(journal);

					ByteArrayBuffer content = new ByteArrayBuffer();
					log.writeHead(content, journal.size());

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);

					pb.serialize(dos);

					content.writeBytes(baos.toByteArray());
					int size = cAddrLeaf.size();
					// The address list is a 4-byte count followed by 9 bytes per address: an
					// 8-byte address and a 1-byte flag. Three addresses take 4 + 27 = 31 bytes.
					// For entries, cAddrLeaf must be non-null and cAddrBlock must hold at least as
					// many flags.
					byte[] bList = new byte[size * 9 + 4];
					int TO = 0;
					ByteUtil.putInt(size, bList, TO, true);
					TO += 4;
					for (int i = 0; i < size; i++)
					{
						long lAddress = (Long) cAddrLeaf.get(i);
						byte bFlag = (Byte) cAddrBlock.get(i);
						ByteUtil.putLong(lAddress, bList, TO, true);
						TO += 8;
						ByteUtil.putByte(bFlag, bList, TO);
						TO++;
					}
					// This is the file end after the append. If it passes the size cap, the code
					// moves to the next file before writing, so a single entry is never split
					// across files.
					long lmaxOffset = raf.length() + content.size() + bList.length + journal.size();
					if (lmaxOffset > blockSize)
					{
						BdbDatabase db = bdbContext.getDatabase();

						FixedJounalFileCenter center = db.getJournalFileCenter();

						// next file number
						int iNextFileNum = fileNum + 1;
						// On wraparound to file 0, the journal cycle is reset at this entry's
						// sequence.
						if (iNextFileNum > JournalFile.MAX_FILE_NUM)
						{
							iNextFileNum = 0;
							bdbContext.resetJournalCycle(log.getSeq());
						}

						JournalFileRef jfRef = bdbContext.getJournalFileRef((byte)0, iNextFileNum);

						String nextFileName = null;
						if (jfRef == null)
						{
							// The stored path keeps the literal "${table-name}" marker, which is
							// replaced only when the file is opened. The number is zero-padded, so
							// 10 becomes "0a".
							String filenamePtr = bdbContext.allocateJournalLocation(JournalHeader.HEADER_SIZE + journal.size()).getPath();
							String hexNum = Integer.toHexString(iNextFileNum);
							if (hexNum.length() == 1)
							{
								hexNum = "0" + hexNum;
							}

							nextFileName = filenamePtr + "\\${table-name}-s0.j" + hexNum;
							JournalFileRef ref = new JournalFileRef((byte) 0, iNextFileNum, nextFileName);
							// The new reference is registered and the database saved before the
							// file itself is created.
							center.add(ref);
							db.save();

						}
						else
						{

							// It's overwriting another file; move it when its directory is reported as short of space

							String cFileName = jfRef.getPath();
							// This local path exists only inside this branch. Later uses of path
							// below refer to the field.
							String path = new File(cFileName).getParentFile().getCanonicalPath();

							if (bdbContext.isSpaceInsufficient(path, journal.size()))
							{
								String filenamePtr = bdbContext.allocateJournalLocation(JournalHeader.HEADER_SIZE + journal.size()).getPath();
								String hexNum = Integer.toHexString(iNextFileNum);
								if (hexNum.length() == 1)
								{
									hexNum = "0" + hexNum;
								}
								nextFileName = filenamePtr + "\\${table-name}-s0.j" + hexNum;
								jfRef.setPath(nextFileName);
								db.save();
							}
							else
							{
								nextFileName = cFileName;
							}
						}

						// The current file is closed before fileNum changes and the next file is
						// opened.
						JournalFile tmp = this;
						tmp.raf.close();

						String cCurrFileName = nextFileName.replace("${table-name}",
							db.getTableName());

						nextFileName = nextFileName.replace("${table-name}",
							db.getTableName());

						File f = new File(nextFileName);

						boolean rollBack = false;
						// fileNum moves to the next number before the old contents of that file
						// are inspected.
						fileNum = iNextFileNum;
						// An existing file with content holds entries from an earlier cycle. Its
						// header is read before it is truncated.
						if (f.exists())
						{
							if (f.length() != 0)
							{
								String cTmpPath = path;

								JournalFile tmpFile = new JournalFile(nextFileName, iNextFileNum, bdbContext, cTmpPath, bufSize, pageSize);

								try
								{
									JournalHeader headerToCheck = tmpFile.header;
									FileHeader fileHeader = bdbContext.getFileHeader();

									// Rollback is called when the last committed sequence lies
									// within the old file's first..last range.
									if (fileHeader.getLastCommittedSeq((byte) 0) >= headerToCheck.getFirstSeq()
										&& fileHeader.getLastCommittedSeq((byte) 0) <= headerToCheck.getLastSeq())
									{
										rollBack = true;
									}

									if (rollBack)
									{
										bdbContext.rollback();
									}
								}
								finally
								{
									JournalFile tmpRef = tmpFile;
									tmpRef.raf.close();
								}

								// Opening a FileOutputStream without append truncates the file to
								// zero length. switchToNextJournalFile skips empty files.
								if (f.exists())
								{
									FileOutputStream out = null;
									try
									{
										out = new FileOutputStream(f);
										out.write("".getBytes());
										out.flush();
									}
									catch (Throwable t)
									{
										throw t;
									}
									finally
									{
										if (out != null)
										{
											out.close();
										}
									}
								}
							}
						}

						raf = new FrozenStreamReader(null, cCurrFileName, path,
							bufSize, false, pageSize, 1, writable);
						// A fresh file's header starts with first and last both set to this
						// entry's sequence.
						header = new JournalHeader(this, (byte) 1, log.getSeq(),
							log.getSeq());

						saveBlock(header, null, null); // To save the new Journal header immediately to the new file.
					}

					// Entries are always appended.
					raf.seek(raf.length());
					if (debug)
					{
						System.out.println("[JournalFile.saveBlock] Raf lOffset: " + raf.getFilePointer() +
							", raf: " + raf.getFile().getCanonicalPath() + ", lBdbOffset: " +
							log.getBdbOffset() + ", lSeq: " + log.getSeq() + ", shRowCount: " + log.getRowCount() +
							", blk: " + pb + ", raf: " + raf.getFile().getCanonicalPath());
					}

					// The write order is head, block, addresses, tail. parseJournalEntry reads a
					// 23-byte head first, then lets the block load from there.
					content.writeTo(raf);
					raf.write(bList);
					journal.writeTo(raf);

					// Data reaches disk before the header's last sequence is advanced.
					raf.sync();
				}

				header.setLastSeq(log.getSeq());
				saveBlock(header, null, null);
			}
			else
			{
				throw new BdbDatabaseException(
					"[JournalFile.saveBlock] Undefined Journal Block Type: " + block.getType());
			}
		}
		catch (Throwable t)
		{
			// Checked exceptions such as IOException are rethrown unchanged, even though no throws
			// clause is declared.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Commit the journal logs in the journal file according to their sequence numbers. If no upper limit is
	 * given (i.e. lSeqUpperLimit = -1), it only commits those logs with sequence number equals to or bigger
	 * than the sequence given in the parameter list. If an upper limit is given, it commits all of the
	 * logs that is within the applicable range.
	 *
	 * @param lSeqToCommit The sequence number that you want to start the commit
	 * @param lSeqUpperLimit The upper limit of the sequence number to be committed in this round.
	 * @throws IOException
	 */
	public void commit(long lSeqToCommit, long lSeqUpperLimit) throws IOException
	{
		synchronized (bdbContext.getCommitLock())
		{
			JournalMemory jmemory = bdbContext.getJournalMemory();
			synchronized (this)
			{
			synchronized (jmemory)
			{
				FileHeader fileHeader = bdbContext.getFileHeader();


				// Committing resumes at the offset recorded after the last committed sequence. It
				// restarts right after the header when the sequence to commit is this file's
				// first, or when no offset is recorded (-1).
				long offset = fileHeader.getLastCommittedOffset((byte) 0);

				if (lSeqToCommit == header.getFirstSeq() || offset == -1L)
				{
					offset = JournalHeader.HEADER_SIZE;
				}

				if (info)
				{
					System.out.println("[JournalFile.commit] Commit start. Last committed offset = " +
						(offset == -1L ? "null" : ("0x" + Long.toHexString(offset))));
					System.out.println("[JournalFile.commit] lSeqToCommit = " + lSeqToCommit
						+ ", lSeqUpperLimit = " + (lSeqUpperLimit == -1 ? "NULL" : lSeqUpperLimit));
				}

				long lLastCommittedSeq = -1L; // Last sequence # committed in this round

				while (offset < raf.length())
				{
					JournalEntry log = this.parseJournalEntry(offset);
					JournalBlock pb = log.getBlock();
					short shRowCount = log.getRowCount();
					// The file pointer after parsing is the start of the next entry.
					offset = raf.getFilePointer();
					final long lSeqNum = log.getSeq();
					// The upper limit itself is excluded. For example, with start 5 and limit 8: 3
					// is skipped, 5 to 7 are committed, 8 is skipped, and 9 stops the scan.
					// Without a limit, only older sequences are skipped.
					if ((lSeqNum < lSeqToCommit) || (lSeqUpperLimit != -1L && lSeqNum >= lSeqUpperLimit)) // skip
					{
						if (lSeqUpperLimit == -1L)
						{
							continue;
						}
						else if (lSeqNum <= lSeqUpperLimit) // within range, skip
						{
							if (info)
							{
								System.out.println("[JournalFile.commit] Sequence # " + lSeqNum
									+ " greater than or equal to upper limit " + lSeqUpperLimit +
									". Skipped for next round.");
							}
							continue;
						}
						else // larger than the upper limit, stop the current commit loop
						{
							if (info)
							{
								System.out.println("[JournalFile.commit] Sequence # " + lSeqNum +
									" is event larger. Stop further searching until next round.");
							}
							break;
						}
					}
					else // commit
					{
						// All rows of one sequence are gathered, and they may continue into the
						// next journal file.
						ArrayList aTmp = new ArrayList();
						aTmp.add(pb);
						int i = 1;
						int iNextFileNum;
						while (i < shRowCount)
						{
							if (offset >= raf.length())
							{
								// This mirrors the number chosen by switchToNextJournalFile.
								// fileNum changes only if a file is found.
								iNextFileNum = fileNum + 1;
								if (iNextFileNum > JournalFile.MAX_FILE_NUM)
								{
									iNextFileNum = 0;
								}

								BackupRandomAccessFile rafTmp = switchToNextJournalFile(lSeqNum);
								if (rafTmp != null)
								{
									fileNum = iNextFileNum;

									offset = JournalHeader.HEADER_SIZE;

									JournalFile jntmp = this;
									jntmp.raf.close();

									this.raf = rafTmp;
									// and its header
									this.header = new JournalHeader(this);
									this.header.parseHeader();
								}
								else
								{
									// If no next file is found, i stays below the row count and
									// the check below throws.
									break;
								}
							}
							log = parseJournalEntry(offset);
							offset = raf.getFilePointer();
							// Rows of one sequence are stored one after another, so a different
							// sequence means rows are missing.
							if (log.getSeq() == lSeqNum) // If the other rows also have the same seq number
							{
								aTmp.add(log.getBlock());

								i++;
							}
							else
							// otherwise, break from the loop
							{
								break;
							}
						}

						if (i != shRowCount)
						{
							// The context is marked invalid before the missing rows are reported.
							bdbContext.setValid(false);
							throw new BdbDatabaseException(
								"[JournalFile.commit] Some of the rows are missing. " + "Sequence: " + lSeqNum
									+ ", Expected row count: " + shRowCount + ", Actual row count: " + i);
						}
						// Keep only the last FreeNode entry for each offset
						Map tmpMap = new HashMap();
						Stack stack = new Stack();
						for (int k = 0; k < aTmp.size(); k++)
						{
							JournalBlock B = (JournalBlock) aTmp.get(k);
							long bOffset = B.getOffset();

							if (B instanceof FreeNode)
							{
								if (tmpMap.containsKey(bOffset))
								{
									// For each offset, the positions of FreeNode entries that a
									// later entry supersedes are collected.
									int pos = (Integer) tmpMap.get(bOffset);
									stack.add(pos);
									tmpMap.remove(bOffset);
								}
								tmpMap.put(bOffset, k);
							}
						}

						if (stack.size() > 0)
						{
							Collections.sort(stack);
							do
							{
								int pos = (Integer) stack.pop();
								// pos is an int, so List.remove(int) removes by index, not by
								// value.
								aTmp.remove(pos);
							}
							while (stack.size() > 0);
						}

						for (int k = 0; k < aTmp.size(); k++)
						{
							JournalBlock B = (JournalBlock) aTmp.get(k);
							if (B instanceof FreeNode)
							{
								// The node is linked to the current free-list head for its size
								// and depth, written, and only then recorded in the file header. A
								// negative head is stored as -1.
								synchronized (fileHeader)
								{
									byte bDepth = ((FreeNode) B).getDepth();

									long lNextIndexBlockOffset = fileHeader.getLongOffset(B.getSize(), bDepth);

									if (lNextIndexBlockOffset >= 0)
									{
										B.setNextIndexBlockOffset(lNextIndexBlockOffset);
									}
									else
									{
										B.setNextIndexBlockOffset(-1);
									}

									if (debug)
									{

										if (B.getOffset() == lNextIndexBlockOffset)
										{
											System.out
												.println("[JournalFile.commit] Warning: possible dead loop of address index in FreeNode, seq # "
													+ lSeqNum);
										}

										System.out.println(LogHelper.getLogPrefix()
											+ "[JournalFile.commit] FreeNode at offset 0x"
											+ Long.toHexString(B.getOffset())
											+ " next block offset 0x"
											+ Long.toHexString(B.getNextBlockOffset()));
									}

									bdbContext.writeBlock(B);

									fileHeader.setOffsetRecord(B.getOffset(), B.getSize(), bDepth);

									bdbContext.writeBlock(fileHeader);
								}
							}
							else if (!(B instanceof FileHeader))
							{
								bdbContext.writeBlock(B);
							}

							if (jmemory != null)
							{
								JournalBlock JMpb = jmemory.getBlock(B
									.getOffset());
								if (JMpb != null)
								{
									if (debug)
									{
										System.out.println("[JournalFile.commit] Removing 0x"
											+ Long.toHexString(B.getOffset())
											+ " from Journal Memory");
									}
									// Blocks now written to the main file are dropped from journal
									// memory.
									jmemory.removeBlock(B.getOffset(), lSeqNum, true);
								}
							}

							if (debug)
							{
								System.out.println("[JournalFile.commit] lSeq:" + log.getSeq() +
									", shRowCount: " + aTmp.size() + ", Blk: " + B +
									", raf: " + raf.getFile().getCanonicalPath());
							}
						}

						// Progress is persisted per sequence. offset points past the sequence's
						// last row, so the next commit resumes after it.
						fileHeader.setLastCommittedSeq((byte) 0, lSeqNum);
						fileHeader.setLastCommittedOffset((byte) 0, offset);
						bdbContext.writeBlock(fileHeader);
						lLastCommittedSeq = lSeqNum;
					}
				}

				if (info)
				{
					System.out.println("[JournalFile.commit] Commit completed for journal file # 0x"
						+ Integer.toHexString(fileNum) + ", up to seq # " + lLastCommittedSeq);
				}

				// Only when something was committed here is the next file searched for the
				// following sequence.
				if (lLastCommittedSeq != -1L)
				{
					long lNextSeqNum = fileHeader.getLastCommittedSeq((byte) 0) + 1;
					if (info)
					{
						System.out.println("[JournalFile.commit] Ready to next round commit. "
							+ "Last committed (from FileHeader) seq # " + lNextSeqNum);
					}

					int iNextFileNum = fileNum + 1;
					if (iNextFileNum > JournalFile.MAX_FILE_NUM)
					{
						iNextFileNum = 0;
					}

					BackupRandomAccessFile rafTmp = switchToNextJournalFile(lNextSeqNum);
					if (rafTmp != null)
					{
						if (info)
						{
							System.out
								.println("[JournalFile.commit] Next journal file for next around is located, iNextFileNum = 0x"
									+ Integer.toHexString(iNextFileNum));
						}
						fileNum = iNextFileNum;

						JournalFile jntmp = this;
						jntmp.raf.close();

						this.raf = rafTmp;
						// and its header
						this.header = new JournalHeader(this);
						this.header.parseHeader();

						// -1 makes the recursive call start right after the next file's header.
						fileHeader.setLastCommittedOffset((byte) 0, -1);

						bdbContext.writeBlock(fileHeader);

						if (info)
						{
							System.out.println("[JournalFile] To commit next journal file # 0x"
								+ Integer.toHexString(fileNum));
						}
						// Java monitors are reentrant, so the recursion can take the commit lock
						// and journal memory lock again. Recursion ends when no file holds the
						// next sequence.
						commit(lNextSeqNum, lSeqUpperLimit);
					}
					else
					{
						if (info)
						{
							System.out
								.println("[JournalFile.commit] Cannot locate next journal file for next around commit, iNextFileNum = 0x"
									+ Integer.toHexString(iNextFileNum) +
									". Commit completed this round.");
						}
					}
				}
				else
				{
					if (info)
					{
						System.out
							.println("[JournalFile.commit] lLastCommittedSeq = NULL. No need to check next round to commit.");
					}
				}
			}
			}
		}
	}

	/**
	 * Parses a journal entry from a specific offset of the journal file. As the data will be
	 * returned to the caller, it has to be freshly read from the journal file.  
	 * 
	 * @param lOffset offset to be read
	 * @return The parsed journal entry
	 * @throws IOException
	 */
	private JournalEntry parseJournalEntry(long lOffset) throws IOException
	{
		JournalBlock tmp = null;
		raf.seek(lOffset);
		// The head is 23 bytes: sequence (8), Bdb offset (8), row count (2), block type (1) and
		// block size (4).
		final int iHeaderLen = 8 + 8 + 2 + 1 + 4;
		byte[] header = new byte[iHeaderLen];
		raf.readFully(header);
		long lSeq = ByteUtil.getLong(header, 0, true);
		long lBdbOffset = ByteUtil.getLong(header, 8, true);
		short shRowCount = ByteUtil.getShort(header, 8 + 8, true);
		byte bBlockType = header[8 + 8 + 2];
		int blockSize = ByteUtil.getInt(header, 8 + 8 + 2 + 1, true);
		// Types 2, 3, 1 and 0 map to LeafBlock, OverflowBlock, FileHeader and FreeNode. Any other
		// type throws.
		if (bBlockType == 2)
		{
			tmp = new LeafBlock(this.bdbContext, (byte) 0, lSeq);
			tmp.load(raf, lBdbOffset, blockSize);
		}
		else if (bBlockType == 3)
		{
			tmp = new OverflowBlock(this.bdbContext, lBdbOffset,
				-1L, bdbContext.getPageSize(), lSeq);
			tmp.load(raf, lBdbOffset, blockSize);
		}
		else if (bBlockType == 1)
		{
			// The header is built with fixed defaults, and load then reads its contents from the
			// journal.
			tmp = new FileHeader(this.bdbContext, (short) 1, (short) 0, (byte) 1, true, 0L, 0, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L,
				-1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, false);
			tmp.load(raf, lBdbOffset, blockSize);
		}
		else if (bBlockType == 0)
		{
			tmp = new FreeNode(this.bdbContext, lBdbOffset);
			tmp.load(raf, lBdbOffset, blockSize);
		}
		else
		{
			throw new BdbDatabaseException(
				"[JournalFile.parseJournalEntry] Invalid type=" + bBlockType +
					", raf: " + raf.getFile().getCanonicalPath() + ", lOffset: " + lOffset);
		}

		JournalEntry log = new JournalEntry(lSeq, lBdbOffset, shRowCount, tmp);
		if (debug)
		{
			System.out.println("[JournalFile.parseJournalEntry] " + "Raf Offset: " + lOffset
				+ ", lSeq: " + log.getSeq() + ", lBdbOffset: " + log.getBdbOffset()
				+ ", shRowCount: " + log.getRowCount() + ", blk: " + tmp + ", raf: "
				+ raf.getFile().getCanonicalPath());
		}
		// raf is left where load stopped, and commit uses that position as the next entry's
		// offset.
		return log;
	}

	/**
	 * Closes the journal file.
	 */
	public void close()
	{
		raf.close();
	}

	/**
	 * Switches to the next Journal File for the input sequence
	 *
	 * @param lSeq Sequence of the input Journal block
	 * @return The opened next Journal File that the input Seq falls into, or null if there is none.
	 * @throws FileNotFoundException
	 */
	private synchronized BackupRandomAccessFile switchToNextJournalFile(long lSeq) throws FileNotFoundException
	{
		// This method opens the next file but leaves raf and fileNum unchanged. The caller closes
		// the old file and updates both.
		FrozenStreamReader rafNext = null;

		BdbDatabase db = bdbContext.getDatabase();

		FixedJounalFileCenter center = db.getJournalFileCenter();

		int iNextFileNum = fileNum + 1;
		if (iNextFileNum > JournalFile.MAX_FILE_NUM)
		{
			iNextFileNum = 0;
		}

		if (info)
		{
			System.out.println("[JournalFile.switchToNextJournalFile] Switching from 0x"
				+ Integer.toHexString(fileNum) + " to 0x" + Integer.toHexString(iNextFileNum));
		}

		for (int i = 0; i < center.size(); i++)
		{
			JournalFileRef ref = (JournalFileRef) center.get(i);
			if (ref.getFileNum() != iNextFileNum)
			{
				continue;
			}
			// Only type-0 references are considered. Empty files, left truncated by a rollover,
			// are passed over.
			if (ref.getType() == 0)
			{
				String rPath = ref.getPath().replace("${table-name}",
					db.getTableName());

				File f = new File(rPath);
				if (f.exists())
				{
					if (f.length() == 0)
					{
						continue;
					}

					JournalFile tmpJournalFile = null;
					try
					{
						String cTmpPath = path;
						// A temporary JournalFile reads the header. Its constructor writes a fresh
						// header if the file is shorter than HEADER_SIZE.
						JournalFile tmpFile = new JournalFile(rPath, ref.getFileNum(), bdbContext, cTmpPath,
							bufSize, pageSize);
						tmpJournalFile = tmpFile;

						JournalHeader headerToCheck = tmpFile.header;

						// The next file is used only if the sequence lies in its header's
						// first..last range and its number differs from the current one.
						if (lSeq >= headerToCheck.getFirstSeq() &&
							lSeq <= headerToCheck.getLastSeq() &&
							ref.getFileNum() != fileNum)
						{
							rafNext = new FrozenStreamReader(null, rPath,
								path, bufSize, false, pageSize, 1, writable);
						}
					}
					finally
					{
						if (tmpJournalFile != null)
						{
							tmpJournalFile.raf.close();
						}
					}

					if (info && rafNext != null)
					{
						System.out.println("[JournalFile.switchToNextJournalFile] Next journal file of 0x"
							+ Integer.toHexString(tmpJournalFile.fileNum) +
							" is found for seq # " + lSeq);
					}
					// The search stops at the first existing non-empty file with the next number,
					// whether or not the sequence matched.
					break;
				}
			}
		}

		if (info && rafNext == null)
		{
			System.out
				.println("[JournalFile.switchToNextJournalFile] No journal file is found for seq # "
					+ lSeq);
		}

		return rafNext;
	}

	/**
	 * Gets the file number of the journal file
	 *
	 * @return The file number of the journal file
	 */
	public int getFileNum()
	{
		return fileNum;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
