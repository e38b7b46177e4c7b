/*
 * Sends an email summary of backup jobs that ended skipped (counted as errors) or with warnings,
 * then deletes the logs it reported. getWaitTime tells the caller how long to wait before the next
 * run, and doAction performs the run. A run first claims an IpcThread on this routine's job folder
 * and records its start time. It then collects BackupSetInfo entries through getBackupRecords,
 * counts them, works out a date range, and builds and mails the message. The firstRun field is
 * shared across calls, so at most one immediate startup run is granted per instance.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * This class will send email report for the daily alert
 */
public final class BackupAlert {
    private BaseSettings settings;
    /**
     * Set once getWaitTime has granted the immediate startup run and never reset, so only one call
     * per instance can return 0.
     */
    private boolean firstRun;
    private BackupAlertSummaryReport scheduler;
    private ObcRes messages;
    
    public BackupAlert(BaseSettings settings, BackupAlertSummaryReport scheduler, ObcRes messages) {
    	this.settings = settings;
    	this.scheduler = scheduler;
    	firstRun = false;
    	this.messages = messages;
    }
    
    /**
     * Returns -1 when logging is off or the report is not error-only, meaning nothing is
     * scheduled. It returns 0 for an immediate run if RunOptions.runAtStartup is set and that run
     * has not been granted yet. Otherwise it returns the scheduler's wait for the next slot.
     */
    public long getWaitTime(NotificationSettings notificationSettings) {
        if (notificationSettings.isLogEnabled() && notificationSettings.isErrorOnly()) {
        	if (RunOptions.runAtStartup && !firstRun) {
                firstRun = true;
                
                return 0L;
            }
        	
        	// wait until the next scheduled run
        	return scheduler.calculateWaitTime(0, 0, 1);
        }
        
        return -1L;
    }
    
    public void doAction(JobManager recordStore, NotificationSettings notificationSettings, File clientRoot) {
    	IpcThread t = new IpcThread(BackupUtil.getRoutineJobFolder(clientRoot, "BackupAlert"), "");
    	// Another process or thread already holds this routine's job folder, so this run is logged
    	// as skipped and sends nothing.
    	if (t.isRunning2()) {
    		String errMsg = messages.getMessage("SKIP_BACKUP_ERROR_WARNING_REPORT", t.getRunningErrorMessage());
    		settings.logError("BackupAlert.doAction", errMsg);
    		
    		return;
    	}

    	try {
    		// Everything after start sits in the try so that stopRunning2 in the finally block
    		// releases the folder even if mailing or log deletion throws.
    		t.start();
    		
       		String msg = messages.getMessage("START_SENDING_BACKUP_ERROR_WARNING_REPORT");
       		settings.logInfo("BackupAlert.doAction", msg);
    		long now = System.currentTimeMillis();
    		// The previous run time must be read before saveRecord overwrites it with now. It
    		// supplies the start date when no records are found, and is -1 when there was no
    		// earlier run.
    		long previousRunTime = scheduler.getLastRunTime();
    		scheduler.saveRecord(now);
    		
    		ArrayList list = getBackupRecords(recordStore);
    		File logFolder = recordStore.getLogFolder();
    		// A report goes out when there are records, or, with no records, only when the report
    		// type is not ERROR_WARNING_ONLY.
    		if (!list.isEmpty() || !("ERROR_WARNING_ONLY".equals(notificationSettings.getReportType()))) {

	    		// calculate the number of error and warning
	    		int errorCount = 0;
	    		int warningCount = 0;
	    		for (Iterator iter = list.iterator(); iter.hasNext();) {
	    			BackupSetInfo info = (BackupSetInfo) iter.next();
	    			// Each record adds to at most one count; a skipped status takes precedence
	    			// over the warning check.
	    			if (info.isSkipped()) {
	    				errorCount++;
	    			} else if (info.isWarning()) {
	    				warningCount++;
	    			}
	    		}
	
	    		int[] errorWarningCount = new int[]{errorCount, warningCount};
	    		
	    		// the date range comes from the first 10 characters of the sorted job names
	    		String startDate = null;
	    		String endDate = null;
	    		// With no records, the range runs from the previous run (or from now on a first
	    		// run) up to now.
	    		if (list == null || list.size() == 0) {
	    			if (previousRunTime == -1l) {
	    				startDate = ReminderReportService.formatDate(now);
	    			} else {
	    				startDate = ReminderReportService.formatDate(previousRunTime);
	    			}
	    			endDate = ReminderReportService.formatDate(now);
	    		} else {
	    			// After sorting, the first and last job names bound the range. If both
	    			// prefixes are equal, the body shows one date; otherwise it shows "start ~
	    			// end".
	    			Collections.sort(list, Comparators.JOB_NAME_ORDER);
	    			startDate = ((BackupSetInfo) list.get(0)).getJobName().substring(0, 10);
	    			endDate = ((BackupSetInfo) list.get(list.size() - 1)).getJobName().substring(0, 10);
	    		}
	    		String[] dateRange = new String[]{startDate, endDate};
		
	    		// construct mail
	    		boolean mailSent = false;
	    		String subject = messages.getMessage("EMAIL_BACKUP_SUBJECT_NO_PRODUCT_TYPE", 
	    				AppConfig.getMachineName(),
	    				ReminderReportService.formatDate(now));
	    		String body = ReminderReportService.getGreeting() +
	    				messages.getMessage("EMAIL_BACKUP_BODY_MULTI_DAYS", 
	    						AppConfig.getProductName(),
	    						new Integer(errorWarningCount[0]),
	    						new Integer(errorWarningCount[1]),
	    						AppConfig.getMachineName(),
	    						AppConfig.getUserName(),
	    						(dateRange[0].equals(dateRange[1])) ? dateRange[0] : dateRange[0] + " ~" + " " + dateRange[1]);
	    		body += ReminderReportService.getSignature();
	
	    		// send mail
	        	try {
	        		MailSender.send(notificationSettings.getSenderList(), 
	        				notificationSettings.getReplyTo(),
	        				notificationSettings.getRecipientAddresses(),
	        				subject, 
	        				body);
	        		
	        		mailSent = true;
	        		
	        		msg = messages.getMessage("SEND_BACKUP_ERROR_WARNING_REPORT_SUCCESSFUL", 
	        				notificationSettings.getRecipients());
	           		settings.logInfo("BackupAlert.send", msg);
	        		
	        	} catch (IOException e) {
	        		String errMsg = messages.getMessage("SEND_BACKUP_ERROR_WARNING_REPORT_FAILED", 
	        				notificationSettings.getRecipients(), e.getMessage());
	        		settings.logError("BackupAlert.send", errMsg);
	        	}
	        	
	        	// delete the reported logs
	        	if (mailSent) {
	        		for (Iterator iter = list.iterator(); iter.hasNext();) {
	        			BackupSetInfo info = (BackupSetInfo) iter.next();
	        			try {
	        				BackupUtil.deleteLog(logFolder, 
	        						info.getSetId(), 
	        						info.getJobName(), 
	        						info.getDestinationId());
	        			} catch (IOException e) {
	            			settings.logError("BackupAlert.send", e.getMessage());
	            		}
	        		}
	        	}
    		}

       		msg = messages.getMessage("FINISHED_SENDING_BACKUP_ERROR_WARNING_REPORT");
       		settings.logInfo("BackupAlert.doAction", msg);
    	} finally {
    		t.stopRunning2();
    	}
    }
    
