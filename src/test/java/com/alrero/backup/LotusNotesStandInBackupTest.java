/*
 * Builds a Notes data folder holding two databases, one of them in a subfolder, plus a log file
 * that is not a database. NotesStandIn.install then produces a notes.ini for that folder, and an
 * application backup set is made whose notes-ini-path points at it. The command is run through
 * LotusBackupCmdTest.behindLicenceCheck against the set's destination and must succeed. The check
 * walks the set's files folder at the destination and compares the sorted file names found there.
 */
package com.alrero.backup;

import com.alrero.backupcmd.JobStatus;
import com.ixdaria.afc.lotus.NotesStandIn;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.action.cloud.AppSetFixture;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The Lotus Notes command (entered just behind its licence check) on the Notes C API's stand-in: the set's notes.ini and the databases of its data folder are spooled and backed up. */
class LotusNotesStandInBackupTest
{
    @TempDir
    File dir;

    @AfterEach
    void clearStandIn()
    {
        // Runs after every test, even a failing one, so that what install set up does not carry
        // over into the next test.
        NotesStandIn.clear();
    }

    @Test
    void notesJobBacksUpTheDatabasesOfTheDataFolder() throws Throwable
    {
        File data = new File(dir, "notesdata");
        FileBackupFixture.write(new File(data, "names.nsf"), "names".repeat(100));
        FileBackupFixture.write(new File(data, "mail/user.nsf"), "mail".repeat(100));
        // This file has no .nsf name, so it must not appear among the backed-up files.
        FileBackupFixture.write(new File(data, "notes.log"), "not a database");
        File ini = NotesStandIn.install(dir, data);
        FileBackupFixture f = new AppSetFixture(dir, "Lotus Notes", "LotusNotesSettings",
            "    <Value name=\"notes-ini-path\" type=\"string\" data=\"" + ini.getPath() + "\" />\n", File.separator + "Lotus").f;
        BackupSetType set = f.project().getProfile().getBackupSet(FileBackupFixture.SET_ID);
        String job = "2026-01-01-10-00-00";
        BackupSetEvent event = new BackupSetEvent(FileBackupFixture.DEST_ID);
        LotusNotesBackupCmd cmd = LotusBackupCmdTest.behindLicenceCheck(set, event, job);
        cmd.run();
        assertEquals(JobStatus.SUCCESS, cmd.getResult());
        try (Stream<Path> files = Files.walk(new File(f.destination, FileBackupFixture.SET_ID + "/files").toPath()))
        {
            // Only file names are compared, so mail/user.nsf shows up as user.nsf. Each name
            // carries the job name as a suffix, and notes.ini is backed up beside the two
            // databases while notes.log is not.
            assertEquals(List.of("names.nsf." + job, "notes.ini." + job, "user.nsf." + job),
                files.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
        }
    }
}
