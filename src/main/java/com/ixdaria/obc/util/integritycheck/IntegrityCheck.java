package com.ixdaria.obc.util.integritycheck;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BackupFileOptions;
import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.bfs.cloud.BackupException;
import com.ixdaria.afc.bfs.cloud.BackupFileSource;
import com.ixdaria.afc.bfs.cloud.BackupIndexOpenException;
import com.ixdaria.afc.bfs.cloud.BackupStatsBuilder;
import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.afc.bfs.cloud.CloudDBException;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.util.ByteOrderUtils;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.afc.bfs.cloud.CloudIndexDb;
import com.alrero.backup.JobLogger;
import lombok.SneakyThrows;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Matches one backup set's file index against what its destinations hold. Index entries whose data
 * is missing are removed, and destination objects that no entry claims are deleted.
 */
public final class IntegrityCheck
{
	/**
	 * Written into every index entry the job walk reaches. After the walk, any entry not holding
	 * exactly this value was not reached and is removed as dangling.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Shared by the job walk and removeNotInDest, so the index commits once per 1024 updates and
	 * removals combined.
	 */
	private int commitCounter = 0;
	private CloudIndexDb fileSet;
	private File tmpDir;
	private boolean verifyChecksum;
	private CloudFileIndex backupSet;
	/**
	 * Set by abort(). The walk loop and checkAbort poll it, and the next poll ends the run.
	 */
	private boolean aborted = false;
	private JobLogger eventListener;
	private IntegrityCheckStats stats;

	private static ObcRes resource;

	public IntegrityCheck(CloudIndexDb pFileSet, String pFileListFile, File pWorkingDir, boolean pVerifyChecksum, CloudFileIndex pBackupSet, JobLogger pEventListener)
	{
		this.fileSet = pFileSet;
		// The temporary BlockDB tables for local deletions and remote listings are created in this
		// folder.
		this.tmpDir = new File(pWorkingDir, "tmp");
		this.verifyChecksum = pVerifyChecksum;
		this.backupSet = pBackupSet;
		this.eventListener = pEventListener;
		this.stats = new IntegrityCheckStats();
	}

	/**
	 * Checks integrity of the backed up files. The following is done
	 * <p><table border="1" borderWidth="1" bordercolor="gray" cellPadding="2" cellspacing="0" width="100%">
	 * <tr><td>- Checks if any of the backed up files have missing chunks or directory entries.&nbsp;</td></tr>
	 * <tr><td>- Removes file index entries that are no longer in the destination.&nbsp;</td></tr>
	 * <tr><td>- Removes obsolete files from the destination.&nbsp;</td></tr>
	 * </table></p>
	 */
	public final IntegrityCheckStats checkIntegrity()
	{
		try
		{
			BackupStatsBuilder lBuilder = new BackupStatsBuilder();
			
			List ljoblist = (List) this.fileSet.getJobIds();
			// Sorted in place, so getJobIds must return a modifiable List. Jobs are then checked
			// in JOB_COMPARATOR order.
			Collections.sort(ljoblist,BackupFileSource.JOB_COMPARATOR);
			
			for(Iterator li=ljoblist.iterator();li.hasNext();)
			{
				checkJob((String) li.next(),"",tmpDir,this.verifyChecksum, lBuilder);
			}

			// Totals gathered in lBuilder by updateFileStatistics and removeFile during the walk
			// are added only after every job is done.
			this.stats.addCurrentFileCount(lBuilder.fileCount);
			this.stats.addCurrentOriginalSize(lBuilder.originalFileSize);
			this.stats.addCurrentFileSize(lBuilder.fileSize);
			this.stats.addRetainedFileCount(lBuilder.retainedFileCount);
			this.stats.addRetainedOriginalSize(lBuilder.retainedOriginalFileSize);
			this.stats.addRetainedFileSize(lBuilder.retainedFileSize);

			this.eventListener.writeLog(resource.getMessage("INT_CHECK_DANGLING_FILE_INDEX"));
			// An abort throws out of checkJob before this point, so unvisited entries are never
			// swept after a partial walk.
			BackupFileIterator li = this.fileSet.getAllFiles();
			ArrayList lDangling = new ArrayList();
			while (li.hasNext())
			{
				BackupFile lbackupfile = li.nextFile();
				if (lbackupfile.getLastIntegrityCheck() != startTime)
				{
					lDangling.add(copyOf(lbackupfile));
				}
			}
			// Longest paths first, so entries inside a directory are removed before the directory.
			Collections.sort(lDangling, new Comparator()
			{
				public int compare(Object pA, Object pB)
				{
					return ((BackupFile) pB).getFullPath().length() - ((BackupFile) pA).getFullPath().length();
				}
			});
			for (Iterator lj = lDangling.iterator(); lj.hasNext();)
			{
				removeNotInDest((BackupFile) lj.next(), lBuilder);
			}
		}
		finally
		{
			// Commits in finally so the stamps and removals made before an exception or abort are
			// kept.
			this.fileSet.commit();
		}
		
		return this.stats;
	}

