/*
 * Runs BackupFileCmd against a FileBackupFixture, whose source folder is backed up to a local
 * destination, and checks the job result, the files under the destination and the fixture's index.
 * Every run goes through command, which wires a Lines listener to the job's events so the
 * collected lines can serve as assertion messages. A stored file lands under the destination at
 * SET_ID/files/job/ followed by its source path without the leading slash.
 */
package com.alrero.backup;

import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.JobStatus;
import com.alrero.backupcmd.TimeUtil;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The file backup command: one set to its local destination. */
class BackupFileCmdTest
{
    @TempDir
    File dir;

    /** The lines a job (log events) or a scheduler (info and error events) fires. */
    static final class Lines implements EventListener
    {
        /**
         * The list is synchronized because events may be added from other threads while a test
         * reads it.
         */
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        public void onInfoEvent(Object m) { lines.add("[info] " + m); }
        public void onErrorEvent(Object m) { lines.add("[error] " + m); }
        public void onLogInfo(Object m) { lines.add("[info] " + m); }
        public void onLogWarn(Object m) { lines.add("[warn] " + m); }
        public void onLogError(Object m) { lines.add("[error] " + m); }
        /**
         * Streaming a synchronized list is not itself synchronized, so has holds the list's lock
         * for the whole scan.
         */
        boolean has(String text) { synchronized (lines) { return lines.stream().anyMatch(l -> l.contains(text)); } }
    }

    private static BackupFileCmd command(FileBackupFixture f, String job, Lines lines, boolean behindLicenceCheck) throws Exception
    {
        ProjectInfo core = f.project();
        BackupSetType set = f.backupSet(core);
        BackupSetEvent event = new BackupSetEvent(FileBackupFixture.DEST_ID);
        event.addListener(lines);
        BackupJobConfig jobState = new BackupJobConfig(List.of(FileBackupFixture.DEST_ID), true, new JobState(job));
        // Without the override the command keeps its own checks, which
        // backsTheSetUpToItsDestination expects to fail with LICENSE_IS_INVALID.
        if (!behindLicenceCheck)
        {
            return new BackupFileCmd(set, "", "", event, job, jobState, set.getDestination(FileBackupFixture.DEST_ID));
        }
        return new BackupFileCmd(set, "", "", event, job, jobState, set.getDestination(FileBackupFixture.DEST_ID))
        {
            /** The destination check after the licence check, which refuses here. */
            protected boolean validateDestination()
            {
                File top = new File(destination.getTopDir());
                // Returns true only when the top folder exists, is writable and checkBackupAllowed
                // agrees; the && chain skips the later checks once one fails.
                return backupSet.isDirExist(top) && backupSet.checkWritable(top) && checkBackupAllowed(false, new BackupTypeInfo());
            }
        };
    }

    /** A manual job frees up space after its backup: the versions past the set's retention leave. */
    @Test
    void manualJobAppliesTheRetentionAfterItsBackup() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        File a = new File(f.source, "a.txt");
        FileBackupFixture.write(a, "alpha");
        // The old job name lies years in the past, so its version falls outside the retention,
        // while recent is the current time in the job name pattern.
        String old = "2020-01-01-10-00-00", recent = TimeUtil.format(new Date(), TimeUtil.JOB_PATTERN);
        command(f, old, new Lines(), true).run();
        // For a source file /tmp/x/src/a.txt this is
        // SET_ID/files/2020-01-01-10-00-00/tmp/x/src/a.txt under the destination; substring(1)
        // drops the leading slash.
        File oldData = new File(f.destination, FileBackupFixture.SET_ID + "/files/" + old + "/" + a.getPath().substring(1));
        assertTrue(oldData.isFile());

        FileBackupFixture.write(a, "alpha, second version");
        // Moving the modification time 5 seconds ahead makes the second write count as a change
        // even where the file system's time stamps are coarse.
        a.setLastModified(a.lastModified() + 5000L);
        Lines lines = new Lines();
        BackupFileCmd cmd = command(f, recent, lines, true);
        cmd.run();
        assertEquals(JobStatus.SUCCESS, cmd.getResult(), lines.lines.toString());
        // Nothing else touches the destination between the two runs, so only the second job can
        // have removed the first job's copy.
        assertFalse(oldData.exists(), "the replaced version of the old job left the destination: " + lines.lines);
        CloudFileIndex index = f.openIndex("check");
        BackupFile current = index.getCloudStorage().getBackupFile(a.getPath());
        assertEquals(recent, current.getBackupJob());
        assertEquals("alpha, second version", FileBackupFixture.stored(index, current));
        index.close();
    }

    /** A job stopped before its backup does not end as a success. */
    @Test
    void jobStoppedBeforeItsBackupIsNoSuccess() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        FileBackupFixture.write(new File(f.source, "a.txt"), "alpha");
        Lines lines = new Lines();
        BackupFileCmd cmd = command(f, "2026-01-01-10-00-00", lines, true);
        // stop is called before run, so the job is already stopped when it begins.
        cmd.stop();
        cmd.run();
        assertEquals(JobStatus.ERROR, cmd.getResult(), lines.lines.toString());
    }

    @Test
    void backsTheSetUpToItsDestination() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        FileBackupFixture.write(new File(f.source, "a.txt"), "alpha");
        FileBackupFixture.write(new File(f.source, "sub/d.txt"), "delta in sub");
        FileBackupFixture.write(new File(f.source, "c.tmp"), "excluded by the filter");
        String job = "2026-01-01-10-00-00";

        Lines refused = new Lines();
        BackupFileCmd unlicensed = command(f, job, refused, false);
        // The refused run uses the same job name as the successful one that follows and must leave
        // no files folder behind.
        unlicensed.run();
        assertEquals(JobStatus.ERROR, unlicensed.getResult());
        assertTrue(refused.has("LICENSE_IS_INVALID"), refused.lines.toString());
        assertFalse(new File(f.destination, FileBackupFixture.SET_ID + "/files").exists(), "nothing is backed up without a licence");

        Lines lines = new Lines();
        BackupFileCmd cmd = command(f, job, lines, true);
        cmd.run();
        assertEquals(JobStatus.SUCCESS, cmd.getResult(), lines.lines.toString());
        File data = new File(f.destination, FileBackupFixture.SET_ID + "/files/" + job + "/" + f.source.getPath().substring(1));
        assertTrue(new File(data, "a.txt").isFile(), lines.lines.toString());
        assertTrue(new File(data, "sub/d.txt").isFile());
        // c.tmp is excluded by the fixture's filter, so the job folder holds only a.txt and
        // sub/d.txt.
        assertFalse(new File(data, "c.tmp").exists(), "the filtered file is not stored");
        CloudFileIndex index = f.openIndex("check");
        BackupFile a = index.getCloudStorage().getBackupFile(new File(f.source, "a.txt").getPath());
        assertEquals(job, a.getBackupJob());
        assertEquals("alpha", FileBackupFixture.stored(index, a));
        index.close();
    }
}
