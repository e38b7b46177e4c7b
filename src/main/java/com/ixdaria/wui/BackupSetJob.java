/*
 * Runs one backup of a named backup set on its own thread and exposes its progress for polling.
 * run() may check the license, then loads the set from the current profile and decides whether
 * this computer may run it. It then builds one BackupSetEvent per selected destination and drives
 * a BackupAction until the action stops running. Each destination event gets a
 * BackupCmdEventListener that appends to the shared eventList and keeps error, warning, completion
 * and last-message fields. The getters and getStatus read those listeners from other threads while
 * the job runs, and interrupt needs run() to have created the backup action first.
 */
package com.ixdaria.wui;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.alrero.core.action.BackupAction;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.ui.ProfileHandler;
import com.alrero.backupcmd.License;
import com.alrero.backupcmd.ListedNode;
import com.alrero.backupcmd.ScheduleException;
import com.ixdaria.obcs.GlobalConfig;
import com.ixdaria.obcs.ProfileAwareApplicationManager;
import com.ixdaria.obcs.SimpleApplicationManager;
import com.ixdaria.obcs.StackTraceFormatter;
import com.ixdaria.obx.core.action.ActionSettings;
import com.ixdaria.obx.core.backup.file.ApplicationManager;
import com.ixdaria.obc.core.bset.file.AbstractBackupRequestTask;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupSetJob extends Thread  {

	/**
	 * Set as soon as run() begins and 0 before that, so even a job stopped by the license check
	 * reports a start time.
	 */
	protected long					startTime;
	protected String				backupSetName;
	protected String				backupJobName;
	protected String				backupType;
	protected String				deltaMode;
	/**
	 * Comma-separated destination IDs; the empty string selects every destination of the set.
	 */
	protected String				destinations;
	protected boolean				cleanupEnabled;
	protected boolean				debugEnabled;
	/**
	 * A value above zero makes the job run on this computer whatever the schedule settings say,
	 * and it is also handed to BackupAction.
	 */
	protected long					cdpInterval;
    /**
     * Shared by every listener created in run(), so events from the set-level listener and from
     * all destinations end up in one list read by getEvents.
     */
    protected EventList<BackupCmdEventListener$Event>	eventList = new EventList<>();
    /**
     * Holds only the per-destination listeners; it is rebuilt when the action is created and
     * cleared again once the action stops, so the counters and status read zero or empty before
     * and after that window.
     */
    protected List<BackupCmdEventListener>	listeners = new CopyOnWriteArrayList<BackupCmdEventListener>();
    
    protected BackupSet 			backupSet = null;
    /**
     * Null until run() reaches the destination step; getStatus and getLastMessage return empty
     * results while it is null.
     */
    protected BackupAction 	backupAction = null;

    public BackupSetJob(String backupSetName, String backupJobName, String backupType, String deltaMode, String destinations, boolean cleanupEnabled, boolean debugEnabled, long cdpInterval)
    {
    	this.backupSetName = backupSetName;
    	this.backupJobName = backupJobName;
    	this.backupType = backupType;
    	this.deltaMode = deltaMode;
    	this.destinations = destinations;
    	this.cleanupEnabled = cleanupEnabled;
        this.debugEnabled = debugEnabled;
    	this.cdpInterval = cdpInterval;
    	
        eventList.clear();
        startTime = 0;        
    }

    @Override
    public void run()
    {
		startTime = System.currentTimeMillis();
		// A ListedNode failure still carries a license, which is used for the checks below; any
		// ScheduleException ends the job with only an error event.
		if (AppContextHolder.getConfig().isLicenseCheckEnabled())
		{
			License license;
			try {
				license = AppContextHolder.getConfig().getLicenseManager().getLicense(false, true);
			} 
			catch(ListedNode cle) { 
				license = cle.getLicense();
			} 
			catch (ScheduleException e) {
				e.printStackTrace();
    			BackupCmdEventListener$Event ev = BackupCmdEventListener.createEvent("Unable to get license", "erro");
    			eventList.add(ev);
    			return;
			}
			// Both an inactive trial and an active trial stop the job with an error event, so only
			// a non-trial license gets past this block.
			if(license.isInactive() && license.isTrial())
			{
    			BackupCmdEventListener$Event ev = BackupCmdEventListener.createEvent("License not active", "erro");
    			eventList.add(ev);
				return;
			}
			else if(license.isTrial())
			{
    			BackupCmdEventListener$Event ev = BackupCmdEventListener.createEvent("Trial license", "erro");
    			eventList.add(ev);
				return;
			}
		}
		if (DebugFlags.verbose) System.out.println("Backup Job Begins");
		backupAction = null;
		
        // This set-level listener collects messages raised before any destination exists. It is
        // not added to listeners, so its errors do not count in getErrorCount, and it is detached
        // in the outer finally.
        BackupSetEvent event = new BackupSetEvent();
        BackupCmdEventListener listener = new BackupCmdEventListener();
        listener.setEventList(eventList);
        event.addListener(listener);
        
    	try 
    	{
	    	listener.clientName = AppContextHolder.getConfig().getClientInfo().getClientName();
	    	// An unknown name yields null and ends the job with an error event.
	    	backupSet = ProfileHandler.getCurrentProfile().getBackupSet(backupSetName);
	    	if (backupSet == null) 
	    	{
	    		listener.addEvent("Failed to get Backup Set '" + backupSetName, "erro");
	    		System.err.println("Failed to get Backup Set '" + backupSetName + "'.");
	    		return;
	    	}
	        if (backupSet.isOwnerNotDefined())
	        {
	        	backupSet.takeOwnership();
	        }	    	
        	if (DebugFlags.debug) System.out.println("sDestinations: " + destinations);
	    	
	        String sBSetName = backupSet.getName();
	        String sHostName = GlobalConfig.getHostName();
	        // toRun is true when a CDP interval was requested or the set allows CDP on this
	        // computer.
	        boolean toRun = cdpInterval > 0 || backupSet.isRunCdpOnThisComputer();
	        
		    // The job proceeds if CDP applies, if the schedule-computer check is switched off, or
		    // if the set allows scheduled runs here; otherwise it only prints a verbose message.
		    if(toRun || !ActionSettings.checkScheduleComputer || backupSet.isRunScheduleOnThisComputer())
		    {
				AbstractBackupRequestTask.enableImpersonation((com.ixdaria.obc.core.profile.BackupSetType) backupSet, event);
				
   	            // This flag is static, so a debug job turns on debug logging for the whole process
   	            // until another job changes it.
   	            StackTraceFormatter.debugEnabled = debugEnabled;
       			if (debugEnabled)
	            {
                    StackTraceFormatter.log("RunBackupSet.runBackupJob", "sBSetName: " + sBSetName);
                    StackTraceFormatter.log("RunBackupSet.runBackupJob", "sBackupJob: " + backupJobName);
                    StackTraceFormatter.log("RunBackupSet.runBackupJob", "sBackupType: " + backupType);
                    StackTraceFormatter.log("RunBackupSet.runBackupJob", "sDeltaMode: " + deltaMode);
                    StackTraceFormatter.log("RunBackupSet.runBackupJob", "bIsCleanupEnabled: " + cleanupEnabled);
	            }
                              	            
	            StackTraceFormatter.log("RunBackupSet", "Running [" + sBSetName + "] ");
	            
       			if (backupType == null || "".equals(backupType))
	            {
    	    		listener.addEvent("Backup type not defined", "erro");
	    	    	System.err.println("Backup type not defined");
	    	    	return;
		    	}	            

       			// A null or whitespace-only job name falls back to the set's own backup job name.
       			if (backupJobName == null || "".equals(backupJobName.trim()))
	            {
       				backupJobName = backupSet.getBackupJobName();
	            }

                // The manager is initialised according to its concrete type, and other types are
                // used as they are; cleanup() in the finally below runs whether or not the backup
                // succeeds.
                ApplicationManager applicationManager = backupSet.getApplicationManager();
                if (applicationManager instanceof SimpleApplicationManager)
                {
                	((SimpleApplicationManager)applicationManager).initialize(null, null);
                }
                else if (applicationManager instanceof ProfileAwareApplicationManager)
                {
    		        ((ProfileAwareApplicationManager)applicationManager).initialize(AppContextHolder.getConfig().getProfile(), backupSet, null);
                }

    		    try { 
	    			List<AbstractDestination> destList = backupSet.getDestinationSettings().getDestinationList();
	    			List<BackupSetEvent> bsevtList = new ArrayList<BackupSetEvent>(destList.size());
	    			String selectedDestIDs[] = null;

	    			// Example: destinations "d1,d3" with set destinations d1, d2, d3 gives events
	    			// for d1 and d3 in the set's order. Unknown IDs are ignored, and split does
	    			// not trim, so "d1, d3" matches only d1.
	    			if ("".equals(destinations))
	    			{
		    			for (AbstractDestination dest : destList)
						{
							String destID = dest.getID();
							bsevtList.add(new BackupSetEvent(destID));
						}
	    			}
	    			else
	    			{
		    			selectedDestIDs = destinations.split(",");

		    			for (AbstractDestination dest : destList)
						{
							String destID = dest.getID();
							if (Arrays.asList(selectedDestIDs).contains(destID)) 
							{
								bsevtList.add(new BackupSetEvent(destID));
							}
						}
		    		}
		    			
		            backupAction = new BackupAction(applicationManager, backupSet, backupJobName, backupType, bsevtList, deltaMode, cleanupEnabled, cdpInterval, null);
		            
		            // Each listener is tagged with the job name and destination ID so getStatus
		            // can report per destination. The events come from the action itself rather
		            // than from bsevtList.
		            listeners.clear();
		            for (BackupSetEvent evt : backupAction.getBackupSetEvents())
		            {
		            	BackupCmdEventListener lsnr = new BackupCmdEventListener();
		            	lsnr.jobName = backupJobName;
		            	lsnr.destinationId = evt.getDestinationID();
		            	lsnr.setEventList(eventList);
		            	evt.addListener(lsnr);
		            	listeners.add(lsnr);
		            }
					try
					{
	    	            // run() can return while the action is still working, so the finally polls
	    	            // isRunning once a second before the listeners are detached. This keeps
	    	            // late events reaching the listeners.
	    	            backupAction.run();
					}
					finally
					{
						if (backupAction != null) 
						{
    				        while(backupAction.isRunning())
    				        {
    				        	new Sleeper().sleep(1000);
    				        }
						}
						// Listeners are removed from the events and the list is emptied only after
						// the action stops, which resets the counters to zero.
						if (backupAction != null) 
						{
			            	for (BackupSetEvent evt : backupAction.getBackupSetEvents()) 
			            	{
			            		evt.removeAllListeners();
			            	}
			        		listeners.clear();
						}
					}
	            } 
	            finally 
	            {
	            	if (applicationManager != null) applicationManager.cleanup();
    		    }                
		    }
		    else  
		    {
	            if (DebugFlags.verbose) System.out.println("Scheduled backup is not enabled to run on this machine, '" + sHostName + "'.");
		    }
    	} 
    	catch(LotusExpt le) 
    	{
	    	le.printStackTrace();
	    	System.err.println(le.getMessage());
	    	return;
	    } 
    	catch(Exception e) 
    	{
	    	e.printStackTrace();
	    	System.err.println(e.getMessage());
	    	return;
	    } 
    	finally
    	{
            // Runs on every exit path, including the early returns above.
            event.removeListener(listener);
			if (DebugFlags.verbose) System.out.println("Backup Job Finished");
    	}
    }

    public long getStartTime()
    {
    	return startTime;
    }
    
	public List<BackupCmdEventListener$Event> getEvents()
	{
		return eventList.getAll();
	}

	/**
	 * Sums errors over the current destination listeners; for example, two destinations with 1 and
	 * 2 errors give 3.
	 */
	public int getErrorCount()
	{
		int count = 0;
		for (BackupCmdEventListener lsnr : listeners)
		{
			count += lsnr.errorCount;
		}
		return count;
	}

	public int getWarningCount()
	{
		int count = 0;
		for (BackupCmdEventListener lsnr : listeners)
		{
			count += lsnr.warningCount;
		}
		return count;
	}

	/**
	 * Produces one JSON object per destination with its ID, error and warning counts, completion
	 * and last update.
	 */
	public JSONArray getStatus()
	{
		JSONArray result = new JSONArray();
		if (backupAction != null)
		{
			for (BackupCmdEventListener lsnr : listeners)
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
	 * An empty ID interrupts every destination, and any other ID interrupts only the destination
	 * with that exact ID.
	 */
	public void interrupt(String destinationID)
	{
		Boolean interruptAll = false;
		if ("".equals(destinationID))
		{
			interruptAll = true;
		}

		for (BackupSetEvent evt : backupAction.getBackupSetEvents())
		{
			if (destinationID.equals(evt.getDestinationID()))
			{
				System.out.println("Firing Backup Interrupt for " + destinationID);
				evt.fireInterruptedByUserEvent(UiMessages.messages.getMessage("USER_INTERRUPTED"));
			}
			else if (interruptAll) 
			{
				System.out.println("Firing Backup Interrupt all for " + evt.getDestinationID());
				evt.fireInterruptedByUserEvent(UiMessages.messages.getMessage("USER_INTERRUPTED"));
			}
		}
	}
	
	/**
	 * Each pass of the loop overwrites result, so the message of the last listener in the list is
	 * returned; the result is empty when there is no action or no listeners.
	 */
	public String getLastMessage()
	{
		String result = "";
		if (backupAction != null)
		{
			for (BackupCmdEventListener lsnr : listeners)
			{
				result = StringUtil.toDisplayString(lsnr.lastMessage);
			}
		}
		return result;
	}
}
