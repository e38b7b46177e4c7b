package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.alrero.backupcmd.CloudStorage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Iterator;

import static org.junit.jupiter.api.Assertions.*;

/** A file backup set to a local destination through the file engine: first run, incremental run, and the rules they rest on. */
class FileBackupTest
{
    @TempDir
    File dir;

    @Test
    void backsUpTheSetAndThenOnlyItsChanges() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        File a = new File(f.source, "a.txt"), b = new File(f.source, "b.txt"), d = new File(f.source, "sub/d.txt");
        FileBackupFixture.write(a, "alpha");
        FileBackupFixture.write(b, "bravo");
        FileBackupFixture.write(d, "delta in sub");
        FileBackupFixture.write(new File(f.source, "c.tmp"), "excluded by the filter");
        String job1 = "2026-01-01-10-00-00", job2 = "2026-01-02-10-00-00";

        f.backup(job1);

        File data1 = new File(f.destination, FileBackupFixture.SET_ID + "/files/" + job1);
        String rel = f.source.getPath().substring(1);
        assertTrue(new File(data1, rel + "/a.txt").isFile(), "a.txt stored; log: " + f.log);
        assertTrue(new File(data1, rel + "/sub/d.txt").isFile());
        assertFalse(new File(data1, rel + "/c.tmp").exists(), "the filtered file is not stored");
        assertTrue(new File(f.destination, FileBackupFixture.SET_ID + "/index").isDirectory(), "the index is on the destination");

        CloudFileIndex index = f.openIndex("check1");
        CloudStorage db = index.getCloudStorage();
        BackupFile ra = db.getBackupFile(a.getPath());
        assertNotNull(ra, "a.txt in the index");
        assertEquals(job1, ra.getBackupJob());
        assertEquals("alpha", FileBackupFixture.stored(index, ra));
        assertNotNull(db.getBackupFile(d.getParent()), "the sub-folder in the index");
        assertNotNull(db.getBackupFile(d.getPath()));
        assertNull(db.getBackupFile(new File(f.source, "c.tmp").getPath()));
        index.close();

        // second run: a.txt changed, b.txt deleted, d.txt as it was
        FileBackupFixture.write(a, "alpha, second version");
        a.setLastModified(a.lastModified() + 5000L);
        assertTrue(b.delete());
        f.log.clear();
        f.backup(job2);

        File data2 = new File(f.destination, FileBackupFixture.SET_ID + "/files/" + job2);
        assertTrue(new File(data2, rel + "/a.txt").isFile(), "the change is stored; log: " + f.log);
        assertFalse(new File(data2, rel + "/sub/d.txt").exists(), "an unchanged file is not sent again");
        assertFalse(new File(data2, rel + "/b.txt").exists());

        index = f.openIndex("check2");
        db = index.getCloudStorage();
        ra = db.getBackupFile(a.getPath());
        assertEquals(job2, ra.getBackupJob());
        assertEquals("alpha, second version", FileBackupFixture.stored(index, ra));
        assertEquals(job1, db.getBackupFile(d.getPath()).getBackupJob());
        assertNull(db.getBackupFile(b.getPath()), "the deleted file is no longer current");
        boolean deletionRecorded = false, oldVersionKept = false;
        for (Iterator it = db.listAll(f.source.getPath(), null); it.hasNext(); )
        {
            BackupFile bf = (BackupFile) it.next();
            if (bf.getFullPath().equals(b.getPath()) && job2.equals(bf.getInBackupJob()) && bf.isDeleted()) deletionRecorded = true;
            if (bf.getFullPath().equals(a.getPath()) && job2.equals(bf.getInBackupJob()) && job1.equals(bf.getBackupJob())) oldVersionKept = true;
        }
        assertTrue(deletionRecorded, "the deletion is recorded in the second job");
        assertTrue(oldVersionKept, "the replaced version of a.txt is kept");
        index.close();
    }

    @Test
    void filterAndSelectionDecideWhatIsBackedUp() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        BackupSetType set = f.backupSet(f.project());
        FileBackupFixture.write(new File(f.source, "x.tmp"), "x");
        FileBackupFixture.write(new File(f.source, "x.txt"), "x");
        assertFalse(set.isSelectedForBackup(new File(f.source, "x.tmp").getPath(), false));
        assertTrue(set.isSelectedForBackup(new File(f.source, "x.txt").getPath(), false));
        assertFalse(set.isSelectedForBackup(new File(dir, "elsewhere.txt").getPath(), false), "outside the selected folder");
    }
}
