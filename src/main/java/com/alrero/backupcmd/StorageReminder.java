/*
 * Checks free space on the local backup destinations of a list of backup sets and emails a
 * reminder naming volumes below a configured percentage. sendReport skips the run when IpcThread
 * reports one already running, and otherwise records the run time in the summary report. It then
 * calls findLowStorageVolumes, which collects one root path per local destination through
 * mapNetworkDrives, orders them with sortPaths, and measures each with FileSystemStat. Failures on
 * one volume, on connecting, or on sending are logged rather than thrown.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.ani.fsutil.FileSystemStat;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class StorageReminder
{
	private StorageAlertSummaryReport summaryReport = null;
	private BaseSettings log = null;
	private ObcRes resources = null;
	/**
	 * Compared against StorageVolume.getType, and every volume findLowStorageVolumes creates
	 * carries this type.
	 */
	private static String localType = CloudType.Local.name(); // Local
	
	public StorageReminder(BaseSettings log, StorageAlertSummaryReport summaryReport, ObcRes resources)
	{
		this.log = log;
		this.summaryReport = summaryReport;
		this.resources = resources;
	}

	/**
	 * Returns -1 unless both logging and log inclusion are enabled, in which case it returns the
	 * summary report's calculateWaitTime result.
	 */
	public final long getLastAlertTime(NotificationSettings setting)
	{
		if (setting.isLogEnabled())
		{
			if (setting.isIncludeLog())
				return summaryReport.calculateWaitTime(0, 0, 1);
			else
				return -1;	
		}
		else
			return -1;	
	}

	public final void sendReport(ArrayList backupSetList, NotificationSettings setting, File confFolder)
	{
		String errMsg = null;
		
		// The StorageReminder job folder under confFolder is where IpcThread tracks this job's
		// running state.
		IpcThread ipcThread = new IpcThread(BackupUtil.getRoutineJobFolder(confFolder, "StorageReminder"), "");
		
		if (ipcThread.isRunning2())
		{
			String message = resources.getMessage("SKIP_STORAGE_ALERT_REPORT", ipcThread.getRunningErrorMessage());
			log.warn("StorageReminder.doAction", message);
			return;
		}
		
		// stopRunning2 in finally clears the running state even when an unchecked exception
		// escapes. The early return above happens before start, so it has nothing to clear.
		try
		{
			ipcThread.start();
			
			long runTime = System.currentTimeMillis();
			
			String msg = resources.getMessage("START_SENDING_STORAGE_ALERT_REPORT");
			log.info("StorageReminder.doSend", msg);
			
			// The run is recorded before volumes are checked, so a run that finds no low volumes
			// is recorded too.
			summaryReport.writeRunRecord(runTime);
			
			ArrayList alertVols = findLowStorageVolumes(setting, backupSetList);
			
			if (alertVols.isEmpty())
			{
				String message = resources.getMessage("NO_DESTINATION_OVER_USAGE", new Integer(setting.getExpiryDays()));
				log.info("StorageReminder.send", message);
			}
			else
			{
				String emailSubject = resources.getMessage("EMAIL_STORAGE_SUBJECT_NO_PRODUCT_TYPE", AppConfig.getProductName(), 
					ReminderReportService.formatDate(runTime));
	
				String name = "";
				int count = 1;
				
				Iterator alertVolsIt = alertVols.iterator();
				
				while (alertVolsIt.hasNext())
				{
					StorageVolume alertVol = (StorageVolume)alertVolsIt.next();

					if (localType.equals(alertVol.getType()))
					{
						// The "1. ", "2. " numbering appears only when more than one volume is
						// listed. count advances per local volume, which covers every volume
						// findLowStorageVolumes returns.
						String number = alertVols.size() > 1 ? count + ". " : "";
						name += number + resources.getMessage("EMAIL_LOCAL_MAPPED_REMOVABLE_DRIVE", alertVol.getName());
						count ++;
					}
				}
	
				String emailBody = ReminderReportService.getGreeting() + resources.getMessage("EMAIL_STORAGE_BODY_WITH_COMPUTER_NAME", 
					AppConfig.getProductName(), AppConfig.getComputerName(), new Integer(setting.getExpiryDays()), name) + ReminderReportService.getSignature();
	
				try
				{
					MailSender.send(setting.getSenderList(), setting.getReplyTo(), setting.getRecipientAddresses(), emailSubject,
						emailBody);
					String message = resources.getMessage("SEND_STORAGE_ALERT_REPORT_SUCCESSFUL", setting.getRecipients());
					log.info("StorageReminder.send", message);
				}
				catch (Exception e)
				{
					errMsg = resources.getMessage("SEND_STORAGE_ALERT_REPORT_FAILED", setting.getRecipients());
					log.warn("StorageReminder.send", errMsg);
				}
			}	
			
			msg = resources.getMessage("FINISHED_SENDING_STORAGE_ALERT_REPORT");
			log.info("StorageReminder.doSend", msg);
		}
		finally
		{
			ipcThread.stopRunning2();
		}
	}

	private ArrayList findLowStorageVolumes(NotificationSettings setting, ArrayList backupSetList)
	{
		ArrayList storageAlertVolumes = new ArrayList();
		// destMountPoints is passed through mapNetworkDrives for every backup set, so a root
		// shared by several sets is measured once.
		ArrayList destMountPoints = new ArrayList();

		Iterator it = backupSetList.iterator();

		while (it.hasNext())
		{
			BackupSet backupSet = (BackupSet) it.next();

			String id = backupSet.getId();
			String name = backupSet.getName();

			ArrayList destinationList = backupSet.getDestinationSettings().getDestinations();
			
			// A set with no destinations is only logged, and mapNetworkDrives adds nothing for it.
			if (destinationList.isEmpty())
			{
				String message = resources.getMessage("NO_DESTINATION", id, name);
				log.info("StorageReminder.getStorage", message);
			}
			
			destMountPoints = mapNetworkDrives(destinationList, destMountPoints, backupSet.getLanDomain(), backupSet.getLanUsername(), backupSet.getLanPassword());
		}
		
		// sortPaths reorders the list in place, putting local paths before UNC shares.
		sortPaths(destMountPoints);
		
		it = destMountPoints.iterator();
		
		while (it.hasNext()) 
		{
			String mountPoint = (String) it.next();

			long freeSize = 0;
			long totalSpace = 0;

			try
			{
				FileSystemStat stat = FileSystemStat.getInstance();
				freeSize = stat.getFreeSpace(mountPoint);
				totalSpace = stat.getTotalSpace(mountPoint);

				// Example: 20 GB free of 100 GB gives 20.0, which is reported with a threshold of
				// 25 but skipped with a threshold of 20, since equality is skipped. With zero free
				// and zero total, the NaN result fails the comparison and the volume is reported.
				float freeSpacePercent = ((float) freeSize / totalSpace) * (float) 100;
				
				// only volumes below the configured free space percentage are reported
				if (freeSpacePercent >= setting.getExpiryDays())
				{
					continue;
				}

				storageAlertVolumes.add(new StorageVolume(CloudType.Local.name(), mountPoint, totalSpace, freeSize));
			}
			catch (Exception e)
			{
				String message = resources.getMessage("GET_DESTINATION_STORAGE_FAILED", CloudType.Local.name(), mountPoint, e.getMessage());
				log.warn("StorageReminder.getStorage", message);
			}
		}

		return storageAlertVolumes;
	}
	
	/**
	 * Splits the list into paths starting with two backslashes and the rest, sorts each part with
	 * PathComparator, and refills the same list with the non-UNC paths first.
	 */
	private static void sortPaths(ArrayList paths)
	{
		ArrayList uncPaths = new ArrayList();
		ArrayList nonUncPaths = new ArrayList();
		
		Iterator it = paths.iterator();
		
		while (it.hasNext())
		{
			String path = (String)it.next();
			
			if (path.startsWith("\\\\")) // \\
			{
				uncPaths.add(path);
			}
			else
			{
				nonUncPaths.add(path);
			}
		}

		Collections.sort(uncPaths, PathComparator.INSTANCE);
		Collections.sort(nonUncPaths, PathComparator.INSTANCE);
		
		paths.clear();
		paths.addAll(nonUncPaths);
		paths.addAll(uncPaths);
	}
	
	/**
	 * Only LocalAccessInfo destinations contribute. A UNC top directory is reduced to its share
	 * root with NameDecoder.getUncRoot. Any other path is reduced to its topmost ancestor by
	 * following getParent until it returns null, or kept as is when it has no parent. Each new
	 * root is added once and connected with the backup set's LAN credentials. A failed connect is
	 * only logged, and the root stays in the list that is returned.
	 */
	private ArrayList mapNetworkDrives(ArrayList destinationList, ArrayList destMountPoints, String lanDomain, String lanUsername, String lanPassword)
	{
		Iterator it = destinationList.iterator();

		while (it.hasNext())
		{
			AbstractDestination ad = (AbstractDestination) it.next();
			// Only local destinations count; every other destination type is ignored here.
			IAccessInfo cd = ad.createAccessInfo("", null);
			
			if (cd instanceof LocalAccessInfo)
			{
				String destPath = ((LocalAccessInfo) cd).getTopDir();
				String curPath = null;

				if (destPath.startsWith("\\\\")) // \\
				{
					curPath = NameDecoder.getUncRoot(destPath);
				}
				else
				{
					String parentPath = NameDecoder.getParent(destPath);
					String topMostParentPath = parentPath;
					if (parentPath == null)
					{
						curPath = destPath;
					}
					else
					{
						while ((parentPath = NameDecoder.getParent(parentPath)) != null)
							topMostParentPath = parentPath;
						curPath = topMostParentPath;
					}
				}

				if (!destMountPoints.contains(curPath))
				{
					destMountPoints.add(curPath);
					
					try
					{
						BackupUtil.connectNetPath(lanDomain, lanUsername, lanPassword, curPath);
					}
					catch (IOException e)
					{
						log.warn("StorageReminder.getDriveLettersAndMapDrive", e.getMessage());
					}
				}
			}
		}

		return destMountPoints;
	}
}
