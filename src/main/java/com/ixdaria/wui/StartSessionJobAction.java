/*
 * Starts a SessionJob with the stored parameters unless the one held in ActionFactory is still
 * alive. It answers with whether a new job was started, the job's thread name, its start time and
 * whether it has finished. All of this happens under a lock on ActionFactory.class, which keeps
 * the check and the start together.
 */
package com.ixdaria.wui;

import com.ixdaria.afc.util.StringUtil;

import org.json.JSONObject;

public class StartSessionJobAction extends ActionBase
{
	protected String jobName;
	protected String sourceId;
	protected String targetId;
	protected String options;
	protected boolean flag;
	
	public void setParams(final String jobName, final String sourceId, final String targetId, final String options, final boolean flag)
	{
		this.jobName = jobName;
		this.sourceId = sourceId;
		this.targetId = targetId;
		// Options are normalised once here, and null becomes the empty string.
		this.options = options != null ? StringUtil.normalize(options) : "";
		this.flag = flag;
	}

	@Override
	protected JSONObject execute()
	{
		int code = 0;
		JSONObject json = new JSONObject();

		synchronized (ActionFactory.class)
		{
			if (ActionFactory.sessionJob != null && ActionFactory.sessionJob.isAlive())
			{
				System.out.println("Job is already running");
				json.put("new", false);
			}
			else
			{
				System.out.println("Starting new job");
				// A finished job is simply replaced by the new one.
				ActionFactory.sessionJob = new SessionJob(jobName, sourceId, targetId, options, flag);
				ActionFactory.sessionJob.start();
				json.put("new", true);
			}
			//response
			json.put("msg", ActionFactory.sessionJob.getName());
			json.put("session", ActionFactory.sessionJob.getStartTime());
			json.put("last", !ActionFactory.sessionJob.isAlive());
			json.put("code", code);
		}

		return json;
	}
}
