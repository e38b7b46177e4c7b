/*
 * Turns log messages into backup set events. Info messages are localised with the configured key
 * and fired to the local, standard and server logs, and non-empty ones also go out as a backup log
 * event. Errors are localised, prefixed with [error] and fired to the local and standard error
 * logs.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogMessage;
import com.ixdaria.obc.core.ObcRes;

class BackupSetLogListener extends LogListener {
	BackupLogEvent logEvent = null;
	com.ixdaria.afc.event.BackupSetEvent backupSetEvent = null;
	ObcRes resources = null;
	String messageKey = null;
	String messageSuffix = "";

	BackupSetLogListener(BackupSetEvent event, ObcRes resx, String key, String suffix) {
		logEvent = new BackupLogEvent();
		backupSetEvent = event;
		resources = resx;
		messageKey = key;
		messageSuffix = suffix;
	}

	public void logInfo(LogMessage msg) {

		String s = msg.toString();
		String la = resources.getMessage(messageKey, s); 
		// forward to the local, standard and server logs
		backupSetEvent.fireLogLocalInfoEvent(la);
		backupSetEvent.fireLogInfoEvent(la);
		backupSetEvent.fireLogServerInfoEvent(la);
		
		// support backup report for custom backup log
		if(!"".equals(msg.toString())) {		
			// The single BackupLogEvent made in the constructor is reused, so each fire carries
			// only the latest message.
			logEvent.message = msg.toString();
			backupSetEvent.fireLogBackupEvent(logEvent);
		}
	}

	public void logError(LogMessage msg) {
		String le = "[error]" + resources.getMessage(messageKey, msg);
		backupSetEvent.fireLogLocalErrorEvent(le);
		backupSetEvent.fireLogErrorEvent(le);
	}

	public void close() {

	}

}