	/**
	 * Checks the files of a backup job folder against the destination, recursing into sub-folders.
	 *
	 * @param psJobID String
	 * @param psFolder String
	 * @param psTmpFolder File
	 * @param pbVerifyChecksum boolean
	 * @param pBuilder BackupStatsBuilder
	 */
	@SneakyThrows
	private void checkJob(String psJobID, String psFolder, File psTmpFolder, boolean pbVerifyChecksum, BackupStatsBuilder pBuilder)
	{
		int liCounter = 0;
		int liRemoteCounter = 0;
		
		// The folder's hash makes the table name differ per folder, so each recursive call works
		// on its own table.
		BlockDB lDBLocalDel = openTable(new StringBuffer().append("tmpLocalDel").append(((psFolder == null) ? "" : Integer.toString(psFolder.hashCode()))).toString(), psTmpFolder, BackupFile.class);
		try
		{
			// Get the remote files
			String lsRemoteDir = this.backupSet.getCloudStorage().getRemotePath(psJobID, psFolder, "T", "-1", 0);
			
			// Lists every destination under the job folder. Matched entries are deleted from this
			// table as files check out, so whatever remains at the end gets deleted from the
			// destination.
			BlockDB lDBRemoteFile = this.buildRemoteIndex(lsRemoteDir, psTmpFolder);
			try
			{
				// Iterate through the files of the the backup set
				BackupFileIterator li = this.fileSet.getFiles(psJobID, psFolder, new BackupFileOptions());

				String lsFolderDisplay = StringUtil.abbreviate(psFolder, 3, 2);
				this.eventListener.writeLog(resource.getMessage("INT_CHECK_PROCESSING_JOB", psJobID, lsFolderDisplay));

				BackupFile bkpFile;
				// for each file in backup set
				while (true)
				{
					boolean llHasNext;
					try
					{
						// The abort flag is read first so an abort ends the walk without touching
						// the iterator. Any failure in hasNext is reported as a corrupted index.
						llHasNext = !this.aborted && li.hasNext();
					}
					catch(Exception e)
					{
						String lsMsg = new StringBuffer().append("[").append("IntegrityCheck.checkIntegrity").append("]").append(resource.getMessage("INT_CHECK_IDX_CORRUPTED")).toString();
						throw new BackupIndexOpenException(lsMsg, e);
					}
					if (!llHasNext)
					{
						break;
					}

					// To prevent slow check abort in the while loop because li.hasNext() and li.next() may take time
					checkAbort();

					// Mark this file as checked
					bkpFile = li.nextFile();
					
					// Stamped before any check, so even entries queued for removal below count as
					// reached for the final dangling sweep.
					bkpFile.setLastIntegrityCheck(this.startTime);
					this.fileSet.update(bkpFile);
					// The mask commits on every 1024th update, e.g. at 1024, 2048 and 3072.
					if ((++commitCounter & 0x03FF) == 0) this.fileSet.commit();

					// Filled by checkChunks with the remote entries that matched this file. They
					// are used for the size total and to keep those entries from deletion.
					ArrayList lArrayList = new ArrayList(128);
					// Check whether the chunks are in the destination
					boolean llChunksInDest = this.checkChunks(bkpFile, lDBRemoteFile, lArrayList);
					
					// If the file is a directory check contents
					if (bkpFile.isDir())
					{
						// The subfolder builds its own remote listing. This folder's matching
						// directory entries are kept only after that call returns.
						this.checkJob(psJobID, bkpFile.getFullPath(), psTmpFolder, pbVerifyChecksum, pBuilder);
						
						if (llChunksInDest)
						{
							// Mark directory entries so that they won't get deleted
							for (Iterator literator = lArrayList.iterator(); literator.hasNext();)
							{
								FileBean lbean = (FileBean) literator.next();
								
								lDBRemoteFile.delete(lbean.getKey());
								if ((++liRemoteCounter & 0x03FF) == 0) lDBRemoteFile.commit();
							}
						}
					}
					// If the file is linked to somewhere
					else if (bkpFile.isLink())
					{
						// If the link target cannot be found
						boolean llLinkTargetExist = false;
						try
						{
							// A FileSetException leaves the flag false, so the link is queued for
							// removal.
							llLinkTargetExist = this.fileSet.linkTargetExists(bkpFile, true);
						}
						catch(CloudDBException e)
						{

						}
						if (!llLinkTargetExist)
						{
							// Queued rather than removed now, so the index is not changed while li
							// is still iterating over it.
							lDBLocalDel.insert(new IBptree.IntegerKey(liCounter), (BackupFile)bkpFile.clone());

							if ((++liCounter & 0x03FF) == 0)
							{
								lDBLocalDel.commit();
							}
						}
					}
					else if (bkpFile.isTmpFile())
					{
						lDBLocalDel.insert(new IBptree.IntegerKey(liCounter), (BackupFile)bkpFile.clone());

						// Commit once per 1024 entries
						if ((++liCounter & 0x03FF) == 0)
						{
							lDBLocalDel.commit();
						}
					}
					else
					{
						// Entries without a physical file are neither queued nor counted.
						if (bkpFile.hasPhysicalFileCfs())
						{
							// If the chunks are not all in the destination
							if (!llChunksInDest)
							{
								// Add to local file index with all data about the file.
								lDBLocalDel.insert(new IBptree.IntegerKey(liCounter), (BackupFile)bkpFile.clone());

								// Commit once per 1024 entries
								if ((++liCounter & 0x03FF) == 0)
								{
									lDBLocalDel.commit();
								}
								// Skips the size check. The chunks that were found stay in
								// lDBRemoteFile and go through the deletion sweep below.
								continue;
							}
							// If backup file is link target, then check if there are any one linked it
							else if (bkpFile.isLinkTarget())
							{
								// If the link exist
								boolean llLinkExist = false;
								try
								{
									// As with link targets, a FileSetException counts as no link.
									llLinkExist = this.fileSet.linkExists(bkpFile, true);
								}
								catch(CloudDBException e)
								{

								}

								if (!llLinkExist)
								{
									lDBLocalDel.insert(new IBptree.IntegerKey(liCounter), (BackupFile)bkpFile.clone());
									if ((++liCounter & 0x03FF) == 0)
									{
										lDBLocalDel.commit();
									}
									continue;
								}
							}

							// Get the file size in destination
							long liFileSizeInDest = 0;
							for (Iterator literator = lArrayList.iterator(); literator.hasNext();)
							{
								FileBean lbean = (FileBean) literator.next();
								liFileSizeInDest += lbean.getSize();
							}
							boolean isFileSizeChecksOut = bkpFile.getFileSize() == liFileSizeInDest;

							// If don't need to verify CRC
							if (!pbVerifyChecksum)
							{
								// On a mismatch the remote entries are not taken out of
								// lDBRemoteFile.
								if (!isFileSizeChecksOut)
								{
									// File size in destination differs from the index
									// Update statistics
									this.fileSet.updateFileStatistics(bkpFile,                             // File
											0L,
											true,
											bkpFile.getInBackupJob(),                // Source Job id
											pBuilder,                                // The statistic
											System.currentTimeMillis(),              // The time marker now
											this.fileSet.getOptions(),               // The options info
											this.eventListener,                      // The backup event listener
											true,
											isFileSizeChecksOut,
											true);
								}
								else
								{
									// File in destination has correct file size
									// Add statistics
									this.updateStats(bkpFile);

									// Mark remote entries so that they won't get deleted
									for (Iterator literator = lArrayList.iterator(); literator.hasNext();)
									{
										FileBean lbean = (FileBean) literator.next();
										lDBRemoteFile.delete(lbean.getKey());

										if ((++liRemoteCounter & 0x03FF) == 0) lDBRemoteFile.commit();
									}
								}
							}
							// If verify CRC
							else
							{
								// With verification on, only the CRC decides. The size result is
								// just passed to updateFileStatistics.
								boolean llCrcIsOk = this.verifyCrc(bkpFile);

								// Remote bytes are counted only for non-local destinations.
								if(!this.backupSet.getDestinationType().equals(CloudType.Local.name()))
								{
									this.stats.addRemoteBytes(liFileSizeInDest);
								}
								if (llCrcIsOk)
								{
									// File in destination has correct checksum/CRC
									// Add statistics
									this.updateStats(bkpFile);

									// Mark remote entries so that they won't get deleted
									for (Iterator literator = lArrayList.iterator(); literator.hasNext();)
									{
										FileBean lbean = (FileBean) literator.next();
										lDBRemoteFile.delete(lbean.getKey());

										if ((++liRemoteCounter & 0x03FF) == 0) lDBRemoteFile.commit();
									}
								}
								else
								{
									// File in destination has corrupted checksum/CRC
									// Update statistics
									this.fileSet.updateFileStatistics(bkpFile,                             // File
											0L,
											true,
											bkpFile.getInBackupJob(),                // Source Job id
											pBuilder,                                // The statistic
											System.currentTimeMillis(),              // The time marker now
											this.fileSet.getOptions(),               // The options info
											this.eventListener,                      // The backup event listener
											true,
											isFileSizeChecksOut,
											llCrcIsOk);
								}
							}
						}
					}
				}

				// No more files in this backup set source
				// It means any remaining files in the local file index are all missing files
				// Remove them from the backup set
				checkAbort();

				// Entries queued during the walk are removed only now that li is finished.
				Iterator ljIterator = lDBLocalDel.iterator();
				while (ljIterator.hasNext())
				{
					checkAbort();

					BackupFile lBkpFile = (BackupFile) ljIterator.next();
					
					// Delete the files from the backup set
					this.removeNotInDest(lBkpFile, pBuilder);
				}

				// Delete the files in destination that are not in backup set
				// Get cloud destinatin set
				CloudDestinationSet lCloudDestSet = this.backupSet.getDestinationSet();

				// For each file in the destination
				ljIterator = lDBRemoteFile.iterator();
				while (ljIterator.hasNext())
				{
					checkAbort();

					// Get next remote file
					FileBean lFileBean = (FileBean) ljIterator.next();

					// Get current cloud manager
					CloudManager loCloudManager = lCloudDestSet.getCloudManager(lFileBean.getDest2CloudIdx());

					StringBuffer lSB = new StringBuffer();
					lSB.append(lsRemoteDir);
					lSB.append("/");
					lSB.append(lFileBean.getName());

					if (lFileBean.isDir())
					{
						// Log it
						String lsLogDir = resource.getMessage("INT_CHECK_REMOVE_DIR_NOT_IN_INDEX", new StringBuffer().append(lSB).toString());
						this.eventListener.fireInfoEvent(lsLogDir);
						this.eventListener.writeLog(lsLogDir);

						// Delete the directory and count the removed bytes
						this.addSize(loCloudManager.deleteDirectory(new StringBuffer().append(lSB).toString()));
					}
					else
					{
						// Make sure it is not a chunk file
						if (!BackupFileSource.CHUNK_FILE_PATTERN.matcher(lSB.toString()).matches())
						{
							// Log it
							String lsLogExtra = resource.getMessage("INT_CHECK_REMOVE_FILE_NOT_IN_INDEX", new StringBuffer().append(lSB).toString());
							this.eventListener.fireInfoEvent(lsLogExtra);
							this.eventListener.writeLog(lsLogExtra);

							// Delete the file
							boolean llDeleted = loCloudManager.deleteFile(new StringBuffer().append(lSB).toString());
							// If the file is deleted, count the removed bytes
							if (llDeleted)
							{
								this.addSize(lFileBean.getSize());
							}
						}
					}
				}
			}
			finally
			{
				// Both temporary tables are dropped on every exit, including an abort.
				lDBRemoteFile.deleteTable();
			}
		}
		finally
		{
			lDBLocalDel.deleteTable();
		}
	}

