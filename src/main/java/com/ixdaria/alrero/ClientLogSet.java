/*
 * Gathers a client's logs, check sets, summary sets and reports from two places: the local setting
 * and log homes, and a rosLog folder under the setting home that mirrorDown fills from the server.
 * The constructor builds the search folder lists once, and every lookup then walks them in order,
 * local home first, so lookups by name return the first existing match. Report arrays are built
 * lazily on first call and then reused, so later changes to the folders are not reflected in them.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.cloud.RegexFileFilter;
import com.ixdaria.afc.cloud.obs.ObsTransport;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obx.util.integritycheck.CheckSet;
import com.ixdaria.obx.util.integritycheck.CheckSetReader;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ClientLogSet extends LogSetBase
{
	/**
	 * Holds the single folder settingHome/rosLog; the other two lists are derived from it.
	 */
	private List<File> rosLogDirs = null;

	private List<File> settingSearchDirs = null;

	private List<File> logSearchDirs = null;

	private com.ixdaria.obx.rpt.FileReport[] fileReports = null;

	private com.ixdaria.obx.rpt.LogReport[] logReports = null;

	private com.ixdaria.obx.rpt.IntegrityReport[] integrityReports = null;

	private com.ixdaria.obx.rpt.PropertyReport[] propertyReports = null;

	public ClientLogSet(ClientEnvironment environment, ClientProfile profile)
	{
		super(environment, profile);

		// Must run before any lookup, since every search method iterates these lists.
		initDirs();
	}

	private String getClientLogPath()
	{
		return "db/ClientLogs" + "/" + ObcRes.messages.getMessage("CBS_NAME", Locale.ENGLISH);
	}

	private File getRosLogDir()
	{
		String suffix = "rosLog";
		return new File(environment.getSettingHome(), suffix);
	}

	/**
	 * For setting home S and log home L this gives settingSearchDirs [S, S/rosLog] and
	 * logSearchDirs [L, S/rosLog/log]; the null checks keep repeated calls from appending entries
	 * twice.
	 */
	private void initDirs()
	{
		if (rosLogDirs == null)
		{
			rosLogDirs = new LinkedList();
			rosLogDirs.add(getRosLogDir());
		}

		if (settingSearchDirs == null)
		{
			settingSearchDirs = new LinkedList();
			settingSearchDirs.add(environment.getSettingHome());
			for (File d : rosLogDirs)
			{
				settingSearchDirs.add(d);
			}
		}

		if (logSearchDirs == null)
		{
			logSearchDirs = new LinkedList();
			logSearchDirs.add(environment.getLogHome());
			for (File d : rosLogDirs)
			{
				logSearchDirs.add(new File(d, "log"));
			}
		}
	}

	/**
	 * Mirrors the server path db/ClientLogs/<product name in English> into the local rosLog folder
	 * with a filter matching every name, returning the transferred size from the transport; the
	 * English locale keeps the server path the same whatever the user's language.
	 */
	public long mirrorDown(ObsTransport transport) throws IOException
	{
		String logPath = getClientLogPath();
		String rosLogDir = getRosLogDir().getCanonicalPath();

		String msg = com.ixdaria.afc.cloud.obs.ObsTransport.createMessage("MirrorDown from '" + logPath + "' to '" + rosLogDir + "'");

		/* @formatter:off */
		long transferSize = transport.mirror(com.ixdaria.afc.cloud.obs.ObsTransport.defaultContext(), msg,

			logPath,
			true,
			false,

			rosLogDir,
			true,
			false,

			null,

			false,
			new RegexFileFilter
				(true,
				 true,
				 ".*")
		);
		/* @formatter:on */

		return transferSize;
	}

	public ClientProfile getProfile()
	{
		return profile;
	}

	/**
	 * The profile's own report comes first, followed by one per rosLog folder, so index 0 is
	 * always the local profile.
	 */
	public com.ixdaria.obx.rpt.FileReport[] getFileReports()
	{
		if (fileReports == null)
		{
			List<com.ixdaria.obx.rpt.FileReport> fReports = new LinkedList();

			// profile log
			fReports.add(getProfileFileReport());

			// ros log
			for (File d : rosLogDirs)
			{
				fReports.add(new com.ixdaria.obx.rpt.FileReport(d, reportLocale));
			}

			fileReports = fReports.toArray(new com.ixdaria.obx.rpt.FileReport[fReports.size()]);
		}
		return fileReports;
	}

	public com.ixdaria.obx.rpt.LogReport[] getLogReports()
	{
		if (logReports == null)
		{
			List<com.ixdaria.obx.rpt.LogReport> lReports = new LinkedList();

			// profile log
			lReports.add(getProfileLogReport());

			// ros log
			for (File d : rosLogDirs)
			{
				lReports.add(new com.ixdaria.obx.rpt.LogReport(d, reportLocale));
			}

			logReports = lReports.toArray(new com.ixdaria.obx.rpt.LogReport[lReports.size()]);
		}
		return logReports;
	}

	public com.ixdaria.obx.rpt.IntegrityReport[] getIntegrityReports()
	{
		if (integrityReports == null)
		{
			List<com.ixdaria.obx.rpt.IntegrityReport> iReports = new LinkedList();

			// profile log
			iReports.add(getProfileIntegrityReport());

			// ros log
			for (File d : rosLogDirs)
			{
				iReports.add(new com.ixdaria.obx.rpt.IntegrityReport(d, reportLocale));
			}

			integrityReports = iReports.toArray(new com.ixdaria.obx.rpt.IntegrityReport[iReports.size()]);
		}
		return integrityReports;
	}

	public com.ixdaria.obx.rpt.PropertyReport[] getPropertyReports()
	{
		if (propertyReports == null)
		{
			List<com.ixdaria.obx.rpt.PropertyReport> iReports = new LinkedList();

			// profile log
			iReports.add(getProfilePropertyReport());

			// ros log
			for (File d : rosLogDirs)
			{
				iReports.add(new com.ixdaria.obx.rpt.PropertyReport(d, reportLocale));
			}

			propertyReports = iReports.toArray(new com.ixdaria.obx.rpt.PropertyReport[iReports.size()]);
		}
		return propertyReports;
	}

	// Get the name of all log set at search directories
	public List<String> getLogSetNames(String setper)
	{
		// A null or empty pattern yields null rather than an empty list; otherwise names from each
		// log search folder are appended in folder order, without removing duplicates.
		if (setper == null || "".equals(setper))
		{
			return null;
		}

		List<String> logSetNameList = new LinkedList();

		for (File searchDir : logSearchDirs)
		{
			String regex = LogSet.getNamePattern(searchDir, setper);
			List<String> matchList = LogSet.listNames(regex);
			if (matchList != null && matchList.size() > 0)
				logSetNameList.addAll(matchList);
		}

		return logSetNameList;
	}

	/**
	 * Returns the set from the first folder where its file exists, so a local log hides a mirrored
	 * one of the same name; null when none exists.
	 */
	public LogSet getLogSet(String setName, String logSetSuffix) throws IOException, InterruptedException
	{
		for (File searchDir : logSearchDirs)
		{
			File ros = LogSet.getFile(searchDir, setName, logSetSuffix, false);
			if (ros.exists())
				return new LogSet(environment, ros, setName, logSetSuffix);
		}

		return null;
	}

	// Get the name of all ros log files at search directories
	public List<String> getRosFileNames(String dirName)
	{
		// Same null-for-empty rule and folder-order merge as getLogSetNames, using the RosLogFile
		// name pattern.
		if (dirName == null || "".equals(dirName))
		{
			return null;
		}

		List<String> rosFileNameList = new LinkedList();

		for (File searchDir : logSearchDirs)
		{
			String regex = RosLogFile.getNamePattern(searchDir, dirName);
			List<String> matchList = RosLogFile.listNames(regex);
			if (matchList != null && matchList.size() > 0)
				rosFileNameList.addAll(matchList);
		}

		return rosFileNameList;
	}

	public RosLogFile getRosFile(String dirName, String fileName) throws IOException, InterruptedException
	{
		for (File searchDir : logSearchDirs)
		{
			File ros = RosLogFile.getFile(searchDir, dirName, fileName, false);
			if (ros.exists())
				return new RosLogFile(environment, ros, dirName, fileName);
		}

		return null;
	}

	/**
	 * Names from both setting folders are merged and sorted; a name found in both appears twice.
	 */
	public List<String> getCheckSetNames(CheckSetReader reader)
	{
		List<String> checkSetList = new LinkedList();

		for (File d : settingSearchDirs)
		{
			List<String> subCheckSets = reader.listSets(d);
			checkSetList.addAll(subCheckSets);
		}

		Collections.sort(checkSetList);

		return checkSetList;
	}

	/**
	 * Checks the setting home before rosLog, so the local check set wins; null if neither folder
	 * has the file.
	 */
	public CheckSet getCheckSet(String checkSetDate)
	{
		for (File d : settingSearchDirs)
		{
			if (CheckSet.getFile(d, checkSetDate).exists())
			{
				return new CheckSet(d, checkSetDate, environment.getLocale());
			}
		}

		return null;
	}

	/**
	 * Same merge-and-sort as getCheckSetNames, but using the summary set reader.
	 */
	public List<String> getSummarySetNames(SummarySetReader reader)
	{
		List<String> sumGenSetList = new LinkedList();

		for (File d : settingSearchDirs)
		{
			List<String> subSumGenSets = reader.listSets(d);
			sumGenSetList.addAll(subSumGenSets);
		}

		Collections.sort(sumGenSetList);

		return sumGenSetList;
	}

	/**
	 * First-match lookup like getCheckSet, building the summary set with the environment's locale.
	 */
	public SummarySet getSummarySet(String genDate)
	{
		for (File d : settingSearchDirs)
		{
			if (SummarySet.getFile(d, genDate).exists())
			{
				return new SummarySet(d, genDate, environment.getLocale());
			}
		}

		return null;
	}
}
