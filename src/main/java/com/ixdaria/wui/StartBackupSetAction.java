/*
 * execute checks the shared backup set slot under the ActionFactory lock, starts a new job only
 * when the slot holds none alive, and reports on whichever job the slot then holds.
 */
package com.ixdaria.wui;

import org.json.JSONObject;

/**
 * Starts the shared backup set job (ActionFactory.backupSetJob) only if none is alive, as
 * StartBackupAction does for the integrity check. A blank destination list means every
 * destination of the set.
 */
public class StartBackupSetAction extends ActionBase
{
	protected String backupSetName;
	/**
	 * These two stay blank: no setter of this class changes them.
	 */
	protected String backupJobName = "";
	protected String backupType;
	protected String deltaMode = "";
	protected String destinations = "";

	/**
	 * WuiServer reaches it through a request parameter named params with three values:
	 * params=set1&params=type&params=d1 calls setParams("set1", "type", "d1").
	 */
	public void setParams(final String backupSetName, final String backupType, final String destinations)
	{
		this.backupSetName = backupSetName;
		this.backupType = backupType;
		this.destinations = destinations != null ? destinations : "";
	}

	@Override
	protected JSONObject execute()
	{
		JSONObject json = new JSONObject();
		synchronized (ActionFactory.class)
		{
		// isAlive is false for a job created but not yet started, so such a job is replaced here.
		if (ActionFactory.backupSetJob != null && ActionFactory.backupSetJob.isAlive())
		{
			json.put("new", false);
		}
		else
		{
			ActionFactory.backupSetJob = new BackupSetJob(backupSetName, backupJobName, backupType, deltaMode, destinations, false, DebugFlags.debug, 0);
			ActionFactory.backupSetJob.start();
			json.put("new", true);
		}
		// The reply describes the slot's job whether it is new or not: its thread name, its start
		// time, and last true once it has finished.
		json.put("msg", ActionFactory.backupSetJob.getName());
		json.put("session", ActionFactory.backupSetJob.getStartTime());
		json.put("last", !ActionFactory.backupSetJob.isAlive());
		}
		// Code 0 even when no new job started; the "new" field tells the two cases apart.
		json.put("code", 0);
		return json;
	}
}