	/**
	 * Checks chunks of the specified file are in the destination
	 * @param pbkpfile BackupFile
	 * @param pbtreeOfRemoteFiles BlockDB
	 * @param pKeepFileBeans ArrayList
	 * @return boolean
	 */
	private boolean checkChunks(BackupFile pbkpfile, BlockDB pbtreeOfRemoteFiles, ArrayList pKeepFileBeans)
	{
		CloudIndexDb lloFileSet = this.backupSet.getCloudStorage();

		// If the file is a directory
		if (pbkpfile.isDir())
		{
			// See if there is a directory structure for the directory
			String lsPathWithoutRoot = lloFileSet.getChunkPath(pbkpfile, 0);
			String lsFileName = PathUtil.getFileName(lsPathWithoutRoot);

			// Set the boundary
			FileKey lFromFileKey = new FileKey(Long.MIN_VALUE, lsFileName);
			FileKey lToFileKey = new FileKey(Long.MAX_VALUE, lsFileName);

			// List out all path that that match the scope
			Iterator lFileIterator = pbtreeOfRemoteFiles.list(lFromFileKey, lToFileKey, true);

			// Iterate through the range.
			boolean llFoundDirStruct = false;
			while (lFileIterator.hasNext())
			{
				// Get the next file bean
				FileBean lb = (FileBean) lFileIterator.next();

				// If the file bean is a directory
				if (lb.isDir())
				{
					llFoundDirStruct = true;

					if (pKeepFileBeans != null)
					{
						pKeepFileBeans.add(lb);
					}
				}
			}

			return llFoundDirStruct;
		}

		// Find the chunks in the destination
		ArrayList lchunks = pbkpfile.getChunks();
		boolean llChunksInDest = true;

		// Get the cloud destination set
		CloudDestinationSet lCloudDestSet = this.backupSet.getDestinationSet();

		// A null chunk list is handled the same as an empty one, by looking up the file itself.
		int liSize = lchunks == null ? 0 : lchunks.size();

		if (liSize == 0)
		{
			// No chunk info, look up the file itself
			// Get the path name without root
			String lsPathWithoutRoot = lloFileSet.getChunkPath(pbkpfile, 0);
			String lsFileName = PathUtil.getFileName(lsPathWithoutRoot);

			// Get the destination id
			long llDestID = lCloudDestSet.isPoolableDisabled() ? lCloudDestSet.getDestID(0) : lCloudDestSet.getPoolableDestID();

			// Get the file bean from the dir index
			FileBean lb = (FileBean) pbtreeOfRemoteFiles.getFirst(new FileKey(llDestID, lsFileName));

			// If the file bean is found
			if (lb == null)
			{
				// Assume file not in destination
				llChunksInDest = false;
			}
			else
			{
				pKeepFileBeans.add(lb);
			}
		}
		else
		{
			for (int liIdx = 0; liIdx < liSize; liIdx++)
			{
				// Get the path name without root
				String lsPathWithoutRoot = lloFileSet.getChunkPath(pbkpfile, liIdx);
				String lsFileName = PathUtil.getFileName(lsPathWithoutRoot);

				// Get chunk information
				ChunkInfo lchkinfo = (ChunkInfo)lchunks.get(liIdx);

				// Get the destination id
				long llDestID = lCloudDestSet.isPoolableDisabled() ? lCloudDestSet.getDestID(0) : lchkinfo.getDestId();

				// A chunk with destination id 0 is looked up in the pooled destination.
				if (llDestID == 0L)
				{
					llDestID = lCloudDestSet.getPoolableDestID();
				}

				// Get the file bean from the dir index
				FileBean lb = (FileBean) pbtreeOfRemoteFiles.getFirst(new FileKey(llDestID, lsFileName));

				// If the chunk is not found
				if (lb == null)
				{
					// Assume file not in destination
					llChunksInDest = false;
				}
				else
				{
					pKeepFileBeans.add(lb);
				}
			}
		}

		return llChunksInDest;
	}

