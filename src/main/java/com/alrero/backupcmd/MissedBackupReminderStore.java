/*
 * Keeps the missed-backup reminder records in an AbstractSummaryReport cache under the
 * MissedBackupReminder name. parseRecord rebuilds records from stored lines. The static messages
 * bundle is shared with MissedBackupReminderRecord for its parse errors.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.util.Date;

public final class MissedBackupReminderStore extends AbstractSummaryReport {

    private static ObcRes messages = ObcRes.INSTANCE;

    /**
     * @param baseDir the base location to store the records
     */
    public MissedBackupReminderStore(File baseDir, BaseSettings logger) {
        super(baseDir, "MissedBackupReminder", logger);
    }

    protected final StatisticsRecord parseRecord(File file, String[] fields) throws RecordParseException {
        MissedBackupReminderRecord r = new MissedBackupReminderRecord(file, fields);
        return r;
    }

    public final String getReportName() {
        return "MissedBackupReminderSummary";
    }

    static ObcRes getMessages() {
        return messages;
    }

    /**
     * Records are keyed by lastRun as a decimal string, so adding the same value twice replaces
     * the earlier record. Locking the cache keeps concurrent adds from interleaving.
     */
    public final void addRecord(long lastRun) {
        synchronized (getCache()) {
            MissedBackupReminderRecord r =
                    new MissedBackupReminderRecord(getFile(), new Date(), lastRun, log);
            getCache().put(Long.toString(lastRun), r);
        }
    }
}
