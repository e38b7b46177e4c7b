package com.ixdaria.alrero;

/**
 * The reports of a client home: its job records and statistics, and, for an edition that keeps its
 * logs at the backup server too, the client log sets (ClientLogSet). ProjectInfo.getReportManager()
 * gives the home's one.
 */
public interface ReportManager
{
}
