/*
 * Checks the v1 integrity check on a file set that FileBackupFixture has backed up to a local
 * destination. backup() fills the source with two files and an empty folder and runs job JOB.
 * data() finds JOB's copy of the source tree on the destination. check() opens the index into its
 * own folder, runs IntegrityCheck and releases the index with true. rows() turns every index entry
 * into a sorted text line. Each test changes the destination or the source, runs the check, and
 * then compares rows and counts with what should survive.
 */
package com.ixdaria.obc.util.integritycheck;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.alrero.backup.JobLogger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/** The integrity check (v1) of a set backed up to its local destination: the index against the destination's objects. */
class IntegrityCheckV1Test
{
    /**
     * Root given to the fixture; JUnit makes a new one for each test, so no test sees another's
     * destination.
     */
    @TempDir
    File dir;

    /**
     * Job IDs used as job folder names; JOB2 sorts after JOB, so it is the later job.
     */
    static final String JOB = "2026-01-01-10-00-00";
    static final String JOB2 = "2026-01-02-10-00-00";

    private FileBackupFixture backup() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        FileBackupFixture.write(new File(f.source, "a.txt"), "alpha");
        FileBackupFixture.write(new File(f.source, "sub/b.txt"), "bravo");
        new File(f.source, "empty").mkdirs();
        f.backup(JOB);
        return f;
    }

    private File data(FileBackupFixture f)
    {
        // Destination folder SET_ID/files/JOB followed by the source's absolute path without its
        // first character, the leading separator. A source at /t/src maps to
        // SET_ID/files/JOB/t/src, so the source tree is mirrored under the job folder.
        return new File(f.destination, FileBackupFixture.SET_ID + "/files/" + JOB + "/" + f.source.getPath().substring(1));
    }

    /** Runs v1 on the index as the destination holds it and puts the index back; the rows after it. */
    private static IntegrityCheckStats check(FileBackupFixture f, String folder) throws Exception
    {
        CloudFileIndex index = f.openIndex(folder);
        try
        {
            // The work folder sits beside the destination and is named after folder, so a check
            // never shares local files with an earlier rows() read.
            return new IntegrityCheck(index.getCloudStorage(), null, new File(f.destination.getParentFile(), folder), true, index, new JobLogger())
                .checkIntegrity();
        }
        finally
        {
            // Runs even when the check throws, so the index opened above is always released;
            // rows() releases with false instead.
            index.release(true);
        }
    }

    private static TreeSet<String> rows(FileBackupFixture f, String folder) throws Exception
    {
        CloudFileIndex index = f.openIndex(folder);
        TreeSet<String> out = new TreeSet<String>();
        try
        {
            // listAll from the root path "" walks every entry. The TreeSet sorts the lines and
            // drops duplicates, so comparisons do not depend on iteration order.
            for (Iterator it = index.getCloudStorage().listAll("", null); it.hasNext(); )
            {
                BackupFile bf = (BackupFile) it.next();
                // Job and in-job fields are part of the line, so an entry moved to another job
                // also counts as a change.
                out.add(bf.getType() + " " + bf.getFullPath() + " " + bf.getBackupJob() + " " + bf.getInBackupJob());
            }
        }
        finally
        {
            index.release(false);
        }
        return out;
    }

    @Test
    void orphanObjectsAreRemovedAndTheIndexKept() throws Throwable
    {
        FileBackupFixture f = backup();
        // a.txt changes before JOB2, so JOB2 stores a new a.txt and JOB's a.txt becomes an older
        // version.
        FileBackupFixture.write(new File(f.source, "a.txt"), "alpha 2");
        f.backup(JOB2);
        // Read before the stray objects are written; the check should leave the index equal to
        // this.
        TreeSet<String> before = rows(f, "read1");
        // Objects in JOB's data folder that no index entry names: a loose file, and a file whose
        // folder "gone" exists only because of it, so the emptied folder must also go.
        FileBackupFixture.write(new File(data(f), "orphan.bin"), "left over");
        FileBackupFixture.write(new File(data(f), "gone/x.bin"), "left over");

        IntegrityCheckStats stats = check(f, "check");

        assertFalse(new File(data(f), "orphan.bin").exists());
        assertFalse(new File(data(f), "gone").exists());
        assertTrue(new File(data(f), "a.txt").isFile());
        assertTrue(new File(data(f), "sub/b.txt").isFile());
        // JOB2's copy of a.txt must survive, as must JOB's entries checked above.
        assertTrue(new File(f.destination, FileBackupFixture.SET_ID + "/files/" + JOB2 + "/" + f.source.getPath().substring(1) + "/a.txt").isFile());
        assertEquals(before, rows(f, "read2"));
        // Counts 2 and 1 fit two current files (new a.txt and b.txt) plus JOB's a.txt kept as an
        // older version.
        assertEquals(2, stats.fileCount);
        assertEquals(1, stats.retainedFileCount);
    }

    @Test
    void aFolderDeletedAndMadeAgainIsCheckedOnce() throws Throwable
    {
        FileBackupFixture f = backup();
        // File first, then folder, because Files.delete refuses a folder that is not empty; JOB2
        // then records sub as gone.
        java.nio.file.Files.delete(new File(f.source, "sub/b.txt").toPath());
        java.nio.file.Files.delete(new File(f.source, "sub").toPath());
        f.backup(JOB2);
        // sub comes back with a new file in a third job, so the path sub appears in more than one
        // job.
        FileBackupFixture.write(new File(f.source, "sub/c.txt"), "charlie");
        f.backup("2026-01-03-10-00-00");
        TreeSet<String> before = rows(f, "read1");

        IntegrityCheckStats stats = check(f, "check");

        assertEquals(before, rows(f, "read2"));
        assertEquals(2, stats.fileCount);
        assertEquals(1, stats.retainedFileCount);
    }

    @Test
    void entriesWhoseDataIsGoneLeaveTheIndex() throws Throwable
    {
        FileBackupFixture f = backup();
        // Only the data object goes; the index still names sub/b.txt until the check runs.
        assertTrue(new File(data(f), "sub/b.txt").delete());

        IntegrityCheckStats stats = check(f, "check");

        TreeSet<String> after = rows(f, "read");
        assertFalse(after.toString().contains("b.txt"), after.toString());
        assertTrue(after.toString().contains("a.txt"), after.toString());
        // The empty folder has no data object, yet its entry must stay; fileCount 1 counts only
        // a.txt.
        assertTrue(after.toString().contains("/empty"), after.toString());
        assertEquals(1, stats.fileCount);
    }
}
