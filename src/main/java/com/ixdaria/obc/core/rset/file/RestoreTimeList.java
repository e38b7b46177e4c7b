/*
 * A list of RestoreDate entries; addTime wraps a job and time pair and appends it in call order,
 * with no sorting or duplicate check.
 */
package com.ixdaria.obc.core.rset.file;

import java.util.ArrayList;

/** The backups of one date a restore can pick: the job ("yyyy-MM-dd-HH-mm-ss") and its time. */
public final class RestoreTimeList extends ArrayList<RestoreDate>
{
    public RestoreTimeList(int initialCapacity, int increment)
    {
        super(initialCapacity);
    }

    public final void addTime(String job, String time)
    {
        add(new RestoreDate(job, time));
    }
}
