/*
 * Backs up a source folder twice through FileBackupFixture, rewriting a.txt and deleting b.txt
 * between the two jobs. It then opens a RestoreSet on the set's destination and checks what
 * CloudRestoreListUtil reports: the backup days newest first, a job's time on its day, the files
 * as of the newest job or as of the first day's end, and a name search below the source folder.
 * The RestoreSet is closed in finally, so its connection is released even when an assertion fails.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.rset.file.BackupSetInfo;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SearchCriteria;
import com.ixdaria.obc.core.rset.file.RestoreDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** The restore listing of a set backed up twice to its local destination: dates, times, the files at a job, a search by name. */
class CloudRestoreListTest
{
    @TempDir
    File dir;

    private static List<String> names(Collection<RestoreFile> files)
    {
        // Each entry becomes name@job and the list is sorted, so the assertions do not depend on
        // the order listFiles or fetchFiles return; a folder appears under its own name, e.g. sub@
        // followed by the first job.
        return files.stream().map(rf -> rf.getName() + "@" + rf.getBackupJob()).sorted().collect(Collectors.toList());
    }

    @Test
    void listsDatesTimesFilesAndSearches() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        File a = new File(f.source, "a.txt");
        FileBackupFixture.write(a, "alpha");
        FileBackupFixture.write(new File(f.source, "b.txt"), "bravo");
        FileBackupFixture.write(new File(f.source, "sub/d.txt"), "delta in sub");
        String job1 = "2026-01-01-10-00-00", job2 = "2026-01-02-10-00-00";
        f.backup(job1);
        FileBackupFixture.write(a, "alpha, second version");
        // Moves the modification time 5000 ms ahead, so the rewritten a.txt differs from the first
        // job's copy in time as well as in size.
        a.setLastModified(a.lastModified() + 5000L);
        assertTrue(new File(f.source, "b.txt").delete());
        f.backup(job2);

        ProjectInfo core = f.project();
        BackupSetType set = f.backupSet(core);
        RestoreSet rs = new RestoreSet(core, new BackupSetInfo(set.getId(), set.getName(), set.getType(), set.getName()), FileBackupFixture.DEST_ID);
        try
        {
            CloudRestoreListUtil util = new CloudRestoreListUtil(rs.getConnection());
            // Each entry is the day part of a job name, and the newer day comes first.
            assertEquals(List.of("2026-01-02", "2026-01-01"), util.getRestoreDates().stream().map(RestoreDate::getDate).collect(Collectors.toList()));
            assertTrue(util.getRestoreTimes("2026-01-01").contains(new RestoreDate(job1, "10-00-00")));

            String src = f.source.getPath();
            rs.setCurrentJob("Current");
            // With Current, a.txt resolves to the second job's version, b.txt is absent because it
            // was deleted before that job, and sub keeps the first job because nothing in it
            // changed.
            assertEquals(List.of("a.txt@" + job2, "sub@" + job1), names(util.listFiles(rs, src, null, "", "ALL")), "the deleted file is gone");
            // A job value at hour 24 of the first day selects the versions as of that day's end,
            // so the first a.txt and the later-deleted b.txt both appear again.
            rs.setCurrentJob("2026-01-01-24-00-00");
            assertEquals(List.of("a.txt@" + job1, "b.txt@" + job1, "sub@" + job1), names(util.listFiles(rs, src, null, "", "ALL")),
                "the first day's versions");

            rs.setCurrentJob("Current");
            List<RestoreFile> found = new ArrayList<>();
            // The pattern is upper case yet still finds d.txt inside sub, and the sub folder
            // itself is not among the results.
            util.fetchFiles(rs, found, src, null, 0, -1, "ALL", new SearchCriteria("D*.TXT", "", ""), "", "ALL");
            assertEquals(List.of("d.txt@" + job1), names(found), "a search by name finds the file below the folder");
        }
        finally
        {
            rs.close();
        }
    }
}
