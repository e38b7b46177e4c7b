/*
 * Builds a block-database index of five BackupFile rows in a temporary directory, opens it as a
 * CloudStorage, and runs RetentionMerger.mergeByZone with a retention of 7 in the default time
 * zone. The listener records the content of each info event, which is how the removed path is
 * observed. The index is then listed again to check that only the old retained version of a.txt
 * went, while a recent retained b.txt and an old row in the Current group stay.
 */
package com.alrero.backupcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.JobEvent;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Retention merge over a destination's index - versions of jobs older than the retention go, current and newest stay. */
class RetentionMergeTest
{
    @TempDir
    Path dir;

    /**
     * Only the path, the job and the group differ between rows; the job is passed both as the
     * row's job and as its in-backup job, and every row carries the same 100 that the merge counts
     * as deleted size.
     */
    private static BackupFile row(String path, String job, String group)
    {
        return new BackupFile(null, "", job, path, "F", 0L, "ck", true, "1700000000000", 100L, 1000L, group, 0, 0, job,
                "", "", "", "", "", "", "rw", "", "1000", "", 0L, 0L, -1L, false, -1L, "");
    }

    @Test
    void oldVersionsAreMergedAway() throws Exception
    {
        File index = dir.toFile();
        // recent lies two days back, inside the retention of 7, and today is the job of the
        // Current rows.
        String recent = TimeUtil.format(TimeUtil.addDays(new Date(), -2), TimeUtil.JOB_PATTERN);
        String today = TimeUtil.format(new Date(), TimeUtil.JOB_PATTERN);
        BlockDB db = new BlockDB(null, index, "index", BackupFileKey.class, BackupFile.class, true, true, "rw",
                128, 16, (short) 128, 12, (byte) 7, 4, 1);
        BackupFile[] rows = { row("/data/a.txt", "2020-01-01-10-00-00", "2020-01-01-10-00-00"), row("/data/a.txt", today, "Current"),
                row("/data/b.txt", recent, recent), row("/data/b.txt", today, "Current"), row("/data/c.txt", "2019-05-05-10-00-00", "Current") };
        for (BackupFile bf : rows)
        {
            // The key is built from the row's in-backup job, so two versions of the same path get
            // distinct keys.
            db.insert(new BackupFileKey(bf.getInBackupJob(), bf), bf);
        }
        // Committed and closed before CloudStorage opens the same directory, so the merge sees all
        // five rows.
        db.commit();
        db.close();

        CloudStorage store = new CloudStorage("1", "set", index, "rw", null, new CloudDestinationSet(new ArrayList<>(), new ArrayList<>(), 0L), null);
        List<String> removed = new ArrayList<>();
        JobProgressListener listener = new JobProgressListener()
        {
            public void infoEvent(JobEvent e) { removed.add(String.valueOf(e.getContent())); }
            public void warnEvent(JobEvent e) { }
            public void errorEvent(JobEvent e) { }
            public void messageEvent(JobEvent e) { }
        };
        // Of the five rows, only a.txt's version from the old job is both outside the retention
        // and not in the Current group, hence one deletion of 100 and one info event carrying its
        // path.
        MergeResult result = new RetentionMerger(store, null, new CloudSettings(), null, null).mergeByZone(TimeZone.getDefault(), 7, listener);

        assertEquals(1, result.getDeletedCount(), result.toString());
        assertEquals(100L, result.getDeletedSize());
        assertEquals(List.of("/data/a.txt"), removed);
        List<String> left = new ArrayList<>();
        for (Iterator it = store.listAll("", (BackupFileFilter) null); it.hasNext();)
        {
            BackupFile bf = (BackupFile) it.next();
            left.add(bf.getFullPath() + "@" + bf.getInBackupJob());
        }
        // Five rows minus the one deleted leaves four.
        assertEquals(4, left.size(), left.toString());
        assertFalse(left.contains("/data/a.txt@2020-01-01-10-00-00"));
        assertTrue(left.contains("/data/c.txt@Current") && left.contains("/data/b.txt@" + recent), left.toString());
        store.close(true);
    }
}
