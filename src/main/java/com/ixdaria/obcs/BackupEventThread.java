/*
 * A daemon loop that checks once a second whether a file named after the backup set id exists in
 * the IPC folder. When it does, fireInterruptedByIpc() is called first and the file is deleted
 * afterwards, so a subclass can still read its text through readIpcParameter() inside that hook.
 * The hooks here do nothing until a subclass fills them in. stopThread() clears the flag and
 * interrupts the sleep, which ends the loop.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Watches the IPC folder of a running backup set: another process asks it to stop by placing a
 * file named after the backup set id there (its content is an optional parameter). The folder is
 * polled every second until the thread is stopped.
 */
public class BackupEventThread extends Thread
{
	protected final String tag;
	protected final File ipcDir;
	protected final String backupSetID;
	protected final Locale locale;
	protected final BackupSetEvent event;

	/**
	 * Volatile, so the loop sees the write that stopThread() makes from another thread.
	 */
	private volatile boolean running = true;

	protected BackupEventThread(String tag, File ipcCancelFileDir, String backupSetID, Locale locale, BackupSetEvent backupSetEvent)
	{
		super(tag);
		this.tag = tag;
		this.ipcDir = ipcCancelFileDir;
		this.backupSetID = backupSetID;
		this.locale = locale;
		this.event = backupSetEvent;
		// As a daemon, a watcher that is still running does not keep the JVM alive.
		setDaemon(true);
	}

	/** The file whose presence asks the backup set to stop. */
	protected File getCancelFile()
	{
		return new File(ipcDir, backupSetID);
	}

	/** Reads the parameter placed in the cancel file. */
	protected String readIpcParameter() throws IOException
	{
		// Read as UTF-8 and trimmed, so a trailing newline in the file is dropped.
		return new String(Files.readAllBytes(getCancelFile().toPath()), StandardCharsets.UTF_8).trim();
	}

	@Override
	public void run()
	{
		while (running)
		{
			try
			{
				File cancel = getCancelFile();
				if (cancel.exists())
				{
					fireInterruptedByIpc();
					cancel.delete();
				}
				cleanupDiagnostics();
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				// An interrupt, as stopThread() sends, ends the loop at once, even during the
				// sleep.
				break;
			}
			catch (Throwable t)
			{
				// Any other failure goes to the hook and polling continues.
				onRunException(t);
			}
		}
	}

	/** Stops watching. */
	public void stopThread()
	{
		running = false;
		interrupt();
	}

	protected void onRunException(Throwable e)
	{
	}

	protected void fireInterruptedByIpc()
	{
	}

	/** Called on every poll. */
	protected void cleanupDiagnostics()
	{
	}

	/** The backup set type shown in the log tag of the subclass. */
	protected String getBackupSetType()
	{
		return "";
	}

	/** The action shown in the log tag of the subclass. */
	protected String getAction()
	{
		return "";
	}
}
