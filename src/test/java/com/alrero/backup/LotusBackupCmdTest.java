/*
 * Builds an app-set fixture of the Lotus Notes type and runs the Lotus commands against its one
 * destination. Without a licence, both commands stop at the licence check. A LotusNotesBackupCmd
 * subclass that replaces validateDestination gets past that check to the Notes API, which reports
 * the running platform as not supported before any data reaches the destination. A
 * LotusDominoBackupCmd given type FILE is refused as an invalid backup type.
 */
package com.alrero.backup;

import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.JobStatus;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.action.cloud.AppSetFixture;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The Lotus backup commands on one destination: the licence check first, then the set's Notes API, which refuses any platform but Windows. */
class LotusBackupCmdTest
{
    @TempDir
    File dir;

    @Test
    void notesJobOpensTheNotesApiBehindItsLicenceCheck() throws Throwable
    {
        FileBackupFixture f = new AppSetFixture(dir, "Lotus Notes", "LotusNotesSettings",
            "    <Value name=\"notes-ini-path\" type=\"string\" data=\"\" />\n", "names.nsf").f;
        BackupSetType set = f.project().getProfile().getBackupSet(FileBackupFixture.SET_ID);
        String job = "2026-01-01-10-00-00";
        BackupFileCmdTest.Lines refused = new BackupFileCmdTest.Lines();
        // Null handler and no licence: the run ends in ERROR with LICENSE_IS_INVALID, and the
        // absence of the not-supported message shows the Notes API was never reached.
        BuildFlags unlicensed = new LotusNotesBackupCmd(null, set, "", "", event(refused), job, config(set, job), set.getDestination(FileBackupFixture.DEST_ID));
        unlicensed.run();
        assertEquals(JobStatus.ERROR, unlicensed.getResult());
        assertTrue(refused.has("LICENSE_IS_INVALID"), refused.lines.toString());
        assertFalse(refused.has("not supported"), "the Notes API is not opened without a licence");

        BackupFileCmdTest.Lines lines = new BackupFileCmdTest.Lines();
        LotusNotesBackupCmd cmd = behindLicenceCheck(set, event(lines), job);
        cmd.run();
        assertEquals(JobStatus.ERROR, cmd.getResult());
        // The message carries the os.name system property, so the assertion holds on any system
        // where the API refuses.
        assertTrue(lines.has(System.getProperty("os.name") + " not supported"), lines.lines.toString());
        // No files folder exists on the destination, so nothing was backed up.
        assertFalse(new File(f.destination, FileBackupFixture.SET_ID + "/files").exists());

        BackupFileCmdTest.Lines domino = new BackupFileCmdTest.Lines();
        BuildFlags log = new LotusDominoBackupCmd(null, set, "", "LOG", event(domino), job, config(set, job), set.getDestination(FileBackupFixture.DEST_ID));
        log.run();
        assertTrue(domino.has("LICENSE_IS_INVALID"), domino.lines.toString());
        BackupFileCmdTest.Lines wrong = new BackupFileCmdTest.Lines();
        new LotusDominoBackupCmd(null, set, "", "FILE", event(wrong), job, config(set, job), set.getDestination(FileBackupFixture.DEST_ID)).run();
        // FILE is rejected with its name in the message, while LOG above only met the licence
        // refusal.
        assertTrue(wrong.has("Invalid backup type: FILE"), wrong.lines.toString());
    }

    /** The Notes command of the set on its destination, entered just behind its licence check. */
    static LotusNotesBackupCmd behindLicenceCheck(BackupSetType set, BackupSetEvent event, String job) throws Exception
    {
        return new LotusNotesBackupCmd(null, set, "", "", event, job, config(set, job), set.getDestination(FileBackupFixture.DEST_ID))
        {
            /** The destination check after the licence check, which refuses here. */
            protected boolean validateDestination()
            {
                // Creates spoolState from the shared job state's backup-set refs and returns true,
                // so run continues into the Notes job.
                spoolState = createState(sharedJobState.getBackupSetRefs());
                return true;
            }
        };
    }

    private static BackupSetEvent event(BackupFileCmdTest.Lines lines)
    {
        // Each command gets its own event and Lines, so each assertion sees only that command's
        // messages.
        BackupSetEvent event = new BackupSetEvent(FileBackupFixture.DEST_ID);
        event.addListener(lines);
        return event;
    }

    private static BackupJobConfig config(BackupSetType set, String job)
    {
        // Each command gets a new config with a JobState of its own for the job.
        return new BackupJobConfig(List.of(set.getDestination(FileBackupFixture.DEST_ID)), new JobState(job), true);
    }
}
