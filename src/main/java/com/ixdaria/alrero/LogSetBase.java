package com.ixdaria.alrero;

import com.alrero.backup.WorkingDirCleaner;

import java.util.Locale;

/**
 * A report manager over a client's own homes: the job records and statistics of its project and
 * the reports of its setting and log homes, in the client's language (reportOptions).
 */
public class LogSetBase extends WorkingDirCleaner implements ReportManager
{
	protected final ClientEnvironment b;
	protected final ClientProfile c;
	protected final Locale reportOptions;

	public LogSetBase(ClientEnvironment b, ClientProfile c)
	{
		super(b.getProjectInfo());
		this.b = b;
		this.c = c;
		this.reportOptions = b.getLocale();
	}

	protected com.ixdaria.obx.rpt.FileReport getProfileFileReport()
	{
		return new com.ixdaria.obx.rpt.FileReport(b.getSettingHome(), reportOptions);
	}

	protected com.ixdaria.obx.rpt.LogReport getProfileLogReport()
	{
		return new com.ixdaria.obx.rpt.LogReport(b.getSettingHome(), reportOptions);
	}

	protected com.ixdaria.obx.rpt.IntegrityReport getProfileIntegrityReport()
	{
		return new com.ixdaria.obx.rpt.IntegrityReport(b.getSettingHome(), reportOptions);
	}

	protected com.ixdaria.obx.rpt.PropertyReport getProfilePropertyReport()
	{
		return new com.ixdaria.obx.rpt.PropertyReport(b.getSettingHome(), reportOptions);
	}
}
