/*
 * Drives an Exchange Server database restore through an ExchangeBackupSet built for the run, which
 * receives the event object owned here. prepareRestore fires a dismount event and dismounts the
 * config file's database, returning a map that completeRestore then mounts back by name. Listeners
 * are wrapped in Bridge objects registered with the event, and the bridges map lets removeListener
 * find the wrapper again.
 */
package com.ixdaria.obcs;

import com.alrero.backupcmd.ExchangeBackupSet;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.EventMessage;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VssListener;
import com.ixdaria.obc.core.rset.file.PathMapping;
import com.ixdaria.obc.core.rset.file.RestoreContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Exchange Server side of a database restore, over the program's ExchangeBackupSet of the
 * restore run (its backup manager): the server's mailbox databases, and the databases taken
 * offline while their files are restored (prepareRestore) and brought back (completeRestore).
 * Its events reach the listeners added here.
 */
public class ExchangeRestoreHelper
{
	private final ExchangeRestoreLocation location;
	/**
	 * One object serves the backup set, the fired events and the registered bridges.
	 */
	private final VSSDatabaseEvent event = new VSSDatabaseEvent();
	private final ExchangeBackupSet exchange;
	/**
	 * Listener to its Bridge, so removal can unregister the wrapper that was actually added.
	 */
	private final Map bridges = new HashMap();

	/** @param location the restore location (null when it is not an Exchange one) */
	public ExchangeRestoreHelper(RestoreContext context, ExchangeRestoreLocation location, String configPath, String restoreDir)
	{
		this.location = location;
		try
		{
			// The location's path table is used when a location is given, else the context's
			// owner; a MSExchangeExpt makes construction fail with an IllegalStateException.
			exchange = new ExchangeBackupSet(context.restoreSet, location != null ? location.getPathTable() : context.getOwner(), configPath, restoreDir, event);
		}
		catch (MSExchangeExpt e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The mailbox databases of the server (MSExchangePSManager.MailboxDatabaseNode). */
	public ArrayList getMailboxDatabases()
	{
		return exchange.getMailboxDatabases();
	}

	/**
	 * Takes the database of the config file (its target name for a redirected restore) offline for
	 * the restore of its files; the map (database name to the step taken) goes back to
	 * completeRestore.
	 */
	public HashMap prepareRestore(BackupFile configFile, RestoreContext context, String componentsXml, String writersXml)
	{
		HashMap dismounted = new HashMap();
		// The event and the map key use this name (the target name when redirected), while the
		// dismount call below gets the decoded backup file name; completeRestore mounts by the map
		// key.
		String name = location != null && location.isRedirectRestore() ? location.getTargetName() : configFile.getDisplayName();
		event.fireDismountDatabaseEvent(name);
		// The second argument is true only for an ext type of "PUBLIC_FOLDER_DATABASE_TYPE".
		manager().dismountDatabase(NameDecoder.decode(configFile.getName()), "PUBLIC_FOLDER_DATABASE_TYPE".equals(configFile.getExtType()));
		// The map always holds one entry; completeRestore reads only its keys, not the "DISMOUNT"
		// value.
		dismounted.put(name, "DISMOUNT");
		return dismounted;
	}

	/** Brings the databases prepareRestore took offline back. */
	public void completeRestore(BackupFile configFile, HashMap dismounted)
	{
		// Each key gets its mount event first and then the mount call.
		for (Iterator i = dismounted.keySet().iterator(); i.hasNext(); )
		{
			String name = (String) i.next();
			event.fireMountDatabaseEvent(name);
			manager().mountDatabase(name);
		}
	}

	private MSExchangeBackupManager manager()
	{
		// Fetched from the backup set on each call rather than kept here.
		return exchange.getBackupManager();
	}

	/** The folder a restored database file goes to: the one its mapping names, else the location's path. */
	public static File getOutputDir(ExchangeRestoreLocation location, String name)
	{
		PathMapping m = location.getPathTable().findMapping(name);
		// With no mapping, or a mapping whose destination is empty, the location's own path is
		// used.
		return m != null && !"".equals(m.getDestPath()) ? new File(m.getDestPath()) : new File(location.getPath());
	}

	public void addListener(VssListener listener)
	{
		Bridge b = new Bridge(listener);
		bridges.put(listener, b);
		event.addListener(b);
	}

	public void removeListener(VssListener listener)
	{
		// Removing a listener that was never added does nothing.
		Object b = bridges.remove(listener);
		if (b != null)
		{
			event.removeListener((java.util.EventListener) b);
		}
	}

	/** Hands the restore's events (by their handler names) to a VssListener, each with its text. */
	public static final class Bridge implements java.util.EventListener
	{
		private final VssListener l;

		Bridge(VssListener l)
		{
			this.l = l;
		}

		/**
		 * The event's source is the bridge, and its toString returns the message text.
		 */
		private InterruptEvent e(EventMessage m)
		{
			return new InterruptEvent(this, m.toString())
			{
				public String toString()
				{
					return getMessage();
				}
			};
		}

		/**
		 * Each handler forwards to the VssListener method of the same name with the wrapped
		 * message.
		 */
		public void onInfo(EventMessage m) { l.onInfo(e(m)); }
		public void onWarning(EventMessage m) { l.onWarning(e(m)); }
		public void onError(EventMessage m) { l.onError(e(m)); }
		public void onStartRestoreDatabase(EventMessage m) { l.onStartRestoreDatabase(e(m)); }
		public void onEndRestoreDatabase(EventMessage m) { l.onEndRestoreDatabase(e(m)); }
		public void onDismountDatabase(EventMessage m) { l.onDismountDatabase(e(m)); }
		public void onMountDatabase(EventMessage m) { l.onMountDatabase(e(m)); }
		public void onRestoreToDatabase(EventMessage m) { l.onRestoreToDatabase(e(m)); }
		public void onSuspendDatabase(EventMessage m) { l.onSuspendDatabase(e(m)); }
		public void onResumeDatabase(EventMessage m) { l.onResumeDatabase(e(m)); }
		public void onUpdateDatabase(EventMessage m) { l.onUpdateDatabase(e(m)); }
		public void onStartRestoreStorageGroup(EventMessage m) { l.onStartRestoreStorageGroup(e(m)); }
		public void onEndRestoreStorageGroup(EventMessage m) { l.onEndRestoreStorageGroup(e(m)); }
		public void onRestoreFileToStorageGroup(EventMessage m) { l.onRestoreFileToStorageGroup(e(m)); }
	}
}
