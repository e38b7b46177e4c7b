/*
 * Fires the events of a VSS database backup or restore through the fire method it inherits from
 * GeneralEvent. Each fire...Event method passes its text and the names of the handler methods
 * meant to receive it. Info, warning and error name two on... handlers and a Listener method, and
 * the database backup events name one of each. The mount, suspend and restore events name on...
 * handlers only. The names are plain strings, so renaming a handler or a Listener method also
 * needs the matching string changed; the compiler does not check them.
 */
package com.ixdaria.afc.vssdatabase;

import com.ixdaria.afc.event.EventMessage;
import com.ixdaria.afc.event.GeneralEvent;

import java.util.EventListener;

/**
 * The events of a VSS database backup or restore (Exchange, SQL Server, Oracle). Each fire method
 * delivers its text to every registered listener: to the on... handlers of a VssEventAdapter and
 * to the do... methods of a {@link Listener}.
 */
public class VSSDatabaseEvent extends GeneralEvent
{
	/** The backup-side callbacks; each receives the event text wrapped in an EventMessage. */
	public interface Listener extends EventListener
	{
		/**
		 * Every method takes the event text wrapped in an EventMessage; of these, the fire methods
		 * below name doInfo, doWarn, doError, doStartBackupDatabase and doEndBackupDatabase.
		 */
		void doInfo(EventMessage evt);
		void doWarn(EventMessage evt);
		void doError(EventMessage evt);
		void doStartSnapShot(EventMessage evt);
		void doFinishSnapShot(EventMessage evt);
		void doRetrySnapShot(EventMessage evt);
		void doStartBackup(EventMessage evt);
		void doEndBackup(EventMessage evt);
		void doStartBackupServer(EventMessage evt);
		void doEndBackupServer(EventMessage evt);
		void doStartBackupService(EventMessage evt);
		void doEndBackupService(EventMessage evt);
		void doStartBackupStorageGroup(EventMessage evt);
		void doEndBackupStorageGroup(EventMessage evt);
		void doStartBackupDatabase(EventMessage evt);
		void doEndBackupDatabase(EventMessage evt);
		void doStartBackupFile(EventMessage evt);
		void doEndBackupFile(EventMessage evt);
		void doStartBackupLog(EventMessage evt);
		void doEndBackupLog(EventMessage evt);
		void doStartTruncateLog(EventMessage evt);
		void doRemoveLogFile(EventMessage evt);
		void doEndTruncateLog(EventMessage evt);
	}

	/** A Listener whose callbacks do nothing; subclasses override the ones they need. */
	public static class Adapter implements Listener
	{
		/**
		 * The empty bodies let a subclass override only the events it handles.
		 */
		public void doInfo(EventMessage evt) {}
		public void doWarn(EventMessage evt) {}
		public void doError(EventMessage evt) {}
		public void doStartSnapShot(EventMessage evt) {}
		public void doFinishSnapShot(EventMessage evt) {}
		public void doRetrySnapShot(EventMessage evt) {}
		public void doStartBackup(EventMessage evt) {}
		public void doEndBackup(EventMessage evt) {}
		public void doStartBackupServer(EventMessage evt) {}
		public void doEndBackupServer(EventMessage evt) {}
		public void doStartBackupService(EventMessage evt) {}
		public void doEndBackupService(EventMessage evt) {}
		public void doStartBackupStorageGroup(EventMessage evt) {}
		public void doEndBackupStorageGroup(EventMessage evt) {}
		public void doStartBackupDatabase(EventMessage evt) {}
		public void doEndBackupDatabase(EventMessage evt) {}
		public void doStartBackupFile(EventMessage evt) {}
		public void doEndBackupFile(EventMessage evt) {}
		public void doStartBackupLog(EventMessage evt) {}
		public void doEndBackupLog(EventMessage evt) {}
		public void doStartTruncateLog(EventMessage evt) {}
		public void doRemoveLogFile(EventMessage evt) {}
		public void doEndTruncateLog(EventMessage evt) {}
	}

	public void fireInfoEvent(Object message)
	{
		// Info events go to two on... handlers, one for the event and one for the log, and to
		// doInfo.
		fire(message, "onInfo", "onLogInfo", "doInfo");
	}

	public void fireWarnEvent(Object message)
	{
		fire(message, "onWarning", "onLogWarning", "doWarn");
	}

	public void fireErrorEvent(Object message)
	{
		fire(message, "onError", "onLogError", "doError");
	}

	public void fireStartBackupDatabaseEvent(String name)
	{
		// The database's name is the event text.
		fire(name, "onStartBackupDatabase", "doStartBackupDatabase");
	}

	public void fireEndBackupDatabaseEvent(String name)
	{
		fire(name, "onEndBackupDatabase", "doEndBackupDatabase");
	}

	public void fireDismountDatabaseEvent(String name)
	{
		// No Listener method exists for dismount, mount, suspend or resume, so these events name
		// on... handlers only.
		fire(name, "onDismountDatabase");
	}

	public void fireMountDatabaseEvent(String name)
	{
		fire(name, "onMountDatabase");
	}

	public void fireSuspendDatabaseEvent(String name)
	{
		fire(name, "onSuspendDatabase");
	}

	public void fireResumeDatabaseEvent(String name)
	{
		fire(name, "onResumeDatabase");
	}

	public void fireStartRestoreStorageGroupEvent(String name)
	{
		// Restore events likewise name on... handlers only.
		fire(name, "onStartRestoreStorageGroup");
	}

	public void fireEndRestoreStorageGroupEvent(String name)
	{
		fire(name, "onEndRestoreStorageGroup");
	}

	public void fireStartRestoreDatabaseEvent(String name)
	{
		fire(name, "onStartRestoreDatabase");
	}

	public void fireEndRestoreDatabaseEvent(String name)
	{
		fire(name, "onEndRestoreDatabase");
	}

	public void fireRestoreFileToDatabaseEvent(String path)
	{
		// Two handler names are passed for a file restored into a database.
		fire(path, "onRestoreFileToDatabase", "onRestoreToDatabase");
	}

	public void fireRestoreFileToStorageGroupEvent(String path)
	{
		fire(path, "onRestoreFileToStorageGroup");
	}

	public void fireRestoreDifferentialFileToDatabaseEvent(String path)
	{
		fire(path, "onRestoreDifferentialFileToDatabase");
	}
}
