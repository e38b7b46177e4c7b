/*
 * Builds the request that reports the end of a backup job, then reads the server's one-line reply.
 * Both constructors hand the job state's message to the parent, or an empty string when there is
 * no state. The second constructor also adds a RESULT parameter. processReply opens the stream,
 * compares the first line with known replies and reports failures through the event object.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class EndBackupRequest extends BackupRequest {
	public EndBackupRequest(String clientVersion, String username, String gUID, String identifier, int cuid, JobState2 jobState, 
			com.ixdaria.obc.core.ProjectInfo projectinfo) {
		
		super(clientVersion, username, gUID, identifier, cuid, jobState != null ? jobState.getMessage() : "", projectinfo);
	}

	/**
	 * The end of a job as the backup command reports it: the job's result and a copy of its state.
	 */
	public EndBackupRequest(String userName, String password, String backupSetId, String jobName, String result, JobState2 jobState,
			com.ixdaria.obc.core.ProjectInfo projectinfo) {
		// Chains with cuid 0, then adds RESULT on top.
		this(userName, password, backupSetId, jobName, 0, jobState, projectinfo);
		setParameter("RESULT", result);
	}

	/**
	 * Sends the request and handles the reply as processReply does (errors are fired on the event).
	 */
	public final void send(BackupSetEvent event) throws IOException {
		// The boolean from processReply is discarded, so callers learn of failures only through
		// the fired events.
		processReply(event);
	}

	/**
	 * Waits 500 ms before the first attempt. Only an exact OK line returns true, a known user
	 * error fires its stop event, and any other reply is logged as a server error. An IOException
	 * while opening, reading or closing the first stream leads to one more attempt.
	 */
	public final boolean processReply(BackupSetEvent backupseteventlistener) {
		(new Sleeper()).sleep(500L);

		try {
			InputStream is;
			BufferedReader bufferedreader;
			String reply;
			
			is = openStream();

			try {
				bufferedreader = new BufferedReader(new InputStreamReader(is));
				
				try {
					reply = bufferedreader.readLine();

					if ("<Reply><OK/></Reply>".equals(reply))
						return true;
					if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(reply)) {
						backupseteventlistener.fireStopByDeleteUserEvent("");
						return false;
					}
					if ("<ROOT><USER ERROR=\"USER_LOCKED\"/></ROOT>".equals(reply)) {
						backupseteventlistener.fireStopByLockUserEvent("");
						return false;
					}
					if ("<ROOT><USER ERROR=\"USER_SUSPENDED\"/></ROOT>".equals(reply)) {
						backupseteventlistener.fireStopByUserSuspendedEvent("");
						return false;
					}
					backupseteventlistener.fireLogErrorEvent(ProjectInfo.getResources().getMessage("BS_LOG_SERVER_ERROR", reply));
				}
				finally {
					bufferedreader.close();
				}
				
				return false;
			}
			finally {
				is.close();
			}
		}

		catch (IOException ioexception) {
		}
		// Retry reading the reply once
		try {
			InputStream is2 = openStream();
			
			try {
				BufferedReader bufferedreader2 = new BufferedReader(new InputStreamReader(is2));
				
				try {
					String reply = bufferedreader2.readLine();
					
					if ("<Reply><OK/></Reply>".equals(reply))
						return true;
									
					// The retry recognizes only OK; every other reply, including null at end of
					// stream, is logged.
					backupseteventlistener.fireLogErrorEvent(ProjectInfo.getResources().getMessage("BS_LOG_SERVER_ERROR", reply));
		}
		finally {
			bufferedreader2.close();
		}
		
		return false;
		}
		finally {
			is2.close();
		}
		}

		catch (IOException ioexception2) {
			// If the retry also fails with an IOException, its message is logged.
			backupseteventlistener.fireLogErrorEvent(ProjectInfo.getResources().getMessage("BS_LOG_SERVER_ERROR",
					ioexception2.getMessage()));
		}
		return false;
	}

	public final String getCommand() {
		String ztCommand = null;

		ztCommand = (new StringBuffer()).append(ProjectInfo.getProductType().getRequestPrefix()).append("EndBackup.").append(
				Edition.PRODUCT_CODE).toString();

		ztCommand += getQueryString();

		return ztCommand;
	}
}
