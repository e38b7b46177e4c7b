/*
 * Runs IntegrityCheck2 against sets made by FileBackupFixture, records the check's info and error
 * events in a Lines listener, and asserts on message keys and text. The first test checks an
 * intact set, then deletes one data file and overwrites another on the destination and checks
 * again. The second test holds one set's integrity-check lock through another IpcProcessLock and
 * checks that runCheckAll skips that set and still finishes the next.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.JobEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.util.integritycheck.IntegrityCheck2;
import com.ixdaria.obc.util.integritycheck.IntegrityCheckLog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The integrity check (v2) of a set backed up to its local destination: the index downloaded, each version's data checked. */
class IntegrityCheckTest
{
    @TempDir
    File dir;

    /** The check's messages, as its status listener receives them. */
    static final class Lines extends JobListenerAdapter
    {
        /**
         * Synchronized because events may arrive on other threads; has also locks the list while
         * it streams over it.
         */
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        public void onInfoEvent(JobEvent e) { lines.add("[info] " + e.getContent()); }
        public void onErrorEvent(JobEvent e) { lines.add("[error] " + e.getContent()); }
        /**
         * True if any line contains the text, whatever its [info] or [error] prefix.
         */
        boolean has(String text) { synchronized (lines) { return lines.stream().anyMatch(l -> l.contains(text)); } }
    }

    private static Lines check(FileBackupFixture f, File logDir) throws Exception
    {
        ProjectInfo core = f.project();
        BackupSetType set = f.backupSet(core);
        Lines lines = new Lines();
        // The caller passes a new log folder for each check, used by both JobManager and
        // IntegrityCheckLog.
        IntegrityCheck2 check = new IntegrityCheck2(new WorkingDirCleaner(core), new JobManager(logDir));
        check.runCheck(core, set, set.getDestination(FileBackupFixture.DEST_ID), true, lines, new ArrayList<String>(),
            new IntegrityCheckLog(logDir), new UserPrompt()
            {
                // Fails the test if the check asks to remove data; isConfirmed answers no in any
                // case.
                public void ask(int kind, String question, boolean defaultAnswer) { fail("no data is to be removed: " + question); }
                public boolean isConfirmed() { return false; }
            });
        return lines;
    }

    @Test
    void missingAndDamagedDataAreReported() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, "secret-key-1234");
        FileBackupFixture.write(new File(f.source, "a.txt"), "alpha");
        FileBackupFixture.write(new File(f.source, "b.txt"), "bravo");
        FileBackupFixture.write(new File(f.source, "c.txt"), "charlie");
        String job = "2026-01-01-10-00-00";
        f.backup(job);

        Lines clean = check(f, new File(dir, "log1"));
        assertTrue(clean.has("INT_CHECK_ONE_DEST_OK"), clean.lines.toString());
        assertFalse(clean.lines.stream().anyMatch(l -> l.startsWith("[error]")), clean.lines.toString());

        // The job's data lies under the destination at set id/files/job/ followed by the source
        // path without its leading slash.
        File data = new File(f.destination, FileBackupFixture.SET_ID + "/files/" + job + "/" + f.source.getPath().substring(1));
        assertTrue(new File(data, "b.txt").delete());
        FileBackupFixture.write(new File(data, "c.txt"), "not what was stored");
        Lines damaged = check(f, new File(dir, "log2"));
        assertTrue(damaged.has("b.txt: missing"), damaged.lines.toString());
        // The overwritten c.txt may be reported either as unreadable or as a read problem, so both
        // texts are accepted.
        assertTrue(damaged.has("c.txt: unreadable") || damaged.has("c.txt: read"), damaged.lines.toString());
        assertFalse(damaged.has("a.txt:"), "an intact version is not reported: " + damaged.lines);
        assertTrue(damaged.has("INT_CHECK_ONE_DEST_ERROR"), damaged.lines.toString());
    }

    @Test
    void aSetHeldElsewhereIsSkippedAndTheNextIsChecked() throws Throwable
    {
        FileBackupFixture a = new FileBackupFixture(new File(dir, "a"), null);
        // Fixture a only supplies a set whose lock is taken; it is never backed up.
        BackupSetType held = a.backupSet(a.project());
        FileBackupFixture f = new FileBackupFixture(new File(dir, "b"), null);
        FileBackupFixture.write(new File(f.source, "a.txt"), "alpha");
        f.backup("2026-01-01-10-00-00");
        ProjectInfo core = f.project();
        // The lock is created in the held set's IPC folder, with a name built from its type, its
        // name and the integrity-check status, so the check finds that set busy.
        IpcProcessLock other = new IpcProcessLock(held.getIpcDir(),
            IpcProcessLock.buildLockName(held.getType(), held.getName(), "DATA_INTEGRITY_CHECK_RUNNING_STATUS"), null);
        other.start();
        try
        {
            while (!other.isRunning()) Thread.sleep(20);
            Lines lines = new Lines();
            File logDir = new File(dir, "log");
            new IntegrityCheck2(new WorkingDirCleaner(core), new JobManager(logDir)).runCheckAll(core,
                new ArrayList<com.ixdaria.obc.core.profile.BackupSet>(java.util.Arrays.asList(held, f.backupSet(core))), true, lines,
                new ArrayList<String>(), new IntegrityCheckLog(logDir), null);
            assertTrue(lines.has("INT_CHECK_SKIPPED"), lines.lines.toString());
            assertTrue(lines.has("INT_CHECK_FINISHED"), "the set after the held one is checked: " + lines.lines);
        }
        finally
        {
            // Releases the lock and waits for its thread to end, even if an assertion failed.
            other.finish();
            other.join();
        }
    }
}