	/**
	 * Removes missing file backup set entry
	 * @param pbkpfile BackupFile
	 * @param pBuilder BackupStatsBuilder
	 */
	private void removeNotInDest(BackupFile pbkpfile, BackupStatsBuilder pBuilder)
	{
		String lsFileType = pbkpfile.getType();

		String lsInBackupJob = pbkpfile.getInBackupJob();
		String lsFileName = pbkpfile.getFullPath();
		// if is a directory then removes everything in the directory
		if ("T".equals(lsFileType))
		{
			BackupFileIterator li = this.fileSet.getFiles(lsInBackupJob, lsFileName, new BackupFileOptions());

			BackupFile lb;
			while (li.hasNext())
			{
				lb = li.nextFile();
				removeNotInDest(lb, pBuilder);
			}
		}

		// Log it
		String lsLogMsg = resource.getMessage("INT_CHECK_REMOVE_FILE_NOT_IN_DEST", lsFileName);
		this.eventListener.fireInfoEvent(lsLogMsg);
		this.eventListener.writeLog(lsLogMsg);

		// Delete the file from the backup set
		fileSet.removeFile(pbkpfile, pBuilder, true);

		// Commit periodically
		if ((++commitCounter & 0x03FF) == 0) this.fileSet.commit();
	}

	public final void abort()
	{
		this.aborted = true;
	}

