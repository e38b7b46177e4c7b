/*
 * Routes one file-change record to the CDP queues of every destination whose backup set covers the
 * changed path. It returns at once if the owning command is stopped, or for a rename whose two
 * paths resolve to the same file. Otherwise, while holding the owner's lock, it walks each backup
 * set and each of that set's destination queues. A destination is skipped when an existing file at
 * either path exceeds the set's CDP size limit. The record is appended only when the from-path or
 * the to-path matches the set's selections and filters.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.util.Task;
import com.ixdaria.ani.util.WinFileList;
import com.ixdaria.ani.util.WinFileList$WinFile;
import com.ixdaria.obc.core.bset.file.CdpBackupSetEntry;
import com.ixdaria.obc.core.bset.file.CdpQueue;
import com.ixdaria.obc.core.bset.file.CdpRecord;
import com.ixdaria.obc.core.bset.file.CdpSupport;
import com.ixdaria.obc.core.bset.file.ExceptionUtil;
import com.ixdaria.obc.core.bset.file.TriState;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.FileCDPFilter;
import com.ixdaria.obx.cxp.cloud.FileCDPSettings;
import com.ixdaria.obx.cxp.cloud.Filter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

final class Add2DestQueueTask implements Task, Runnable
{
	/**
	 * Record codes seen here: 1 added, 2 removed, 3 modified, 4 renamed; key is the from-path and
	 * value the to-path.
	 */
	private CdpRecord record;
	private final RunCDPCmd owner;

	private Add2DestQueueTask(RunCDPCmd owner, CdpRecord record)
	{
		this.owner = owner;
		this.record = record;
	}

	public final void onFinish()
	{
	}

	public final void run()
	{
		// Once the owner is stopped, records still being dispatched are dropped without touching
		// any queue.
		if (RunCDPCmd.isStopped(this.owner))
		{
			return ;
		}
		if (CdpSupport.debugEnabled2)
		{
			String s_realFormat = MessageFormat.format(
					"[Add2DestQueue.run] sFromPath={0}, sToPath={1}, byAction={2}", this.record
							.getKey(), this.record.getValue(), this.record.getType() == 1 ? "Added"
							: this.record.getType() == 2 ? "Removed" : this.record.getType() == 3
									? "Modified" : this.record.getType() == 4 ? "Renamed" : "Unknown");
			System.out.println(s_realFormat);
		}
		String sFromPath = this.record.getKey();
		String sToPath = this.record.getValue();

		if (this.record.getType() == 4)// 修改了2个文件名
		{
			// 任一文件名为空，退出
			if (sToPath == null)
				return;
			if (sFromPath == null)
				return;

			// Both paths are turned into long form before comparing, so two spellings of one file
			// count as the same path.
			String sLongFromPath = RunCDPCmd.getWinFileList().getLongPathName(sFromPath);
			String sLongToPath = RunCDPCmd.getWinFileList().getLongPathName(sToPath);

			// 两个文件名相同
			if (new File(sLongFromPath).equals(new File(sLongToPath)))
			{
				return;
			}

		}

		// The backup sets and their queues are read and appended to while holding the owner's
		// lock, so the iteration runs under that lock.
		synchronized (owner)
		{
			Iterator i = RunCDPCmd.getBackupSets(this.owner).iterator();
			CdpBackupSetEntry backupSet ;

			for (; i.hasNext(); ) // for every backup set
			{

				backupSet = (CdpBackupSetEntry) i.next();

				BackupSetType profile = backupSet.getProfile();
				// Per backup set, the selection result is worked out at the first destination that
				// passes the size check and is reused for the rest.
				TriState isSourceChanged = TriState.Unknown;
				Iterator j = backupSet.getAttributes().values().iterator();

				while (j.hasNext()) // for every destination
				{
					try
					{
						CdpQueue queue = (CdpQueue) j.next();

						// first check if the changed file is larger than
						// the size limit of the CDP settings
						WinFileList$WinFile file;
						FileCDPSettings cdp_settings = (FileCDPSettings) profile.getCdpSettings();
						long size_limit = cdp_settings.getMaxFileSize();

						// The limit comes from the set's profile, so it is the same for each
						// destination; continue skips just this destination.
						if (RunCDPCmd.getWinFileList().exists(sFromPath))
						{
							file = RunCDPCmd.getWinFileList().WinFile(sFromPath, true);
							if (file != null && file.isFile() && file.length() > size_limit)
							{
								continue;
							}
						}
						// The to-path is checked only when it exists and differs from the
						// from-path, so a plain add or modify is measured once.
						if (sToPath != null && !sToPath.equals(sFromPath) && RunCDPCmd.getWinFileList().exists(sToPath))
						{
							file = RunCDPCmd.getWinFileList().WinFile(sToPath, true);
							if (file != null && file.isFile() && file.length() > size_limit)
							{
								continue;
							}
						}

						ArrayList sourceList = profile.getSelectedSources();
						ArrayList ignoreList = profile.getDeselectedSources();

						// check advanced cdp rule filter
						// add to list
						ArrayList ruleList = new ArrayList();
						// The rule list holds the CDP-specific filters first, then the profile's
						// own filters.
						for (FileCDPFilter cdpFilter_ : (ArrayList<FileCDPFilter>) cdp_settings
								.getFilters())
						{
							ruleList.add(cdpFilter_);
						}
						for (Filter filter_ : (ArrayList<Filter>) profile.getFilters())
						{
							ruleList.add(filter_);
						}

						// only need to check source once
						if (TriState.Unknown == isSourceChanged)
						{
							// match source
							isSourceChanged =
									((profile.isSelected(sFromPath, sourceList, ignoreList, ruleList)) || (profile
											.isPartial(sFromPath, sourceList, ignoreList, ruleList)))
											? TriState.True
											: ((profile.isSelected(sToPath, sourceList, ignoreList, ruleList))
													|| (profile.isPartial(sToPath, sourceList, ignoreList,
															ruleList)))
													? TriState.True
													: TriState.False;
						}
						// Example: a file renamed from an unselected folder into a selected one
						// fails the from-path test but passes on the to-path, so it is queued.
						if (TriState.True == isSourceChanged)
						{
							queue.append2(this.record);
						}
					} // try

					catch (FileNotFoundException e)
					{
						// Errors are logged for this destination only, and the loop moves on to
						// the next destination.
						owner
								.log(RunCDPCmd.getMessages().getMessage("CDP_FAILED_TO_ADD_CHANGE_FILE_INFO_TO_QUEUE",
										ExceptionUtil.getMessage(e)));
					}
					catch (BdbException e)
					{
						owner
								.log(RunCDPCmd.getMessages().getMessage("CDP_FAILED_TO_ADD_CHANGE_FILE_INFO_TO_QUEUE",
										ExceptionUtil.getMessage(e)));
					}
					catch (IOException e)
					{
						owner
								.log(RunCDPCmd.getMessages().getMessage("CDP_FAILED_TO_ADD_CHANGE_FILE_INFO_TO_QUEUE",
										ExceptionUtil.getMessage(e)));
					}
				} // for every destination
			} // for every backup set
		} // synchronized

	} // void run()

	// constructor used by RunCDPCmd; the byte argument is not used
	Add2DestQueueTask(RunCDPCmd owner, CdpRecord record, byte unused)
	{
		this(owner, record);
	}
}
