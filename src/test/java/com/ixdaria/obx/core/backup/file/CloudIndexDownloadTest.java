/*
 * storeIndex creates one job's index on the local destination: it creates index.db through
 * IndexDatabase and then inserts file rows into it directly over SQLite JDBC. Each test builds a
 * RemoteBDB$Cloud with its own job ID and a local work folder, opens it, and checks what listFiles
 * returns. The tests cover three cases: choosing the newest stored index, starting a later job
 * from a freshly uploaded one, and recovering from a corrupt local copy. Each instance a test
 * opens ends with uploadIndexOptions(false, false, false).
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The index of a cloud set: a job on a fresh computer finds the newest job folder on the
 * destination that holds an index, downloads the index from it and lists the backed-up files.
 */
class CloudIndexDownloadTest
{
    /**
     * Holds both the destination and the local work folders of each test.
     */
    @TempDir
    File dir;

    /** Writes the destination's index of a job: an index database holding the files of the top folder. */
    private void storeIndex(File destination, String job, String... names) throws Exception
    {
        // Index folder SET_ID/index/<job>, one for each job.
        File folder = new File(destination, FileBackupFixture.SET_ID + "/index/" + job);
        // Opened in "rw" mode and closed at once, so that index.db exists before the rows below
        // are inserted.
        new com.ixdaria.alrero.IndexDatabase(null, "1000", FileBackupFixture.SET_ID, "Documents", false, folder, "rw", new BackupSetEvent(), null, null, -1, true,
            false, true, false, null).close(true);
        // Writes straight through the sqlite JDBC driver, bypassing the index classes.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "index.db").getPath());
            PreparedStatement ps = c.prepareStatement("INSERT INTO files (path, parent, name, type, job, current, data) VALUES (?, '', ?, 'F', ?, 1, ?)"))
        {
            for (String name : names)
            {
                // The data column holds the entry serialized into exactly getBytesSize() bytes. It
                // carries the path and job, while parent '' places every name in the top folder.
                BackupFile bf = new BackupFile();
                bf.setFullPath(name);
                bf.setBackupJob(job);
                byte[] data = new byte[bf.getBytesSize()];
                bf.write(data, 0, data.length);
                ps.setString(1, name);
                ps.setString(2, name);
                ps.setString(3, job);
                ps.setBytes(4, data);
                ps.executeUpdate();
            }
        }
    }

    @Test
    void downloadsTheIndexOfTheNewestJobAndListsItsFiles() throws Exception
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        // The later job holds a.txt and b.txt but the earlier only a.txt, so listing b.txt proves
        // the newer index was chosen.
        storeIndex(f.destination, "2026-01-01-10-00-00", "a.txt");
        storeIndex(f.destination, "2026-01-02-10-00-00", "a.txt", "b.txt");
        ProjectInfo project = f.project();
        BackupSetType set = f.backupSet(project);
        // The running job's ID sorts after both stored jobs; validation level FULL is used here.
        RemoteBDB$Cloud cloud = new RemoteBDB$Cloud(project, set, FileBackupFixture.DEST_ID, new File(dir, "work").getPath(), new BackupSetEvent(),
            "2026-01-03-10-00-00", "backup", "", new CloudSettings(), null, RemoteBDB$Cloud$ValidationLevel.FULL, false, true, false);
        cloud.open();
        try
        {
            List<String> names = new ArrayList<String>();
            for (Iterator<BackupFile> it = cloud.listFiles(""); it.hasNext();)
            {
                names.add(it.next().getFullPath());
            }
            assertEquals(List.of("a.txt", "b.txt"), names);
            // The downloaded index lands under the work folder as index/index.db.
            assertTrue(new File(dir, "work/index/index.db").isFile());
        }
        finally
        {
            cloud.uploadIndexOptions(false, false, false);
        }
    }

    /**
     * A job's finished index goes to its job folder on the destination (compressed, with the
     * job's metadata) and the destination records the job: the next job starts from that index.
     */
    @Test
    void theUploadedIndexIsWhereTheNextJobStarts() throws Exception
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        storeIndex(f.destination, "2026-01-01-10-00-00", "a.txt");
        ProjectInfo project = f.project();
        BackupSetType set = f.backupSet(project);
        String job = "2026-01-02-10-00-00";
        RemoteBDB$Cloud cloud = new RemoteBDB$Cloud(project, set, FileBackupFixture.DEST_ID, new File(dir, "work").getPath(), new BackupSetEvent(), job,
            "backup", "", new CloudSettings(), null, RemoteBDB$Cloud$ValidationLevel.NONE, true, false, false);
        cloud.open();
        // The error goes into the assertion message, so a failed upload shows its cause.
        UploadOutcome outcome = cloud.uploadIndex(true);
        assertTrue(outcome.isSuccess(), String.valueOf(outcome.getError()));
        assertTrue(new File(f.destination, FileBackupFixture.SET_ID + "/index/" + job + "/index.metadata.json").isFile());
        // Statistics record the last uploaded index as a JSON object mapping "main" to the job ID.
        assertEquals("{\"main\":\"" + job + "\"}",
            project.getUserProfile().getBackupSet(FileBackupFixture.SET_ID).getDestination(FileBackupFixture.DEST_ID).getStatistics().getLastIndexUploadedBackupJobID());

        // A separate work folder, work2, gives the next job no local index, so it must fetch one
        // from the destination. Its a.txt comes from the first stored index, carried over through
        // the uploaded one.
        RemoteBDB$Cloud next = new RemoteBDB$Cloud(project, f.backupSet(project), FileBackupFixture.DEST_ID, new File(dir, "work2").getPath(), new BackupSetEvent(),
            "2026-01-03-10-00-00", "backup", "", new CloudSettings(), null, RemoteBDB$Cloud$ValidationLevel.NONE, false, false, false);
        next.open();
        try
        {
            assertEquals("a.txt", next.listFiles("").next().getFullPath());
        }
        finally
        {
            next.uploadIndexOptions(false, false, false);
        }
    }

    /** A damaged local index is replaced by the copy the last job's metadata names on the destination. */
    @Test
    void aDamagedLocalIndexIsRestoredFromTheJobsMetadata() throws Exception
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        storeIndex(f.destination, "2026-01-01-10-00-00", "a.txt");
        ProjectInfo project = f.project();
        // Both runs share this work folder, so the next run finds the file overwritten below.
        File work = new File(dir, "work");
        RemoteBDB$Cloud cloud = new RemoteBDB$Cloud(project, f.backupSet(project), FileBackupFixture.DEST_ID, work.getPath(), new BackupSetEvent(),
            "2026-01-02-10-00-00", "backup", "", new CloudSettings(), null, RemoteBDB$Cloud$ValidationLevel.NONE, true, false, false);
        cloud.open();
        assertTrue(cloud.uploadIndex(true).isSuccess());
        // Overwrites the local index with text that is not a database.
        FileBackupFixture.write(new File(work, "index/index.db"), "not a database");

        RemoteBDB$Cloud next = new RemoteBDB$Cloud(project, f.backupSet(project), FileBackupFixture.DEST_ID, work.getPath(), new BackupSetEvent(),
            "2026-01-03-10-00-00", "backup", "", new CloudSettings(), null, RemoteBDB$Cloud$ValidationLevel.NONE, false, false, false);
        next.open();
        try
        {
            // Listing still works and shows a.txt, so the index was fetched again from the
            // destination.
            assertEquals("a.txt", next.listFiles("").next().getFullPath());
        }
        finally
        {
            next.uploadIndexOptions(false, false, false);
        }
    }
}
