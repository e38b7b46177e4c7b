/*
 * Backs up a folder twice with FileBackupFixture, first under an old job name and then under the
 * current time. One file changes in between, so the older job holds a replaced version. A
 * scheduled run through BackupSetScheduler then backs up again and frees up space. The index
 * before and after, together with the files under the destination, shows that only the replaced
 * version outside the retention went away.
 */
package com.alrero.backup;

import com.alrero.backupcmd.BackupSetScheduler;
import com.alrero.backupcmd.TimeUtil;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Space free-up with the set's retention policy, as a schedule with space-free-up set runs it after its backup. */
class SpaceFreeUpTest
{
    @TempDir
    File dir;

    /**
     * Lists every backup file the index holds under source as name@job, so the same name appears
     * once per kept version.
     */
    private static List<String> versions(CloudFileIndex index, String source) throws Exception
    {
        List<String> out = new ArrayList<>();
        for (Iterator it = index.getCloudStorage().listAll(source, null); it.hasNext(); )
        {
            BackupFile bf = (BackupFile) it.next();
            out.add(new File(bf.getFullPath()).getName() + "@" + bf.getBackupJob());
        }
        return out;
    }

    @Test
    void scheduledFreeUpRemovesVersionsPastTheRetention() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        File a = new File(f.source, "a.txt");
        FileBackupFixture.write(a, "alpha");
        FileBackupFixture.write(new File(f.source, "b.txt"), "bravo");
        // The recent job is named by the current time so it falls inside the retention, while the
        // old one lies far outside it.
        String old = "2020-01-01-10-00-00", recent = TimeUtil.format(new Date(), TimeUtil.JOB_PATTERN);
        f.backup(old);
        FileBackupFixture.write(a, "alpha, second version");
        // Moves the modification time 5 seconds forward so the second backup sees a changed file.
        a.setLastModified(a.lastModified() + 5000L);
        f.backup(recent);
        // The old job's copy of a sits at files/<job>/ followed by a's absolute path without its
        // leading separator.
        File oldData = new File(f.destination, FileBackupFixture.SET_ID + "/files/" + old + "/" + a.getPath().substring(1));
        assertTrue(oldData.isFile());
        CloudFileIndex before = f.openIndex("before");
        assertTrue(versions(before, f.source.getPath()).contains("a.txt@" + old), versions(before, f.source.getPath()).toString());
        before.close();

        ProjectInfo core = f.project();
        BackupSetType set = core.getProfile().getBackupSet(FileBackupFixture.SET_ID);
        // Collects the log lines, which are printed in the failure messages and checked for the
        // end of the backup.
        BackupFileCmdTest.Lines lines = new BackupFileCmdTest.Lines();
        BackupSetEvent log = new BackupSetEvent();
        log.addListener(lines);
        // Runs a backup followed by the free-up, as the scheduler does for this schedule. The job
        // name given is later than both earlier jobs.
        new BackupSetScheduler(core, set, log).runBackup(new AbstractSchedule.StartStop(set.getId(), set.getName(),
            System.currentTimeMillis(), -1L, "2026-01-03-10-00-00", "", true), f.cbHome.getCanonicalPath());

        CloudFileIndex after = f.openIndex("after");
        List<String> left = versions(after, f.source.getPath());
        after.close();
        assertFalse(left.contains("a.txt@" + old), "the replaced version of the old job is gone: " + left + " " + lines.lines);
        assertFalse(oldData.exists(), "its data left the destination");
        // b.txt is unchanged since the old job, so its old version is still its current one, and
        // its data under the old job's folder must stay.
        assertTrue(new File(oldData.getParentFile(), "b.txt").isFile(), "the data of a current version stays");
        assertTrue(left.contains("a.txt@" + recent) && left.contains("b.txt@" + old), "current versions stay: " + left);
        assertTrue(lines.has("End backup."), lines.lines.toString());
    }
}
