/*
 * Runs a data integrity check on its own thread using the manager taken from the application
 * config. The check covers all backup sets, one set, or one destination of a set; the literal
 * "ALL" in backupSetId or destinationId widens the scope. run() builds one CfsCmdEventListener
 * tied to the shared eventList and hands it, with a per-session logger, to the manager. Callers
 * poll getEvents, the counters and getStatus while it runs, and interruptCheck asks the manager to
 * stop.
 */
package com.ixdaria.wui;

import com.ixdaria.afc.util.DateUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.ProfileHandler;
import com.alrero.backupcmd.AppConfig;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.util.integritycheck.IntegrityCheck$Mode;
import com.ixdaria.obx.util.integritycheck.IntegrityCheckLogger;
import com.ixdaria.obx.util.integritycheck.IntegrityCheckManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrityCheckJob extends Thread
{

	protected long startTime;
	protected String backupSetId;
	protected String destinationId;
	protected Boolean checkDataFlag;
	protected Boolean checkRepairFlag;
	/**
	 * Receives events from the listener created in run() as well as the error events that run()
	 * adds directly.
	 */
	protected EventList<CfsCmdEventListener$Event> eventList = new EventList<>();
	/**
	 * Holds at most one listener, registered only once the setting home is confirmed.
	 */
	protected List<CfsCmdEventListener> listeners = new CopyOnWriteArrayList<CfsCmdEventListener>();

	protected BackupSet backupSet = null;
	/**
	 * Captured when the job is constructed. If it is null, run() only reports "not ready", and
	 * getStatus and interruptCheck do nothing.
	 */
	protected IntegrityCheckManager checker = null;

	public IntegrityCheckJob(String backupSetId, String destinationId, boolean checkDataFlag, boolean checkRepairFlag)
	{
		checker = AppContextHolder.getConfig().getIntegrityCheckManager();

		this.backupSetId = backupSetId;
		this.destinationId = destinationId;
		this.checkDataFlag = checkDataFlag;
		this.checkRepairFlag = checkRepairFlag;
	}

	@Override
	public void run()
	{
		if (checker != null)
		{
			if (DebugFlags.verbose) System.out.println("Ready to start dataintegritycheck");
			try
			{
				CfsCmdEventListener listener = new CfsCmdEventListener();
				AppConfig appConfig = AppContextHolder.getConfig();
				// The formatted start time serves both as the listener's job name and as the
				// logger's session ID.
				String sessionId = DateUtil.format(System.currentTimeMillis());

				listener.clientName = appConfig.getClientInfo().getClientName();
				listener.jobName = sessionId;
				listener.destinationId = destinationId;
				listener.setEventList(eventList);

				File settingHome = appConfig.getSettingHome();
				// This check comes before the listener is registered, so the error appears in
				// eventList while the error count stays 0.
				if (!settingHome.exists() || !settingHome.isDirectory())
				{
					listener.addEvent("Setting home not found", "erro");
					System.err.println("Setting home not found");
					return;
				}

				// Clearing first ensures that only this run's listener is counted.
				listeners.clear();
				listeners.add(listener);
				IntegrityCheckLogger logger = new IntegrityCheckLogger(settingHome, sessionId,
								appConfig.getLoggerSettings());

				UserProfile profile = ProfileHandler.getCurrentProfile();
				// With "ALL" as the set ID, every set in the profile is checked and destinationId
				// is not consulted.
				if ("ALL".equals(backupSetId))
				{
					if (DebugFlags.verbose) System.out.println("ALL backupSet");
					List<BackupSet> backupSets = profile.getBackupSetList();
					if (backupSets == null)
					{
						listener.addEvent("Backup set list not found", "erro");
						System.err.println("Backup set list not found");
						return;
					}
					// Full mode is used on every path, and the data and repair flags are passed
					// through unchanged, along with the profile's full list of set IDs.
					checker.checkBackupSets(appConfig, backupSets, sessionId,
							IntegrityCheck$Mode.FULL, checkDataFlag, checkRepairFlag, listener,
							profile.getBackupSetIdList(), logger, null);
				}
				else
				{
					if (DebugFlags.verbose) System.out.println(backupSetId + " is selected");
					BackupSet backupSet = profile.getBackupSet(backupSetId);
					if (backupSet == null)
					{
						listener.addEvent("Backup set not found, ID: " + backupSetId, "erro");
						System.err.println("Backup set not found, ID: " + backupSetId);
						return;
					}

					// "ALL" destinations wraps the single set in a list and reuses the same
					// set-level call as the all-sets case.
					if ("ALL".equals(destinationId))
					{
						if (DebugFlags.verbose) System.out.println("ALL destinations");
						List<BackupSet> backupSets = new ArrayList<BackupSet>();
						backupSets.add(backupSet);
						checker.checkBackupSets(appConfig, backupSets, sessionId,
								IntegrityCheck$Mode.FULL, checkDataFlag, checkRepairFlag,
								listener, profile.getBackupSetIdList(), logger, null);
					}
					else
					{
						if (DebugFlags.verbose) System.out.println("Selected destination: " + destinationId);
						// An ID that the set's destination settings do not know gives null, which
						// ends the job with an error event.
						AbstractDestination destination = backupSet.getDestinationSettings().getDestination(destinationId);
						if (destination != null)
						{
							checker.checkDestination(appConfig, backupSet, destination, sessionId,
									IntegrityCheck$Mode.FULL, checkDataFlag, checkRepairFlag,
									listener, profile.getBackupSetIdList(), logger, null);
						}
						else
						{
							listener.addEvent("Destination not found, ID: " + destinationId, "erro");
							System.err.println("Destination not found, ID: " + destinationId);
							return;
						}
					}
				}

			}
			catch(Throwable t)
			{
				t.printStackTrace();
				CfsCmdEventListener$Event ev = CfsCmdEventListener.createEvent("Exception: " + t.getMessage(), "erro");
				eventList.add(ev);
				System.err.println("Exception: " + t.getMessage());
				return;
			}
		}
		else
		{
			CfsCmdEventListener$Event ev = CfsCmdEventListener.createEvent("Integrity Check Manager not ready", "erro");
			eventList.add(ev);
			System.err.println("Integrity Check Manager not ready");
			return;
		}
	}

	public long getStartTime()
	{
		return startTime;
	}

	public List<CfsCmdEventListener$Event> getEvents()
	{
		return eventList.getAll();
	}

	/**
	 * Returns 0 until the listener is registered, and also on the early failures that happen
	 * before that point.
	 */
	public int getErrorCount()
	{
		int count = 0;
		for (CfsCmdEventListener lsnr : listeners)
		{
			count += lsnr.errorCount;
		}
		return count;
	}

	public int getWarningCount()
	{
		int count = 0;
		for (CfsCmdEventListener lsnr : listeners)
		{
			count += lsnr.warningCount;
		}
		return count;
	}

	/**
	 * Returns at most one entry, whose id is the requested destinationId and may be "ALL".
	 */
	public JSONArray getStatus()
	{
		JSONArray result = new JSONArray();
		if (checker != null)
		{
			for (CfsCmdEventListener lsnr : listeners)
			{
				JSONObject json = new JSONObject();
				json.put("id", lsnr.destinationId);
				json.put("erro", lsnr.errorCount);
				json.put("warn", lsnr.warningCount);
				json.put("comp", lsnr.completion);
				json.put("last", StringUtil.toDisplayString(lsnr.lastUpdate));
				result.put(json);
			}
		}
		return result;
	}

	/**
	 * Delegates the stop to the manager using the current config, and does nothing when no manager
	 * was available.
	 */
	public void interruptCheck()
	{
		if (checker != null)
		{
			System.out.println("Firing Data Integrity Check Interrupt");
			checker.interrupt(AppContextHolder.getConfig());
		}
	}
}
