/*
 * Bundles what one survey upload carries: the machine's ComputerInfo, the per-type backup-set and
 * destination counts, and the formatted survey time. SurveyJob builds it and passes it to the
 * uploader inside a request.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.ComputerInfo;

public final class SurveyReport
{
	private ComputerInfo computerInfo;

	private StatisticsCounts statistics;

	private String surveyTime;

	public SurveyReport(ComputerInfo computerInfo, StatisticsCounts statistics, String surveyTime)
	{
		this.computerInfo = computerInfo;
		this.statistics = statistics;
		this.surveyTime = surveyTime;
	}

	/**
	 * @return the computerInfo
	 */
	public final ComputerInfo getComputerInfo()
	{
		return this.computerInfo;
	}

	/**
	 * @return the statistics
	 */
	public final StatisticsCounts getStatistics()
	{
		return this.statistics;
	}

	/**
	 * @return the surveyTime
	 */
	public final String getSurveyTime()
	{
		return this.surveyTime;
	}

}
