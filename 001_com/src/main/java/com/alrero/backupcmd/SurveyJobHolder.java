package com.alrero.backupcmd;

import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.util.ArrayList;

/**
 * Holds one SurveyJob rooted at the manager's home directory and passes every call straight to it.
 */
public final class SurveyJobHolder
{
	private SurveyJob survey;

	public SurveyJobHolder(LogManager manager, JobManager session, boolean secure)
	{
		this.survey = new SurveyJob(manager, manager.getHomeDir(), session, secure);
	}

	public final long getNextStart()
	{
		return this.survey.getNextStart();
	}

	public final void doUpload(String accountId, String accountKey, ProxySettings proxySettings, ArrayList backupSets)
	{
		this.survey.doUpload(accountId, accountKey, proxySettings, backupSets);
	}

}
