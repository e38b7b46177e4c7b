/*
 * Opens the check's own log when constructed and writes one info line naming the session to the
 * system log; IntegrityCheckManager then hands the log field to each check run.
 */
package com.ixdaria.obx.util.integritycheck;

import com.alrero.backupcmd.LogManager;
import com.ixdaria.obc.util.integritycheck.IntegrityCheckLog;

import java.io.File;

/**
 * The log of one integrity check of the screens: the check's own log file (IntegrityCheckLog,
 * under the settings home's system/IntegrityCheck folder), and the start of the session in the
 * user's system log.
 */
public class IntegrityCheckLogger
{
	/**
	 * Package-private so IntegrityCheckManager can pass it straight to the check.
	 */
	final IntegrityCheckLog log;

	public IntegrityCheckLogger(File settingHome, String sessionId, LogManager logManager)
	{
		log = new IntegrityCheckLog(settingHome);
		// Without a log manager only the check's own log is opened.
		if (logManager != null)
		{
			logManager.logInfo("IntegrityCheckLogger", "IntegrityCheck", "Data integrity check " + sessionId);
		}
	}
}
