/*
 * Tests the check of a backup set's file index on its destination. The first test backs up two
 * files, adds extra versions straight into the cloud index, walks the whole listing through
 * CloudBackupFileIterator, and then checks which versions it hands out, which data files and index
 * rows are gone, and which message keys the listener saw. The second test feeds one delta with no
 * full version to BackupFileValidator over a small BackupSetContext that only records deletions,
 * once silent and once not.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.BackupFileValidator;
import com.ixdaria.afc.bfs.BackupSetContext;
import com.ixdaria.afc.bfs.cloud.CloudBackupFileIterator;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The check of a set's index on its destination (CloudBackupFileIterator on BackupFileValidator): broken delta chains and orphan checksums leave the destination. */
class IndexValidatorTest
{
    @TempDir
    File dir;

    /** A version of bf's path in another job, of another type, made from the given full job; its data written when asked. */
    private static BackupFile version(FileBackupFixture f, CloudFileIndex index, BackupFile bf, String job, String type, String fullJob, boolean data) throws Exception
    {
        // Cloning leaves the indexed row of bf untouched, so the copy becomes a separate row for
        // the new job.
        BackupFile v = (BackupFile) bf.clone();
        v.setBackupJob(job);
        v.setInBackupJob(job);
        v.setType(type);
        // The full job is what ties a delta or checksum to its base version, so a job with no full
        // row leaves the chain broken.
        v.setFullBackupJob(fullJob);
        index.getCloudStorage().addBackupFile(v);
        // Only with data true does the version get a data file at the path dataOf computes, so the
        // test can later see whether the check removed it.
        if (data) FileBackupFixture.write(dataOf(f, v), "delta");
        return v;
    }

    private static File dataOf(FileBackupFixture f, BackupFile v)
    {
        // Data files sit under the fixture's destination, at the path CloudManager derives from
        // the set id, the version's backup job and its full path.
        return new File(f.destination, com.ixdaria.afc.bfs.cloud.CloudManager.getDataPath(FileBackupFixture.SET_ID, v.getBackupJob(), v.getFullPath()));
    }

    @Test
    void brokenDeltasAndOrphanChecksumsAreRemovedAndTheFullVersionStands() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        FileBackupFixture.write(new File(f.source, "x.txt"), "x");
        FileBackupFixture.write(new File(f.source, "y.txt"), "y");
        String job = "2026-01-01-10-00-00";
        // This single job stores x.txt and y.txt as full versions, type F, which the extra
        // versions below build on.
        f.backup(job);

        CloudFileIndex index = f.openIndex("check");
        BackupFile x = index.getCloudStorage().getBackupFile(new File(f.source, "x.txt").getPath());
        BackupFile y = index.getCloudStorage().getBackupFile(new File(f.source, "y.txt").getPath());
        BackupFile goodDelta = version(f, index, x, "2026-01-02-10-00-00", "D", job, true);
        // This delta is newer than goodDelta but points at a full job the backup never ran, so its
        // chain has no base.
        BackupFile brokenDelta = version(f, index, x, "2026-01-03-10-00-00", "D", "2025-12-31-10-00-00", true);
        // A checksum version of y with data but nothing after it, which the check is expected to
        // treat as an orphan.
        BackupFile orphanChecksum = version(f, index, y, "2026-01-04-10-00-00", "C", job, true);

        BackupFileCmdTest.Lines lines = new BackupFileCmdTest.Lines();
        BackupSetEvent event = new BackupSetEvent(FileBackupFixture.DEST_ID);
        event.addListener(lines);
        // The iterator gets the index's whole listing and reports through event, so its messages
        // reach lines.
        CloudBackupFileIterator it = new CloudBackupFileIterator("Documents", "", FileBackupFixture.SET_ID, true, event, index.getOperations(),
            index.getCloudStorage().listAll("", (BackupFileFilter) null), f.userHome.getPath(), true);
        List<String> kept = new ArrayList<String>();
        // takeNext returns null when done. Folders are skipped, and each file is keyed as
        // name@type@fullJob so the test sees which version stood.
        for (BackupFile bf; (bf = it.takeNext()) != null; ) if (!bf.isDir()) kept.add(bf.getName() + "@" + bf.getType() + "@" + bf.getFullBackupJob());
        // Sorting makes the comparison independent of the iterator's order.
        kept.sort(null);

        // x is expected as goodDelta rather than the newer broken delta, and y falls back to its
        // full version once the checksum is gone.
        assertEquals(List.of("x.txt@D@" + job, "y.txt@F@" + job), kept, "the newest version of the chain stands, with its full job");
        assertFalse(dataOf(f, brokenDelta).exists(), "the delta whose full file is missing left the destination");
        assertFalse(dataOf(f, orphanChecksum).exists(), "the checksum with no data after it left the destination");
        assertTrue(dataOf(f, goodDelta).exists() && dataOf(f, x).exists() && dataOf(f, y).exists());
        List<String> rows = new ArrayList<String>();
        // Listing the index again shows that the rows left it too, not only the data files.
        for (Iterator r = index.getCloudStorage().listAll("", (BackupFileFilter) null); r.hasNext(); )
        {
            BackupFile bf = (BackupFile) r.next();
            if (!bf.isDir()) rows.add(bf.getName() + "@" + bf.getBackupJob());
        }
        assertFalse(rows.contains("x.txt@" + brokenDelta.getBackupJob()) || rows.contains("y.txt@" + orphanChecksum.getBackupJob()), rows.toString());
        assertTrue(lines.has("BROKEN_LINK_DELTA_TPLATE") && lines.has("DELETE_ORPHAN_CHECKSUM_REASON_TPLATE"), lines.lines.toString());
        index.close();
    }

    @Test
    void aDeltaWithoutItsFullFileIsReportedAndRemovedUnderASetEvent() throws Throwable
    {
        // The outcome must be the same whether or not the validator runs silent.
        for (boolean silent : new boolean[] { true, false })
        {
            List<String> deleted = new ArrayList<String>();
            BackupSetContext set = new BackupSetContext()
            {
                public String getName() { return "Documents"; }
                public File getBSetDir() { return dir; }
                // Records the job of each deleted file. List.add returns true, so every delete
                // reports success.
                public boolean delete(String path, BackupFile file, Object reason, boolean keepIndex) { return deleted.add(file.getBackupJob()); }
            };
            BackupFile delta = new BackupFile();
            delta.setBSetPath(dir.getPath());
            delta.setFullPath("/data/x.txt");
            delta.setType("D");
            delta.setBackupJob("2026-01-02-10-00-00");
            delta.setInBackupJob("2026-01-02-10-00-00");
            // The only input is this delta, so the full job it names can never be found.
            delta.setFullBackupJob("2026-01-01-10-00-00");
            BackupFileCmdTest.Lines lines = new BackupFileCmdTest.Lines();
            BackupSetEvent event = new BackupSetEvent(FileBackupFixture.DEST_ID);
            event.addListener(lines);
            BackupFileValidator it = new BackupFileValidator("Documents", "", silent, event, set, List.of(delta).iterator(), "check", true);

            assertNull(it.takeNext(), "the delta without its full file is not handed out");
            assertEquals(List.of("2026-01-02-10-00-00"), deleted, "silent=" + silent);
            assertTrue(lines.has("NO_FULL_FILE_TPLATE"), lines.lines.toString());
        }
    }
}
