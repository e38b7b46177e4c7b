/*
 * Starts an IntegrityCheckJob with the stored parameters unless the one held in ActionFactory is
 * still alive. It then reports that job's thread name, its start time and whether it has finished.
 * The check and the start run under a lock on ActionFactory.class, so callers that take the same
 * lock cannot start two jobs at once.
 */
package com.ixdaria.wui;

import org.json.JSONObject;

public class StartBackupAction extends ActionBase
{
	protected String backupSetId;
	protected String destinationId;
	protected boolean checkDataFlag;
	protected boolean checkRepairFlag;
	
	public void setParams(final String backupSetId, final String destinationId, String checkDataFlag, String checkRepairFlag)
	{
		this.backupSetId = backupSetId;
		this.destinationId = destinationId;
		// A null value, or any text other than "true" ignoring case, gives false.
		this.checkDataFlag = checkDataFlag != null ? Boolean.parseBoolean(checkDataFlag) : false;
		this.checkRepairFlag = checkRepairFlag != null ? Boolean.parseBoolean(checkRepairFlag) : false;
	}

	@Override
	protected JSONObject execute()
	{
		int code = 0;
		JSONObject json = new JSONObject();

		synchronized (ActionFactory.class)
		{
		if (ActionFactory.integrityCheckJob != null && ActionFactory.integrityCheckJob.isAlive())
		{
			System.out.println("Job is already running");
			json.put("new", false);
		}
		else
		{
			System.out.println("Starting new job");
			ActionFactory.integrityCheckJob = new IntegrityCheckJob(backupSetId, destinationId, checkDataFlag, checkRepairFlag);
			ActionFactory.integrityCheckJob.start();
			json.put("new", true);
		}
		//response
		json.put("msg", ActionFactory.integrityCheckJob.getName());
		json.put("session", ActionFactory.integrityCheckJob.getStartTime());
		// "last" is true once the job's thread has ended; right after a start it may already be
		// true for a job that failed fast.
		json.put("last", !ActionFactory.integrityCheckJob.isAlive());
		}
		json.put("code", code);

		return json;
	}
}
