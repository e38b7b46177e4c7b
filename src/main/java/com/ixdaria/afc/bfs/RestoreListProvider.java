/*
 * Gives a restore its two-level listing: first the dates that have backups, then the backup times
 * within one chosen date.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.obc.core.rset.file.RestoreDateList;
import com.ixdaria.obc.core.rset.file.RestoreTimeList;

/** What a restore lists first: the dates that have backups, then the backup times of a date. */
public interface RestoreListProvider
{
    RestoreDateList getRestoreDates();

    RestoreTimeList getRestoreTimes(String selectedDate);
}