	@SneakyThrows
	private static BackupFile copyOf(BackupFile pbkpfile)
	{
		return (BackupFile) pbkpfile.clone();
	}

	/**
	 * Verifies the checksum/CRC of the specified backup file
	 *
	 * @param pbkpfile BackupFile
	 * @return boolean
	 */
	@SneakyThrows
	private boolean verifyCrc(BackupFile pbkpfile)
	{
		String lsFileName = pbkpfile.getFullPath();

		this.eventListener.writeLog(resource.getMessage("INT_CHECK_CRC", lsFileName));

		// Initialize the checksum generator
		CRC32 lcrc32 = new CRC32();

		InputStream lin = this.backupSet.getCloudStorage().getInputStream(pbkpfile);
		try
		{
			byte[] lbuffers = new byte[65536];
			for (int liBytesRead = -1; (liBytesRead = lin.read(lbuffers)) != -1;)
			{
				checkAbort();

				lcrc32.update(lbuffers, 0, liBytesRead);
			}
		}
		finally
		{
			lin.close();
		}

		// Return result
		return Long.toString(lcrc32.getValue()).equals(pbkpfile.getCheckSum());
	}

	private static BlockDB openTable(String psTableName, File psEnvHome, Class clsValueClass)
	{
		return new BlockDB(null, psEnvHome, psTableName, IBptree.SimpleKey.class, clsValueClass, false, true, "rw", 128, 16, (short)0x100, 12, (byte)7, 0x20, 1, 5000, 500);
	}

