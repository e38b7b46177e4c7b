/*
 * Tests check the cloud generator's own tasks, either through a full backup run by
 * FileBackupFixture or by building the generator directly. The first two read the run's log or the
 * remote index afterwards. The third asks a FileFinishTask which DeltaFileTasks its shouldSkip
 * matches. Each test is stopped after 60 s.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.alrero.backupcmd.DefaultFileQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** The cloud generator's own tasks in a backup to a destination. */
class CloudFileTasksTest
{
    @TempDir
    File dir;

    /** The finish entry of a source: FileFinishCheckTask logs it once the run's changes are sent. */
    @Test
    @Timeout(60)
    void logsTheSourceFinishedBeforeTheTotals() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        FileBackupFixture.write(new File(f.source, "a.txt"), "alpha");
        f.backup("2026-01-01-10-00-00");
        // The log line expected when the source folder finishes, with the folder's name in quotes.
        String fin = "[server] [FIN] \"" + f.source.getName() + "\"";
        assertEquals(1, f.log.stream().filter(fin::equals).count(), "once, before the run's totals");
        // The finish line must come before the new-file totals; the assertion above already proved
        // the line is present.
        assertTrue(f.log.indexOf(fin) < f.log.indexOf("[info] BS_NEW_FILE_TOTAL [1]"), f.log.toString());
    }

    /** A changed display name: the cloud generator's UpdateHeaderTask updates the current version's header, nothing is sent again. */
    @Test
    @Timeout(60)
    void updatesTheHeaderOfARenamedEntry() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        File a = new File(f.source, "a.txt");
        FileBackupFixture.write(a, "alpha");
        f.backup("2026-01-01-10-00-00");
        // The second run changes only a.txt's display name; its content stays the same.
        f.backup("2026-01-02-10-00-00", bfl -> { if (bfl.getFullPath().equals(a.getPath())) bfl.setDisplayName("Alpha"); return bfl; });
        CloudFileIndex index = f.openIndex("check");
        BackupFile ra = index.getCloudStorage().getBackupFile(a.getPath());
        // ra is read before the index closes, so the assertions do not need the index open.
        index.close();
        assertEquals("Alpha", ra.getDisplayName(), f.log.toString());
        // The job stays the first one, so the rename updated the header without sending the data
        // again.
        assertEquals("2026-01-01-10-00-00", ra.getBackupJob(), "the data stays in the first job");
    }

    /** A source's finish waits for delta work on the source and inside it, not on a sibling whose name begins with the source's. */
    @Test
    @Timeout(60)
    void finishWaitsOnlyForDeltasOfItsOwnEntries() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        ProjectInfo core = f.project();
        BackupSetType set = f.backupSet(core);
        // One canonical work folder, per set id, is shared by the index and the generator.
        String workDir = new File(set.getTempDir(), set.getId()).getCanonicalPath();
        CloudFileIndex index = ProjectInfo.initRemoteBdb(set, "2026-01-01-10-00-00", "", new BackupSetEvent(FileBackupFixture.DEST_ID),
            set.getDestination(FileBackupFixture.DEST_ID), new CloudSettings(), workDir);
        CloudFileBackupBase generator = new CloudFileBackupBase(new BackupSetEvent(FileBackupFixture.DEST_ID), set, "2026-01-01-10-00-00",
            new DefaultFileQueue(2), core, "", index.getCloudStorage(), workDir);
        try
        {
            FileFinishTask finish = new FileFinishTask(generator, entry("T", f.source.getPath()));
            // shouldSkip is true for a file inside the source, and false for a.txt in the sibling
            // folder named source + "2" and for the file source + ".txt", which only share the
            // source's text.
            assertTrue(finish.shouldSkip(new DeltaFileTask(generator, entry("F", new File(f.source, "a.txt").getPath()), null)));
            assertFalse(finish.shouldSkip(new DeltaFileTask(generator, entry("F", f.source.getPath() + "2" + File.separator + "a.txt"), null)));
            assertFalse(finish.shouldSkip(new DeltaFileTask(generator, entry("F", f.source.getPath() + ".txt"), null)));
        }
        finally
        {
            // The generator is closed before the index whose storage it writes to.
            generator.close();
            index.close();
        }
    }

    /**
     * An entry with only a type and a path filled in; the path is repeated in two later fields,
     * and the rest are empty, zero or -1.
     */
    private static BackupFileLocal entry(String type, String path)
    {
        return new BackupFileLocal(type, "", path, "0", -1L, "", false, "", 0L, 0L, "", -1, -1, "", "", "", "", "", "", "", "", "", "0", "",
            path, path, "");
    }
}
