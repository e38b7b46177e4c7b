/*
 * Report manager tied to one client environment and profile. Its constructor gives the
 * environment's project info to WorkingDirCleaner. Each getProfile* method builds a new report
 * object on every call, rooted at the environment's setting home and using reportLocale.
 */
package com.ixdaria.alrero;

import com.alrero.backup.WorkingDirCleaner;

import java.util.Locale;

/**
 * A report manager over a client's own homes: the job records and statistics of its project and
 * the reports of its setting and log homes, in the client's language (reportLocale).
 */
public class LogSetBase extends WorkingDirCleaner implements ReportManager
{
	protected final ClientEnvironment environment;
	protected final ClientProfile profile;
	protected final Locale reportLocale;

	public LogSetBase(ClientEnvironment environment, ClientProfile profile)
	{
		super(environment.getProjectInfo());
		this.environment = environment;
		this.profile = profile;
		// The locale is read once here, so reports made later do not follow any change to the
		// environment's locale.
		this.reportLocale = environment.getLocale();
	}

	protected com.ixdaria.obx.rpt.FileReport getProfileFileReport()
	{
		return new com.ixdaria.obx.rpt.FileReport(environment.getSettingHome(), reportLocale);
	}

	protected com.ixdaria.obx.rpt.LogReport getProfileLogReport()
	{
		return new com.ixdaria.obx.rpt.LogReport(environment.getSettingHome(), reportLocale);
	}

	protected com.ixdaria.obx.rpt.IntegrityReport getProfileIntegrityReport()
	{
		return new com.ixdaria.obx.rpt.IntegrityReport(environment.getSettingHome(), reportLocale);
	}

	protected com.ixdaria.obx.rpt.PropertyReport getProfilePropertyReport()
	{
		return new com.ixdaria.obx.rpt.PropertyReport(environment.getSettingHome(), reportLocale);
	}
}