	/**
	 * Returns a file index of remote files
	 *
	 * @param psDir String
	 * @param psTmpDir File
	 * @throws BackupException
	 * @throws CloudException
	 * @throws DatabaseException
	 * @return BlockDB
	 */
	private BlockDB buildRemoteIndex(String psDir, File psTmpDir) throws BackupException, CloudException, DatabaseException
	{
		// The time and directory hash give each call its own table name.
		BlockDB lDBFileFound = openTable(new StringBuffer().append("tmpRemoteFiles").append(System.currentTimeMillis()).append(psDir.hashCode()).toString(), psTmpDir, FileBean.class);

		try
		{
			// Will be set to key of the next file bean
			int liCounter = 0;

			// Get the cloud destination set
			CloudDestinationSet lCloudDestSet = this.backupSet.getDestinationSet();

			// The destination counter
			short liIdx = 0;

			// Destinations are taken by index from 0 upward. The IndexOutOfBoundsException from
			// getCloudManager is what ends the list.
			while (true)
			{
				CloudManager loCloudManager = null;
				try
				{
					loCloudManager = lCloudDestSet.getCloudManager(liIdx);
				}
				catch (IndexOutOfBoundsException e)
				{
					// No more backup destination
					// Exit loop
					break;
				}

				long llDestID = lCloudDestSet.getDestID(liIdx);

				// For all files in cloud storage destination directory
				FolderIterator lFolderIt = loCloudManager.iterateFolder(psDir);
				while (lFolderIt.hasNext())
				{
					// To prevent slow check abort in the while loop because lFolderIt.hasNext() and lFolderIt.next() may take time
					checkAbort();

					// Get object
					FileAttribute lFA = (FileAttribute) lFolderIt.next();

					// Get object name
					String lFileName = lFA.getName();

					// If the object is a directory
					boolean llIsDir = (lFA.getFileSystemObjectType() == FileSystemObjectType.DIRECTORY);

					// Instantiate and store the file bean
					FileBean fileBean = new FileBean(lFileName, lFA.getSize(), llIsDir, liIdx);
					// Keyed by destination id and name, so the same name in two destinations gives
					// two entries. The bean keeps liIdx so the right manager can be found later.
					lDBFileFound.insert(new FileKey(llDestID, lFileName), fileBean);

					if ((++liCounter & 0x03FF) == 0)
					{
						// Commit once per 1024 files to keep memory usage even
						lDBFileFound.commit();
					}
				}

				++liIdx;
			}

			// Persist the indexes to disk.
			lDBFileFound.commit();
		}
		catch(CloudException e1)
		{
			lDBFileFound.deleteTable();
			throw e1;
		}
		catch(BackupException e1)
		{
			lDBFileFound.deleteTable();
			throw e1;
		}
		catch(DatabaseException e1)
		{
			lDBFileFound.deleteTable();
			throw e1;
		}
		catch(Throwable e1)
		{
			lDBFileFound.deleteTable();
			throw new RuntimeException(e1);
		}

		return lDBFileFound;
	}

