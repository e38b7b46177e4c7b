package com.alrero.backupcmd;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.alrero.HttpUtil;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds one SurveyJob rooted at the manager's home directory and passes every call straight to it.
 */
public final class SurveyJobHolder
{
	private SurveyJob survey;

	/** When the usage event was reported, kept as one 8-byte long. */
	private File usageReportFile;

	private boolean secure;

	public SurveyJobHolder(LogManager manager, JobManager session, boolean secure)
	{
		this.survey = new SurveyJob(manager, manager.getHomeDir(), session, secure);
		this.usageReportFile = new File(new File(BackupUtil.newChildFile(manager.getHomeDir(), "system"), "RoutineJob"), "UsageReport.log");
		this.secure = secure;
	}

	/**
	 * When the usage event was last reported (ms), 0 when it never was.
	 */
	public final long getLastReportTime()
	{
		if (!usageReportFile.isFile() || usageReportFile.length() < 8) return 0L;
		try
		{
			DataInputStream in = new DataInputStream(new FileInputStream(usageReportFile));
			try
			{
				return in.readLong();
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return 0L;
		}
	}

	/**
	 * Reports the usage event (visitor, backup set, client and its version) to the survey host
	 * and keeps the time it was reported; IOException when it cannot be sent (no host set).
	 */
	public final void report(String visitorId, String backupSetId, String clientId, String clientVersion) throws IOException
	{
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<request action=\"event\"");
		String[][] attrs = { { "visitor", visitorId }, { "backup-set", backupSetId }, { "client", clientId }, { "version", clientVersion } };
		for (int i = 0; i < attrs.length; i++)
		{
			String v = attrs[i][1] == null ? "" : attrs[i][1];
			xml.append(' ').append(attrs[i][0]).append("=\"").append(StringUtil.escape(v)).append('"');
		}
		xml.append("/>\n");
		HashMap fields = new HashMap();
		fields.put("content", xml.toString());
		InputStream in = HttpUtil.sendRequest(null, ServiceHosts.getHost(secure), "443", "/cls/api/ConfigCheck.do", fields, null, "https", true);
		in.close();
		File dir = usageReportFile.getParentFile();
		if (!dir.isDirectory()) dir.mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(usageReportFile));
		try
		{
			out.writeLong(System.currentTimeMillis());
		}
		finally
		{
			out.close();
		}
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