    /**
     * Builds the list from the log folder. If the folder cannot be read, the list is empty.
     * Entries with no record, or whose job is still in progress, are skipped and their logs kept.
     * Records marked obsolete have their log deleted and are left out. An IOException on one entry
     * is logged and only that entry is dropped.
     */
    private ArrayList getBackupRecords(JobManager recordStore) {
    	File logFolder = recordStore.getLogFolder();
    	ArrayList list = new ArrayList();
    	ArrayList logEntryList = null;
    	try {
			logEntryList = BackupUtil.listLogEntries(logFolder);
		} catch (LogReadException e) {
			settings.logError("BackupAlert.getBackup", e.getMessage());
		}
    	if (logEntryList == null || logEntryList.isEmpty()) {
    		return list;
    	}
    	
    	for (Iterator iter = logEntryList.iterator(); iter.hasNext();) {
    		LogEntry logEntry = (LogEntry) iter.next();
    		try {
    			BackupRecord record = recordStore.getRecord(logEntry.getSetId(), logEntry.getJobName(), logEntry.getDestinationId());
	    		if (record == null) {
	    			continue;
	    		} else if (record.isObsolete()) {
	    			BackupUtil.deleteLog(logFolder, logEntry.getSetId(), logEntry.getJobName(), logEntry.getDestinationId());
	    			continue;
	    		} else if (record.isInProgress()) {
	    			continue;
	    		}
	    		
	    		// Each stats object is copied field by field into a new FileSizeStats, so the
	    		// BackupSetInfo does not share the record's stats objects.
	    		FileSizeStats newFileStats = new FileSizeStats(record.getNewFileStats().getCompressedSize(),
						record.getNewFileStats().getOriginalSize(),
						record.getNewFileStats().getFileCount());
	    		FileSizeStats updateFileStats = new FileSizeStats(record.getUpdateFileStats().getCompressedSize(),
						record.getUpdateFileStats().getOriginalSize(),
						record.getUpdateFileStats().getFileCount());
	    		FileSizeStats updatePermissionStats = new FileSizeStats(record.getUpdatePermissionStats().getCompressedSize(),
						record.getUpdatePermissionStats().getOriginalSize(),
						record.getUpdatePermissionStats().getFileCount());
	    		FileSizeStats deleteFileStats = new FileSizeStats(record.getDeleteFileStats().getCompressedSize(),
	    				record.getDeleteFileStats().getOriginalSize(),
	    				record.getDeleteFileStats().getFileCount());
	    		FileSizeStats moveFileStats = new FileSizeStats(record.getMoveFileStats().getCompressedSize(),
	    				record.getMoveFileStats().getOriginalSize(),
	    				record.getMoveFileStats().getFileCount());
	    		BackupSetInfo info = new BackupSetInfo(record.getSetId(),
	    				record.getType(),
	    				record.getJobName(),
	    				record.getStartTime(),
	    				record.getEndTime(),
	    				record.getDestinationId(),
	    				newFileStats,
	    				updateFileStats,
	    				updatePermissionStats,
	    				deleteFileStats,
	    				moveFileStats,
	    				record.getStatus());
	    		list.add(info);
    		} catch (IOException e) {
    			String errMsg = messages.getMessage("GET_BACKUP_RECORD_FAILED", logEntry.getSetId(), logEntry.getJobName(), logEntry.getDestinationId(), e.getMessage());
    			settings.logError("BackupAlert.getBackup", errMsg);
    			continue;
    		}
    	}
    	
    	return list;
    }
}