	/**
	 * Updates statistics with info about the specified file
	 * @param pbkpfile BackupFile
	 */
	private void updateStats(BackupFile pbkpfile)
	{
		// Only the job "Current" counts as current. Every other job counts as retained.
		if ("Current".equals(pbkpfile.getInBackupJob()))
		{
			stats.addCurrentFileCount(1L);
			stats.addCurrentFileSize(pbkpfile.getFileSize());
			stats.addCurrentOriginalSize(pbkpfile.getOriginalFileSize());
		}
		else
		{
			stats.addRetainedFileCount(1L);
			stats.addRetainedFileSize(pbkpfile.getFileSize());
			stats.addRetainedOriginalSize(pbkpfile.getOriginalFileSize());
		}
	}

	private void addSize(long lFileSize)
	{
		IntegrityCheckStats.addBytes(lFileSize);
	}

	/**
	 * Checks if the integrity check was aborted.  Throws a BackupException if it
	 * is aborted.
	 *
	 * @throws BackupException
	 */
	@SneakyThrows
	private void checkAbort() throws BackupException
	{
		if (this.aborted)
		{
			// The message is empty. Callers only use the exception to unwind.
			throw new BackupException("");
		}
	}

	/**
	 * A mini file bean for temporarily storing remote directory structure, used in conjunction with disk BlockDB
	 * */
	public static class FileBean extends IBptree.SimpleValue
	{
		private String name;
		private long size;
		private boolean dir;

		private int dest2CloudIdx;

		public FileBean()
		{
		}

		public FileBean(String psName, long plSize, boolean pbDir, int piDestIdx)
		{
			this.name = psName;
			this.size = plSize;
			this.dir = pbDir;
			this.dest2CloudIdx = piDestIdx;
		}

		public String getName()
		{
			return this.name;
		}

		public long getSize()
		{
			return this.size;
		}

		public boolean isDir()
		{
			return this.dir;
		}

		public int getDest2CloudIdx()
		{
			return dest2CloudIdx;
		}

		/**
		 * Must equal what write produces for a real buffer.
		 */
		public int getBytesSize()
		{
			return this.write(null, 0, Integer.MAX_VALUE);
		}

		@SneakyThrows
		public int write(byte[] pBytes, int piOffset, int piMax)
		{
			int liIdx = piOffset;
			try
			{
				// Write the name
				liIdx = StringUtil.writeString(this.getName(), "UTF8", pBytes, liIdx, true);
				// Write the size
				liIdx = ByteOrderUtils.writeLong(this.getSize(), pBytes, liIdx, true);
				// Write dir or not; a null buffer only measures the size
				try
				{
					pBytes[liIdx] = this.dir ? (byte)1 : (byte)0;
				}
				catch (NullPointerException e)
				{
				}
				liIdx++;
				// Write dest2CloudIdx
				liIdx = ByteOrderUtils.writeInt(this.dest2CloudIdx, pBytes, liIdx, true);
			}
			catch (UnsupportedEncodingException e)
			{
				String lsMsg = new StringBuffer().append("[").append("FileBean.write").append("]").append(resource.getMessage("INT_CHECK_UNSUPPORTED_ENCODING_EXPT")).toString();
				throw new DatabaseException(lsMsg, e);
			}
			return liIdx;
		}

