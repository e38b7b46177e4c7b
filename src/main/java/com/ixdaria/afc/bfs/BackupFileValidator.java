/*
 * Walks backup file records from a source iterator one path at a time and validates each group
 * before handing out its files. hasNext pulls every consecutive record with the same full path
 * into pendingFiles, sorts the group, and, for groups without link files, checks the delta chain.
 * In that check, incomplete records are dropped, records with a bad checksum and orphan checksum
 * files are deleted, missing, extra or corrupted full files are reported, and the last record is
 * stamped with the chain's full job, delta count and block size. takeNext then hands out the
 * group. Deletions go through the BackupSetContext and are announced through the GeneralEvent, and
 * grouping relies on the source yielding the records of one path next to each other.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.TemplateEvent;
import com.alrero.backup.LinkedTreeSet;
import com.alrero.backup.LongKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;

public class BackupFileValidator implements BackupSetValidator, Iterator
{
	
	private static final String debugSetting = System.getProperty("com.ixdaria.afc.bfs.FileBSetValidator.debug");
	
	/**
	 * Turned on by system property com.ixdaria.afc.bfs.FileBSetValidator.debug=true.
	 */
	public static final boolean debug = "true".equalsIgnoreCase(debugSetting);
	
	private String description;
	
	private boolean silent;
	
	private GeneralEvent event;
	
	private BackupSetContext source;
	
	/**
	 * Null when the constructor gets no files; sourceHasNext then stays false and hasNext always
	 * returns false.
	 */
	private Iterator iterator;
	
	/**
	 * Filled only through addEvent; fireEvent sends events straight to the listener instead.
	 */
	private ArrayList<TemplateEvent> events = new ArrayList();
	
	private ArrayList<BackupFile> pendingFiles = new ArrayList();
	
	/**
	 * Lookahead record read past the end of a group and kept to start the next group.
	 */
	private BackupFile nextFile = null;
	
	/**
	 * Set only in the constructor, so it records whether the source had any record at that moment.
	 */
	private boolean sourceHasNext = false;
	
	private String jobName = "";
	
	/**
	 * True hands out only the last record of each sorted group; false hands out every record in
	 * order.
	 */
	private boolean lifo = true;
	
	/**
	 * Next position to hand out in fifo mode.
	 */
	private int index = 0;
	
	public BackupFileValidator(String path, String comments, String charset, boolean silent, GeneralEvent event, BackupSetContext source, Iterator files, String jobName)
	{
		this(path, comments, silent, event, source, files, jobName, true);
	}
	
	public BackupFileValidator(String path, String comments, boolean silent, GeneralEvent event, BackupSetContext source, Iterator files, String jobName, boolean lifo)
	{
		description = path + "(" + comments + ")";
		this.silent = silent;
		this.event = event;
		this.source = source;
		this.jobName = jobName;
		if (files != null)
		{
			iterator = files;
			sourceHasNext = iterator.hasNext();
		}
		this.lifo = lifo;
	}
	
	public final String getDescription()
	{
		return description;
	}
	
	/**
	 * Fills in the set path when it is empty, announces the deletion with DELETING_FILE_TPLATE,
	 * then deletes through deleteOnServer. Silent mode sends an info event; otherwise a system
	 * info event tagged with the set name is sent. Throws IOException when the record has no file,
	 * when the delete throws, or when it returns false.
	 */
	public void deleteBackupFile(BackupFile bu, String message) throws IOException
	{
		if ("".equals(bu.getBSetPath()))
		{
			bu.setBSetPath(getBSetPath());
		}
		
		File f;
		if ((f = bu.getFile()) == null)
		{
			throw new IOException("[FileBSetValidator.deleteBackupFile] Unable to delete backup file,  sServerPath=null");
		}
		
		String sServerPath = f.getPath();
		String sInBackupJob = bu.getInBackupJob();
		String sFullPath = bu.getFullPath(), sType = bu.getType(), sBackupByJob = bu.getBackupJob();
		Object vars[] =
		{
			message, sServerPath, description, sInBackupJob, sFullPath, sType, sBackupByJob
		};
		
		if (silent)
		{
			fireEvent(new TemplateEvent("DELETING_FILE_TPLATE", vars));
		}
		else
		{
			if (event instanceof BackupSetEvent)
			{
				String setName = getSetName();
				String setUniqueID = getLabel();
				TemplateEvent e = new TemplateEvent("DELETING_FILE_TPLATE", vars, setName, "");
				((BackupSetEvent)event).fireSystemInfoEvent(e, setName, setUniqueID);
			}
			else
			{
				TemplateEvent e = new TemplateEvent("DELETING_FILE_TPLATE", vars, this.getSetName(), "");
				event.fireSystemInfoEvent(e);
			}
		}

		boolean deleted;
		try
		{
			deleted = deleteOnServer(sInBackupJob, bu);
		}
		catch (Exception e)
		{
			throw new IOException("Fail to delete " + bu.getFullPath() + " BackupJob=" + bu.getBackupJob() + " during validation, reason =" + e.getMessage());
		}
		if (!deleted)
		{
			String msg = new StringBuilder("[FileBSetValidator.deleteBackupFile] Unable to delete backup file,  sServerPath='").append(sServerPath).append("' sInBackupJob='").append(sInBackupJob).append("' sFullPath='").append(sFullPath).append("' sType='").append(sType).append("' sBackupByJob='").append(sBackupByJob).append("'").toString();
			throw new IOException(msg);
		}
	}
	
	public boolean deleteOnServer(String path, BackupFile file) throws IOException
	{
		return source.delete(path, file, null, false);
	}
	
	/**
	 * Forwards to the source iterator and does nothing when there is none.
	 */
	public void remove()
	{
		if (iterator == null)
		{
			return;
		}
		iterator.remove();
	}
	
	public Object next()
	{
		return takeNext();
	}
	
	/**
	 * Calls hasNext to load a group when none is pending. In fifo mode a group of three gives
	 * records 0, 1 and 2, after which index resets and the list clears so the next call loads a
	 * new group; lifo mode returns the last record and clears the rest.
	 */
	public final BackupFile takeNext()
	{
		if (hasNext() && pendingFiles.size() != 0)
		{
			BackupFile file;
			if (lifo)
			{
				file = pendingFiles.get(pendingFiles.size() - 1);
				pendingFiles.clear();
			}
			else
			{
				file = pendingFiles.get(index);
				index++;
				if (index == pendingFiles.size())
				{
					index = 0;
					pendingFiles.clear();
				}
			}
			
			if (debug)
			{
				System.out.println(new StringBuffer("[FileBSetValidator.next] Full Path = '").append(file.getFullPath()).append("', type = '").append(file.getType()).append("', backup by job = '").append(file.getBackupJob()).append("', in backup job = '").append(file.getInBackupJob()).append("'").toString());
			}
			
			return file;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Loads and validates the next group only when the pending list is empty. It then loops again,
	 * so groups emptied by the checks are passed over.
	 */
	public boolean hasNext()
	{
		while (true)
		{
		if (!sourceHasNext)
		{
			return false;
		}
		// Records left from the current group are handed out before another group is read.
		if (!pendingFiles.isEmpty())
		{
			return true;
		}
		
		try
		{
			// Starts the group from the lookahead record when there is one, otherwise from the
			// source.
			BackupFile currentFile = nextFile;
			nextFile = null;
			
			String sFullPath;
			String sInBackupJob;
			boolean modifiedInfo = false;
			
			if (currentFile == null)
			{
				if (!iterator.hasNext())
				{
					if (jobName != null)
					{
						jobName.length();
					}
					return false;
				}
				
				currentFile = (BackupFile)iterator.next();
			}
			
			sFullPath = currentFile.getFullPath();
			sInBackupJob = currentFile.getInBackupJob();
			modifiedInfo = currentFile.isLinkFile();
			
			pendingFiles.add(currentFile);
			
			// collect all versions of the same path
			while (iterator.hasNext() && sFullPath.equals((nextFile = (BackupFile)iterator.next()).getFullPath()))
			{
				if (nextFile.isLinkFile())
				{
					modifiedInfo = true;
				}
				pendingFiles.add(nextFile);
				nextFile = null;
			}

			// A link file anywhere in the group skips every chain check.
			boolean isLinkFile = modifiedInfo;
			// Later steps treat the entry after a checksum file as its data file and the last
			// entry as the one to hand out, so they rely on this order.
			Collections.sort(pendingFiles, BackupFile.COMPARATOR);
			
			checkDeltaChain:
			if (pendingFiles.size() > 0 && !isLinkFile)
			{
				String sPath = sFullPath;
				
				String sBackupById = sInBackupJob;
				
				/* Check Delta Chain */
				ArrayList<BackupFile> vList = pendingFiles;
				if (debug)
				{
					System.out.println("[FileBSetValidator][CheckDeltaPath] Checking Path = " + sPath + " In BackupJob=" + sBackupById);
				}
				
				if (vList == null || vList.isEmpty())
				{
					// do nothing
				}
				else
				{
					// A lone directory is kept unchanged, a lone incomplete record is dropped, a
					// lone bad-checksum record is deleted, and a lone full or link-to-full record
					// is replaced by a clone whose full job is its own job; anything else runs the
					// full check.
					if (vList.size() == 1)
					{
						BackupFile singleFile = vList.get(0);
						if (singleFile.isDir())
						{
							break checkDeltaChain;
						}
						if (!singleFile.isCompleted())
						{
							vList.remove(0);
							break checkDeltaChain;
						}
						// -2 marks an incorrect checksum
						if ("-2".equals(singleFile.getCheckSum()))
						{
							deleteBackupFile(singleFile, "DELETE_INCORRECT_CHECKSUM_TPLATE");
							vList.remove(0);
							break checkDeltaChain;
						}
						if (singleFile.isFullBackupFile() || singleFile.isLink2Full())
						{
							BackupFile fullFile = (BackupFile)singleFile.clone();
							fullFile.setFullBackupJob(fullFile.getBackupJob());
							vList.set(0, fullFile);
							break checkDeltaChain;
						}
					}
					
					BackupFile backupFile2;
					String sLocalPath = "";
					
					boolean hasFullBackupFile = false, hasExtraFullBackupFile = false, hasCorruptedFullFile = false;
					String sExtraFullBackupJob = "", sExtraFileType = "";
					LinkedTreeSet deltaChain = new LinkedTreeSet();
					String sFullBackupJob = "";
					int iDeltaBlockSize = 0;
					int iNumOfDelta = 0;
					// Used when the group has no full file.
					iDeltaBlockSize = 4096;
					
					boolean deltaChainTransformResult = true;
					// i advances only when the record is kept, since a removal shifts the next one
					// into place.
					for (int i = 0; i < vList.size();)
					{
						backupFile2 = (BackupFile)vList.get(i);
						if (!backupFile2.isCompleted())
						{
							// we only check completed backup file
							vList.remove(i);
							continue;
						}
						// -2 marks an incorrect checksum
						if ("-2".equals(backupFile2.getCheckSum()))
						{
							if (backupFile2.isFullBackupFile() || backupFile2.isLink2Full())
							{
								hasCorruptedFullFile = true;
							}
							deleteBackupFile(backupFile2, "DELETE_INCORRECT_CHECKSUM_TPLATE");
							vList.remove(i);
							continue;
						}
						
						sLocalPath = backupFile2.getFile() == null ? "" : backupFile2.getFile().getPath();
						
						// The first full record starts the chain and a later one only sets the
						// extra flag, while the full job, block size and delta count always come
						// from the last full record seen.
						if (backupFile2.isFullBackupFile() || backupFile2.isLink2Full())
						{
							if (hasFullBackupFile)
							{
								hasExtraFullBackupFile = true;
								sExtraFileType = backupFile2.getType();
								sExtraFullBackupJob = backupFile2.getFullBackupJob();
							}
							if (!hasExtraFullBackupFile)
							{
								LongKey backupJob = new LongKey(backupFile2.getLongBackupJob());
								deltaChain.add(new DeltaChain(this, backupJob, null, null, null, false, backupFile2.getType()));
								hasFullBackupFile = true;
							}
							sFullBackupJob = backupFile2.getBackupJob();
							
							iDeltaBlockSize = backupFile2.getDeltaBlockSize();
							iNumOfDelta = backupFile2.getNumOfDeltaMade();
						}
						else if (backupFile2.isDeltaFile() || backupFile2.isLink2Delta())
						{
							// Delta records add a chain link from their own job to their full job.
							LongKey backupJob = new LongKey(backupFile2.getLongBackupJob());
							LongKey srcBackupJob = new LongKey(backupFile2.getLongFullBackupJob());
							deltaChain.add(new DeltaChain(this, backupJob, srcBackupJob, null, null, false, backupFile2.getType()));
						}
						i++;
					}
					// Reports name the file of the last record kept in the first pass.
					if (hasCorruptedFullFile)
					{

						Object vars[] =
						{
							sLocalPath, sBackupById, sPath
						};
						fireEvent(new TemplateEvent("CORRUPTED_FULL_FILE_TPLATE", vars));
						deltaChainTransformResult = false;
					}
					if (!hasFullBackupFile)
					{

						Object vars[] =
						{
							sLocalPath, sBackupById, sPath
						};
						fireEvent(new TemplateEvent("NO_FULL_FILE_TPLATE", vars));
						deltaChainTransformResult = false;
					}

					if (hasExtraFullBackupFile)
					{

						Object vars[] =
						{
							sLocalPath, sBackupById, sPath, sExtraFileType, sExtraFullBackupJob
						};
						fireEvent(new TemplateEvent("EXTRA_FULL_FILE_TPLATE", vars));
						deltaChainTransformResult = false;
					}
					DeltaChain deltaChain2;
					
					String sMessage = "BROKEN_LINK_DELTA_TPLATE";
					String sActionMessage = "DELETE_ORPHAN_CHECKSUM_REASON_TPLATE";
					BackupFile bf;
					LongKey iBackupJob;
					
					ArrayList<DeltaChain> deltaList = new ArrayList(deltaChain.getList());
					ListIterator i = vList.listIterator();
					while (i != null && i.hasNext())
					{
						backupFile2 = (BackupFile)i.next();
						// A checksum file must be followed by a non-checksum record of its own job
						// or of its full job; one at the end or before anything else is deleted as
						// an orphan.
						if (backupFile2.isChecksumPairFile() || backupFile2.isLinkChecksumFile())
						{
							if (i.nextIndex() >= vList.size())
							{
								// This is orphan checksum file.
								deleteBackupFile(backupFile2, sActionMessage);
								deltaChainTransformResult = false;
								i.remove();
								continue;
							}
							BackupFile dataFile = vList.get(i.nextIndex());
							if (dataFile.isChecksumPairFile() || dataFile.isLinkChecksumFile() || (!dataFile.getBackupJob().equals(backupFile2.getBackupJob()) && !dataFile.getBackupJob().equals(backupFile2.getFullBackupJob())))
							{
								// This is orphan checksum file.
								deleteBackupFile(backupFile2, sActionMessage);
								deltaChainTransformResult = false;
								i.remove();
								continue;
							}
						}
						for (int j = 0; j < deltaList.size(); j++)
						{
							deltaChain2 = deltaList.get(j);
							
							iBackupJob = (LongKey)deltaChain2.getBackupJobKey();
							if (backupFile2.getLongBackupJob() == iBackupJob.getValue())
							{
								deleteBackupFile(backupFile2, sMessage);
								deltaChainTransformResult = false;
								i.remove();
								continue;
							}
						} // end of remove delta missing backup file //
					}
					// Trailing checksum files are removed, then the last record is replaced by a
					// clone stamped with the chain's delta count, full job and block size.
					if (vList.size() > 0)
					{
						bf = vList.get(vList.size() - 1);
						while (bf.isChecksumPairFile())
						{
							vList.remove(bf);
							bf = vList.get(vList.size() - 1);
						}
						
						BackupFile wbf = (BackupFile)bf.clone();
						vList.set(vList.size() - 1, wbf);
						wbf.setNumOfDeltaMade(iNumOfDelta);
						wbf.setFullBackupJob(sFullBackupJob);
						
						wbf.setDeltaBlockSize(iDeltaBlockSize);
					}
				}
			}
		}
		catch (IOException e)
		{
			// On a failed delete the error is reported, the last non-checksum record is marked
			// incomplete, and the group stays pending, so the next loop round returns true.
			event.fireErrorEvent(e.getMessage());
			if (pendingFiles.size() > 0)
			{
				BackupFile b = pendingFiles.get(pendingFiles.size() - 1);
				while (b.isChecksumPairFile())
				{
					pendingFiles.remove(b);
					b = pendingFiles.get(pendingFiles.size() - 1);
				}
				b.setCompleted(false);
			}
		}
		}
	}
	
	public final void onClose()
	{
	}
	
	public final void setVerbose(boolean verbose)
	{
	}
	
	public final GeneralEvent getEvent()
	{
		return event;
	}
	
	public final String getJobName()
	{
		return jobName;
	}
	
	public final ArrayList<BackupFile> getPendingFiles()
	{
		return pendingFiles;
	}
	
	public final boolean isSourceHasNext()
	{
		return sourceHasNext;
	}
	
	public final ArrayList<TemplateEvent> getEvents()
	{
		return events;
	}
	
	public final void addEvent(TemplateEvent event)
	{
		events.add(event);
	}
	
	public String getBSetPath()
	{
		// Absolute path of the context's backup set directory, used when a record has no set path.
		return source.getBSetDir().getAbsolutePath();
	}
	
	public String getSetName()
	{
		return source.getName();
	}
	
	public String getLabel()
	{
		return getSetName();
	}
	
	private void fireEvent(Object jEvent)
	{
		// A BackupSetEvent listener also gets the set name and the label, which here is the set
		// name too.
		if (event instanceof BackupSetEvent)
		{
			String setName = getSetName();
			String setUniqueID = this.getLabel();
			((BackupSetEvent)event).fireInfoEvent(jEvent, setName, setUniqueID);
		}
		else
		{
			event.fireInfoEvent(jEvent);
		}
	}
	
}
