/*
 * A background thread that advertises a running job through a status file in an IPC folder and
 * watches a stop file in the same folder. run clears both files and writes the running status.
 * Then every 2 seconds it checks the stop file (calling onStop and returning if it is active) and
 * rewrites the status file when it is missing or a minute old; at most every 30 seconds across all
 * instances, it also requests garbage collection. It leaves on stopRunning2 or on error, and
 * always clears both files on exit. Readers use getBackupStatus, getIpcContent, isRunning2 and
 * buildRunningMessage, which pull KEY=value] fields out of the file's first line.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.Pauser;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class IpcThread extends Thread {
	
	/** Do frequently GC every 30 secs */
	private static long lastGcTime = 0;
	/**
	 * Set from outside through stopRunning2; the loop checks it only after each pause.
	 */
	private boolean stopRequested = false;
	/**
	 * Sleeps 2 seconds between passes; stopRunning2 calls wakeUp on it so the loop can recheck
	 * sooner.
	 */
	private Pauser pauser = new Pauser();
    private File ipcHome;
    /**
     * The files and their writers are created lazily from ipcHome and the overridable name
     * methods, so subclass names apply; init2 must have set ipcHome before they are reached.
     */
    private File statusFile;
    private StopFileWriter statusFileLock;
    private File stopFile;
    private StopFileWriter stopFileLock;
    /**
     * Also the source of the BTYPE= and BNAME= values that getRunningErrorMessage compares
     * against.
     */
    private String runningStatus;
	public static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.ipc.IpcThread.debug"));
	protected BackupSetEvent backupSetEvent;

    /**
     * Without a BackupSetEvent, debug logs go to standard output.
     */
    public IpcThread(File fIpcHome, String sRunningStatus)
    {
        init2(fIpcHome, sRunningStatus);
    }
    
    public IpcThread(String sName, File fIpcHome, String sRunningStatus,
			BackupSetEvent backupSetEvent) {
		super(sName);
		this.backupSetEvent = backupSetEvent;
		init2(fIpcHome, sRunningStatus);
	}

    private void init2(File fIpcHome, String sRunningStatus)
    {
        if(debug) {
        	logInfo(DebugLog.formatDebug("IpcThread", "init(File, String)", getName() + " Start initialization. fIpcHome:" + fIpcHome.getAbsolutePath() + ", sRunningStatus:" + sRunningStatus));
        }

        // A null folder becomes new File(""), whose parent is null, so only the folder itself gets
        // the permission change.
        if(fIpcHome == null) {
        	fIpcHome = new File("");
        }
        ipcHome = fIpcHome;
        if(!ipcHome.exists()) {
        	NameDecoder.mkdirs(ipcHome, true);
        }
        // Outside Windows, opens permissions on the folder and its parent so group and others can
        // read and traverse them.
        chmodRecursive(ipcHome);
        chmodRecursive(ipcHome.getParentFile());
        runningStatus = sRunningStatus;
        if(debug) {
        	logInfo(DebugLog.formatDebug("IpcThread", "init(File, String)", getName() + " Finished initialization."));
        }    	
    }
    
    public void run()
    {
    	try
    	{
    		String sRunningStatus = runningStatus;
    		// The stop file is cleared before the first check, so a stop left from an earlier run
    		// does not end this one at once.
    		getStatusLock().clear();
    		getStopLock().clear();
    		writeStatus(sRunningStatus);

			do
			{
				try
				{
					// A stop through the file ends run by return; the finally block still clears
					// both files.
					boolean bIsStopped = getStopLock().isActive();
					if(debug) {
						logInfo(DebugLog.formatDebug("IpcThread", "isStopped()", getName() + " bIsStopped:" + bIsStopped));
					}
					if(bIsStopped)
					{
						onStop();
						return;
					}
					// Refreshing before 60000 ms pass keeps the file's age under a minute while
					// the loop lives.
					long lCurrentTimeMillis = System.currentTimeMillis();
					// (Re-)write status if missing or older than 1 minute
					if(!getStatusFile().exists() || ((lCurrentTimeMillis - getStatusFile().lastModified()) >= 60000L))
					{
						writeStatus(runningStatus);
					}
					
					// Do our basic memory management to ensure newly released object 
					// are cleared up asap
					if(lCurrentTimeMillis - lastGcTime >= 30000)
					{
						// lastGcTime is static, so the 30-second gap is shared by every IpcThread
						// in the process.
						System.gc();
						System.runFinalization();
						lastGcTime = lCurrentTimeMillis;
					}
				}
				catch(Exception e) {}
				
				// Exceptions inside a pass are swallowed, so a failed write is tried again on the
				// next pass; only errors from the first clear and write reach onError.
				pauser.pause(2000);
			} while(!stopRequested);
    	}
    	catch(Throwable e)
    	{
            if(debug) {
            	logInfo(DebugLog.formatDebug("IpcThread", "run()", getName() + " Error:" + e.getMessage()));
            	e.printStackTrace();
            }
            // onError runs on this thread, after which run ends.
            onError(e);
    	}
        finally
    	{
    		// Both files are cleared on every exit path, and any IOException from clearing is
    		// dropped.
    		releaseStatusLock();
            releaseStopLock();
    	}
    }

    /**
     * Hook run on this thread when the stop file turns active, just before run returns;
     * stopRunning2 does not call it.
     */
    protected void onStop()
    {   
    }
    
    protected void onError(Throwable e)
    {
    }    
	
	/**
	 * Routes to the BackupSetEvent when one was given, else to standard output.
	 */
	private void logInfo(String s) {
		if (backupSetEvent != null) {
			backupSetEvent.fireLogInfoEvent(s);
		} else {
			System.out.println(s);
		}
	}    

    /**
     * Read once by getStatusFile and cached, so an override must not depend on state set after the
     * first call.
     */
    protected String getStatusFileName()
    {
        return "running";
    }

    /**
     * Throws IOException when the status file cannot be opened, for example when no writer has
     * created it yet.
     */
    public final String getBackupStatus() throws IOException {
    	String status = readFirstLine(getStatusFile());
    	status = extractValue(status, "BSTATUS=");
    	return status;
    }

    public final String getIpcContent() throws IOException {
    	return readFirstLine(getStatusFile());
    }
    
	/**
	 * Example: "[BTYPE=FILE][BNAME=Set1]" with key "BNAME=" gives "Set1". Only the first
	 * occurrence counts, and a missing key or a missing closing bracket gives "".
	 */
	private static String extractValue(String s, String key) {
		String result = "";
		int beginIndex = s.indexOf(key);
		if (beginIndex != -1) {
			s = s.substring(beginIndex + key.length());
			int endIndex = s.indexOf("]");
			if (endIndex != -1) {
				result = s.substring(0, endIndex);
			}
		}
		return result;
	}

    /**
     * Compares what the status file holds now with the type and name in this thread's own
     * runningStatus.
     */
    public final String getRunningErrorMessage()
    {
    	try
    	{
        	String sType = extractValue(runningStatus, "BTYPE=");
        	String sName = extractValue(runningStatus, "BNAME=");
        	return buildRunningMessage(readFirstLine(getStatusFile()), sType, sName);
    	}
    	catch(IOException ioe)
    	{
    		return "[IpcThread.getRunningErrorMessage] error. Reason=" + ioe.getMessage();
    	}
    }

    public static String buildRunningMessage(String sIpcContent, String sType, String sName) {
    	ObcRes messages = ObcRes.INSTANCE;
		// A null or empty first line returns a fixed diagnostic text, not a localized message.
		if (sIpcContent == null || "".equals(sIpcContent)) {
			return "sIpcContent == NULL";
		}
		String name = extractValue(sIpcContent, "BNAME=");
		String type = extractValue(sIpcContent, "BTYPE=");
		// Without BSTATUS, the message comes from comparison with the caller: the same type and
		// name means this job, the same type with another name means another set, and any other
		// type means another kind of job. A null sType never matches.
		String status = extractValue(sIpcContent, "BSTATUS=");

		if ("".equals(status)) { // content without a status entry
    		if (type.equals(sType)) { 
    			if (name.equals(sName)) {
    				return messages.getMessage("BACKUP_JOB_RUNNING_STATUS", name);
    			} else {
    				return messages.getMessage("BACKUP_SET_RUNNING_STATUS", name);
    			}
    		} else {
    			// other type is running
    			return messages.getMessage("OTHER_BACKUP_TYPE_RUNNING_STATUS", name);
    		}			
		} else {
			// Each known status maps to the message key of the same name, except SCHEDULER and
			// BACKUP_EXCHANGE_RUNNING_STATUS, which uses the backup-set message. IMPORT_SETTINGS
			// gets no name argument, and any other value is returned raw after "UNKNOWN IPC=".
			String msg = status;
			if (status.equals("SCHEDULER")) {
				return messages.getMessage("RUN_BY_SCHEDULER_STATUS", name);

			} else if (msg.equals("BACKUP_CDP_RUNNING_STATUS")) {
				return messages.getMessage("BACKUP_CDP_RUNNING_STATUS", name);

			} else if (msg.equals("BACKUP_JOB_RUNNING_STATUS")) {
				return messages.getMessage("BACKUP_JOB_RUNNING_STATUS", name);
				
			} else if (msg.equals("BACKUP_SET_RUNNING_STATUS")) {
				return messages.getMessage("BACKUP_SET_RUNNING_STATUS", name);
				
			} else if (msg.equals("OTHER_BACKUP_TYPE_RUNNING_STATUS")) {
				return messages.getMessage("OTHER_BACKUP_TYPE_RUNNING_STATUS", name);
				
			} else if (msg.equals("DATA_INTEGRITY_CHECK_RUNNING_STATUS")) {
				return messages.getMessage("DATA_INTEGRITY_CHECK_RUNNING_STATUS", name);

			} else if (msg.equals("SPACE_FREE_UP_RUNNING_STATUS")) {
				return messages.getMessage("SPACE_FREE_UP_RUNNING_STATUS", name);

			} else if (msg.equals("DELETE_FILE_RUNNING_STATUS")) {
				return messages.getMessage("DELETE_FILE_RUNNING_STATUS", name);

			} else if (msg.equals("RESTORE_JOB_RUNNING_STATUS")) {
				return messages.getMessage("RESTORE_JOB_RUNNING_STATUS", name);

			} else if (msg.equals("BACKUP_EXCHANGE_RUNNING_STATUS")) {
				return messages.getMessage("BACKUP_SET_RUNNING_STATUS", name);
				
			} else if (msg.equals("DELETE_BSET_RUNNING_STATUS")) {
				return messages.getMessage("DELETE_BSET_RUNNING_STATUS", name);
				
			} else if (msg.equals("DELETE_DEST_RUNNING_STATUS")) {
				return messages.getMessage("DELETE_DEST_RUNNING_STATUS", name);

			} else if(msg.equals("IMPORT_SETTINGS_RUNNING_STATUS")) {
				return messages.getMessage("IMPORT_SETTINGS_RUNNING_STATUS");
				
			} else {
				// UNKNOWN IPC
				return "UNKNOWN IPC=" + msg;
			}
		}
    }

    protected String getStopFileName()
    {
    	return "stop";
    }
    
    public final String getStopContent() throws IOException {
    	String statusContent = readFirstLine(getStopFile());
    	return statusContent;
    }
    
    /**
     * Returns null for an empty file; the reader is closed even when reading throws.
     */
    private static String readFirstLine(File file) throws IOException {
    	BufferedReader ipcLock = new BufferedReader(new FileReader(file));
    	try {
    		String statusContent = ipcLock.readLine();
    		return statusContent;
    	} finally {
    		ipcLock.close();
    	}
    }

    /** The status this thread writes while it runs. */
    public final String getRunningStatus()
    {
        return runningStatus;
    }

    public final File getStatusFile()
    {
    	if(statusFile != null) return statusFile;
    	return (statusFile = new File(ipcHome, getStatusFileName()));
    }

    private StopFileWriter getStatusLock()
    {
    	if(statusFileLock != null) return statusFileLock;
    	return (statusFileLock = new StopFileWriter(getStatusFile(), 61000));
    }
    
    private File getStopFile()
    {
    	if(stopFile != null) return stopFile;
    	return (stopFile = new File(ipcHome, getStopFileName()));
    }

    private StopFileWriter getStopLock()
    {
    	if(stopFileLock != null) return stopFileLock;
    	return (stopFileLock = new StopFileWriter(getStopFile()));
    }

	/** True when a stop was asked for, by stopRunning2 or through the stop file. */
	public final boolean isStopped() {
		// Unlike the loop, this reads the stop file's state on every call.
		return stopRequested || getStopLock().isActive();
	}

	/**
	 * Only sets the flag and wakes the pause. The loop ends after its current pass, and the files
	 * are cleared later in run's finally block, not when this returns.
	 */
	public final void stopRunning2() {
		if (debug) {
			logInfo(DebugLog.formatDebug("IpcThread", "stopRunning()", getName() + " Stop Running"));
		}
		stopRequested = true;
		pauser.wakeUp();
	}
    
	/** The names the backup commands use for stopRunning2: the thread stops keeping the status. */
	public final void stopRunning() {
		stopRunning2();
	}

	public final void shutdown() {
		stopRunning2();
	}

    /**
     * Works on any instance with the same folder and names, started or not; VMwareIpcThread uses
     * it before start to detect an earlier run.
     */
    public final boolean isRunning2()
    {
    	boolean bIsRunning = getStatusLock().isActive();
        if(debug) {
        	logInfo(DebugLog.formatDebug("IpcThread", "isRunning()", getName() + " bIsRunning:" + bIsRunning));
        }
        return bIsRunning;
    }
    
    private void releaseStatusLock()
    {
    	try
    	{
    		getStatusLock().clear();
    	}
    	catch(IOException ioe) {}    	
    }

    private void releaseStopLock()
    {
    	try 
        {
        	getStopLock().clear();
        }
    	catch(IOException ioe) {}
    }
    
    /**
     * A null or empty message uses the writer's no-argument write.
     */
    private void writeStatus(String sStatusMessage) throws IOException
    {
    	if(sStatusMessage == null || "".equals(sStatusMessage))
    	{
        	getStatusLock().write();
    		return;
    	}
    	getStatusLock().write(sStatusMessage);
    }

    // Opens up the permissions of the given folder tree, except on Windows
    private static void chmodRecursive(File f) {
    	// Skipped for a null folder or on Windows. Otherwise it runs /bin/chmod -R and waits for
    	// it to finish, and any failure, including a missing chmod, is ignored.
    	if (f == null
    		|| AppConfig.IS_WINDOWS) {
    		return;
    	}

        try {
            String[] commands = new String[4];
            commands[0] = "/bin/chmod";
            commands[1] = "-R";
            commands[2] = "u+rwX,go+rX";
            commands[3] = f.getCanonicalPath();

            Process process = Runtime.getRuntime().exec(commands);
            process.waitFor();
        }
        catch(Throwable t) {
        }
	}
    
    /**
     * Writes the stop file that run polls through the stop writer, with the same empty-message
     * rule as writeStatus.
     */
    public final void writeStopStatus(String sStatusMessage) throws IOException
    {
    	if(sStatusMessage == null || "".equals(sStatusMessage))
    	{
        	getStopLock().write();
    		return;
    	}
    	getStopLock().write(sStatusMessage);
    }
}