		public int parseBytes(byte[] pBytes, int piOffset, int piLength) throws DatabaseException
		{
			StringBuffer lsbuff = new StringBuffer(1024);
			int liIdx = piOffset;
			try
			{
				// Read in the name
				liIdx = StringUtil.readString(pBytes, liIdx, true, "UTF8", lsbuff);
				this.name = lsbuff.toString();
				// Read in size
				this.size = ByteOrderUtils.readLong(pBytes, liIdx, true);
				liIdx += 8;
				// Read in dir or not
				this.dir = (pBytes[liIdx++]) == 1; // One byte
				// Read in dest2CloudIdx
				this.dest2CloudIdx = ByteOrderUtils.readInt(pBytes, liIdx, true);
				liIdx += 4;
			}
			catch (Exception e)
			{
				String lsErrMsg = "[FileBean.parse] Error='" + e.getMessage() + "'";
				throw new DatabaseException(lsErrMsg, e);
			}

			// Fails if reading went past the record's bounds.
			if (liIdx > (piLength + piOffset))
				throw new DatabaseException("[FileBean.parse] iIdx=" + liIdx + " > iLength+iOffset=" + (piLength + piOffset));

			return liIdx;
		}

		public Object copy()
		{
			return new FileBean(this.name, this.size, this.dir, this.dest2CloudIdx);
		}
	}

	/**
	 * Stored as an 8-byte destination id followed by the UTF-8 name. Ordering is by name first,
	 * which the range lookup in checkChunks relies on.
	 */
	public static class FileKey extends IBptree.SimpleKey
	{
		private long destId;
		private String fileName;

		public FileKey()
		{
		}

		public FileKey(long plDestID, String psFileName)
		{
			this.destId = plDestID;
			this.fileName = psFileName;
		}

		public int getBytesSize()
		{
			// The size is 8 plus the UTF-8 length, e.g. the name "abc" gives 11.
			int liSize = 8;
			try
			{
				byte[] lBytes = fileName.getBytes("UTF8");
				liSize += lBytes.length;
			}
			catch (UnsupportedEncodingException e)
			{
				throw new RuntimeException("[IntegrityCheck.FileKey.getBytesSize] UnsupportedEncodingException=" + e.getMessage());
			}

			return liSize;
		}

		public byte[] getBytes()
		{
			try
			{
				byte[] lBytes = fileName.getBytes("UTF8");
				byte[] lbtSize = new byte[8 + lBytes.length];
				System.arraycopy(lBytes, 0, lbtSize, ByteOrderUtils.writeLong(destId, lbtSize, 0, true), lBytes.length);
				return lbtSize;
			}
			catch (UnsupportedEncodingException e)
			{
				throw new RuntimeException("[IntegrityCheck.FileKey.getBytes] UnsupportedEncodingException=" + e.getMessage());
			}
		}

		public int parseBytes(byte[] bData, int iOffset, int iLength)
		{
			int liIdx = iOffset;
			try
			{
				destId = ByteOrderUtils.readLong(bData, iOffset, true);
				liIdx += 8;

				StringBuffer lsb = new StringBuffer(1024);
				liIdx = StringUtil.readString(bData, liIdx, true, "UTF8", lsb);
				fileName = lsb.toString();
			}
			catch (Exception e)
			{
				throw new RuntimeException("[IntegrityCheck.FileKey.parseBytes] Error='" + e.getMessage() + "'", e);
			}

			if ((liIdx) > (iLength + iOffset))
			{
				throw new RuntimeException("[IntegrityCheck.FileKey.parseBytes] iIdx=" + liIdx + " > iLength+iOffset=" + (iLength + iOffset));
			}

			return liIdx;
		}

		public boolean equals(Object pO)
		{
			return super.equals(pO);
		}

		public int compareTo(FileKey pO)
		{
			int liComp = fileName.compareTo(pO.fileName);

			if (liComp != 0)
			{
				return liComp;
			}
			else
			{
				if (destId < pO.destId) return -1;
				else if (destId > pO.destId) return 1;
				else return 0;
			}
		}

		public Object copy()
		{
			return new FileKey(destId, fileName);
		}

		public int hashCode()
		{
			return fileName.hashCode() ^ ((int) destId);
		}

		public String toString()
		{
			final StringBuffer sb = new StringBuffer();
			sb.append("FileKey");
			sb.append("{lDestID=").append(destId);
			sb.append(", sFileName='").append(fileName).append('\'');
			sb.append('}');
			return sb.toString();
		}

		public int compareTo(IBptree.SimpleKey pO)
		{
			return compareTo((FileKey) pO);
		}

		public int compareTo(Object pO)
		{
			return compareTo((FileKey) pO);
		}
	}

	static {
		resource = ProjectInfo.getResources();
	}
}
