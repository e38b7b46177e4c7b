/*
 * Collects statistics rows as fixed Object arrays in the order they are added. Every method holds
 * the object lock, so threads can add rows while another thread takes a snapshot with getRecords.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;

/**
 * The usage statistics of one backup job, row by row: per set and change kind the count and the
 * bytes (sent and source), with the destination, and a total row.
 */
public final class BackupStatsStatement
{
    private final ArrayList rows = new ArrayList();

    public synchronized void addRecord(String backupSet, String method, String protocol, String job, String kind, int count,
                                       long bytes, long rawBytes, String destType, String destHost, String destPort)
    {
        // Slot 5 holds the count boxed as an Integer, and slots 6 and 7 hold the sent and raw
        // bytes boxed as Longs.
        rows.add(new Object[] { backupSet, method, protocol, job, kind, new Integer(count), new Long(bytes), new Long(rawBytes), destType, destHost, destPort });
    }

    public synchronized void addTotalRecord(String backupSet, String method, String protocol, String job, String destType,
                                            String destHost, String destPort, long bytes, long rawBytes, String jobType)
    {
        // Slot 4 is the literal "TOTAL" and slot 5 holds the job type String, so a reader must
        // check slot 4 before casting slot 5.
        rows.add(new Object[] { backupSet, method, protocol, job, "TOTAL", jobType, new Long(bytes), new Long(rawBytes), destType, destHost, destPort });
    }

    /** The rows added so far, each an Object[] in the order of the add arguments ("TOTAL" rows carry the job type as count). */
    public synchronized ArrayList getRecords()
    {
        // Copies the list, so rows added later do not appear in it; the row arrays themselves are
        // shared.
        return new ArrayList(rows);
    }
}
