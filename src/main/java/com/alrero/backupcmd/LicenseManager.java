/*
 * Checks the installation's licence by reading the key from the licence file and posting it to the
 * licence server, which answers with a properties text holding status, type, expiry and
 * restriction. validate makes that round trip when an online check is asked for or nothing is
 * confirmed yet, and otherwise reuses the confirmation from this run. The confirmed licence and
 * any over-limit message are shared state under the object lock. A failure clears the
 * confirmation, so the next call asks the server again. The getters are views of validate.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * The licence of an installation: the licence key in the licence file must be confirmed by the
 * licence server (host from the "lic.host" setting, else the licence host of the location), which
 * answers with the licence's type, expiry and limits. Without a licence file, or without the
 * server's confirmation, the check fails. An offline check uses the last confirmation of this
 * run.
 */
public final class LicenseManager
{
	private final File home;
	private final File licenseFile;
	private final UserProfile profile;
	private final LogManager log;
	private final SurveyJobHolder usage;
	private final boolean strict;
	/**
	 * The last licence the server confirmed; null until then and after a failed check.
	 */
	private LicenseInfo confirmed = null;
	/**
	 * The over-limit message of the last confirmation; null when the licence is within its limits.
	 */
	private String problem = null;

	public LicenseManager(File home, File licenseFile, UserProfile profile, LogManager log, SurveyJobHolder usage, boolean strict)
	{
		this.home = home;
		this.licenseFile = licenseFile;
		this.profile = profile;
		this.log = log;
		this.usage = usage;
		this.strict = strict;
	}

	private String readKey() throws ScheduleException
	{
		// A null or missing file fails before anything is read.
		if (licenseFile == null || !licenseFile.isFile())
		{
			throw new ScheduleException("No licence found (" + licenseFile + ").");
		}
		Properties p = new Properties();
		try
		{
			InputStream in = new FileInputStream(licenseFile);
			try
			{
				p.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new ScheduleException("Cannot read the licence file " + licenseFile + ": " + e.getMessage(), e);
		}
		// The key is the trimmed "license-key" property; a blank value counts as no key.
		String key = p.getProperty("license-key", "").trim();
		if ("".equals(key))
		{
			throw new ScheduleException("The licence file " + licenseFile + " holds no licence key.");
		}
		return key;
	}

	private LicenseInfo confirm(String key) throws ScheduleException
	{
		// System properties override the host and the port, and the port defaults to 80.
		String host = System.getProperty("lic.host", ProjectInfo.getLicenseDomains().getLicenseHost());
		String port = System.getProperty("lic.port", "80");
		HashMap params = new HashMap();
		params.put("key", key);
		params.put("product", ProjectInfo.getProductType().getCode());
		// The user name is sent only when a profile with a name is set.
		if (profile != null && profile.getName() != null) params.put("user", profile.getName());
		Properties reply = new Properties();
		try
		{
			InputStream in = new HttpClient().postForm(host, port, "/lic/validate", params);
			try
			{
				reply.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new ScheduleException("The licence server " + host + " could not confirm the licence: " + e.getMessage(), e);
		}
		// The status is compared ignoring case. OK and OVER_LIMIT both accept the licence;
		// anything else refuses it with the server's message, else its status, else "no answer".
		if (!"OK".equalsIgnoreCase(reply.getProperty("status")) && !"OVER_LIMIT".equalsIgnoreCase(reply.getProperty("status")))
		{
			throw new ScheduleException("The licence server refused the licence: " + reply.getProperty("message", reply.getProperty("status", "no answer")));
		}
		LicenseInfo info = LicenseInfo.fromReply(reply);
		// Set on every confirmation, so a later check that is within limits clears an earlier
		// problem.
		problem = "OVER_LIMIT".equalsIgnoreCase(reply.getProperty("status")) ? reply.getProperty("message", "The licence is used beyond its limits.") : null;
		return info;
	}

	/**
	 * The confirmed licence. A licence used beyond its limits comes as ListedNode (which still
	 * carries it); any other failure as ScheduleException.
	 */
	public final synchronized LicenseInfo validate(boolean online, boolean report) throws ListedNode, ScheduleException
	{
		// An offline call with a cached licence skips both the server and the file.
		if (online || confirmed == null)
		{
			try
			{
				confirmed = confirm(readKey());
			}
			catch (ScheduleException e)
			{
				confirmed = null;
				// report only decides whether the failure is logged; it is thrown either way.
				if (report && log != null) log.logError("LicenseManager.validate", "License", e.getMessage());
				throw e;
			}
		}
		// Over the limit, the licence is not returned normally but carried in the thrown
		// ListedNode with the message; an offline call reuses the cached problem and throws again.
		if (problem != null)
		{
			if (report && log != null) log.logWarn("LicenseManager.validate", "License", problem);
			ArrayList reasons = new ArrayList();
			reasons.add(problem);
			throw new ListedNode(problem, confirmed, reasons);
		}
		// In strict mode an expired licence is only logged, and only when report is set; it is
		// still returned.
		if (strict && confirmed.isExpired())
		{
			if (report && log != null) log.logError("LicenseManager.validate", "License", "The licence has expired.");
		}
		return confirmed;
	}

	public final LicenseStatus getStatus(boolean online, boolean report) throws ListedNode, ScheduleException
	{
		return validate(online, report);
	}

	public final License getLicense(boolean online) throws ListedNode, ScheduleException
	{
		// This overload never logs.
		return validate(online, false);
	}

	public final License getLicense(boolean online, boolean report) throws ListedNode, ScheduleException
	{
		return validate(online, report);
	}
}
