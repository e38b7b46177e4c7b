/*
 * Backs up a fixture's source once with the fixture's own job, changes the source, records the
 * changes in a CdpQueue, and then runs CdpBackupTask step by step through runCdp. The checks look
 * at the new job's folder in the destination and at the index, which must show the created,
 * renamed, deleted and changed paths as the queue describes them. The 60-second timeouts end a
 * test whose task hangs rather than letting it block the build.
 */
package com.alrero.backup;

import com.alrero.backupcmd.JobState;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CdpQueue;
import com.ixdaria.obc.core.bset.file.CdpRecord;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The CDP backup of a set from the change queue that the CDP code fills. */
class CdpBackupTaskTest
{
    @TempDir
    File dir;

    @Test
    @Timeout(60)
    void backsUpTheQueuedChanges() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        FileBackupFixture.write(new File(f.source, "a.txt"), "alpha");
        // The first job stores a.txt, so it is already in the index when the CDP job runs.
        f.backup("2026-01-01-10-00-00");
        File b = new File(f.source, "b.txt");
        FileBackupFixture.write(b, "bravo, created later");

        String job = "2026-01-02-10-00-00";
        BackupFileCmdTest.Lines lines = runCdp(f, job, new CdpRecord((byte) 1, b.getPath(), ""));

        File data = new File(f.destination, FileBackupFixture.SET_ID + "/files/" + job + "/" + f.source.getPath().substring(1));
        assertTrue(new File(data, "b.txt").isFile(), lines.lines.toString());
        assertFalse(new File(data, "a.txt").exists(), "only the queued change is sent");
        CloudFileIndex index = f.openIndex("check");
        BackupFile rb = index.getCloudStorage().getBackupFile(b.getPath());
        assertEquals(job, rb.getBackupJob());
        assertEquals("bravo, created later", FileBackupFixture.stored(index, rb));
        index.close();
    }

    /** A moved path (the old path as the checksum path), a deleted and a modified one, each through the CDP generator's own tasks. */
    @Test
    @Timeout(60)
    void movesDeletesAndUpdatesTheQueuedPaths() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        File a = new File(f.source, "a.txt");
        File x = new File(f.source, "d/x.txt");
        FileBackupFixture.write(a, "alpha");
        FileBackupFixture.write(x, "x-ray");
        File m = new File(f.source, "m.txt");
        FileBackupFixture.write(m, "mike");
        f.backup("2026-01-01-10-00-00");
        FileBackupFixture.write(m, "mike, changed");
        File c = new File(f.source, "c.txt");
        // The rename and the delete happen after the first job, so the index still holds a.txt and
        // d/x.txt until the CDP job runs.
        assertTrue(a.renameTo(c) && x.delete());

        String job = "2026-01-02-10-00-00";
        // The first record gives the old path a and then the new path c; the other two name only
        // one path.
        BackupFileCmdTest.Lines lines = runCdp(f, job, new CdpRecord((byte) 4, a.getPath(), c.getPath()),
            new CdpRecord((byte) 2, x.getPath(), ""), new CdpRecord((byte) 3, m.getPath(), ""));

        CloudFileIndex index = f.openIndex("check");
        BackupFile rc = index.getCloudStorage().getBackupFile(c.getPath());
        assertNotNull(rc, lines.lines.toString());
        // Only c's content is checked, not its job, so the stored data may be the first job's copy
        // of a.txt.
        assertEquals("alpha", FileBackupFixture.stored(index, rc));
        assertNull(index.getCloudStorage().getBackupFile(a.getPath()), "the old path leaves the current files");
        assertNull(index.getCloudStorage().getBackupFile(x.getPath()), "the deleted path leaves the current files");
        BackupFile rm = index.getCloudStorage().getBackupFile(m.getPath());
        assertEquals(job, rm.getBackupJob());
        assertEquals("mike, changed", FileBackupFixture.stored(index, rm));
        index.close();
    }

    /** A CDP job of a set whose change queue was never written (no change seen yet) ends without error. */
    @Test
    @Timeout(60)
    void aJobBeforeAnyQueuedChangeSendsNothing() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        FileBackupFixture.write(new File(f.source, "a.txt"), "alpha");
        f.backup("2026-01-01-10-00-00");

        String job = "2026-01-02-10-00-00";
        BackupFileCmdTest.Lines lines = runCdp(f, job);
        assertFalse(lines.has("[error]"), lines.lines.toString());
        assertFalse(new File(f.destination, FileBackupFixture.SET_ID + "/files/" + job).exists());
    }

    /** A CDP job of the set from the queued records, its steps as it runs them behind the licence check, which refuses here. */
    private static BackupFileCmdTest.Lines runCdp(FileBackupFixture f, String job, CdpRecord... records) throws Throwable
    {
        ProjectInfo core = f.project();
        BackupSetType set = f.backupSet(core);
        AbstractDestination dest = set.getDestination(FileBackupFixture.DEST_ID);
        // With no records the queue is never created, which is the case
        // aJobBeforeAnyQueuedChangeSendsNothing covers.
        if (records.length > 0)
        {
            CdpQueue changes = new CdpQueue(set, dest);
            for (CdpRecord r : records)
                changes.append2(r);
            // flush writes the appended records out before the task is created to read them.
            changes.flush();
        }

        BackupFileCmdTest.Lines lines = new BackupFileCmdTest.Lines();
        BackupSetEvent event = new BackupSetEvent(FileBackupFixture.DEST_ID);
        event.addListener(lines);
        CdpBackupTask task = new CdpBackupTask(set, "", "", event, job,
            new BackupJobConfig(List.of(FileBackupFixture.DEST_ID), false, new JobState(job)), dest, System.currentTimeMillis() + 1000L);
        // Each step runs on the test's thread, so an exception from any of them fails the test
        // directly.
        task.initialize();
        task.loadRemoteDatabase("");
        task.createBackupEngine();
        task.startBackup("");
        task.endBackup();
        task.finishBackupEvent();
        // Lines holds every info, warning and error event of the run for the caller to assert on.
        return lines;
    }
}
