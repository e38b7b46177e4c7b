/*
 * Backs up one Notes database file with FileBackupFixture and restores it twice, each time through
 * a restore set built by the same helper. A raw restore into a separate folder must reproduce the
 * file byte for byte. After the source file is deleted, an in-place restore with
 * LotusDominoRestore must fail with the missing-configuration message and write nothing back.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.BackupSetInfo;
import com.ixdaria.obc.core.rset.file.LotusRestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreOptions;
import com.ixdaria.afc.bfs.RestoreFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** The Lotus restore command on a backed-up set: a raw restore puts the files under a folder; an in-place restore needs the Notes configuration of the backup. */
class LotusRestoreCmdTest
{
    @TempDir
    File dir;

    @Test
    void rawRestoreWritesTheFilesAndInPlaceNeedsTheNotesConfiguration() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, "lotus-key");
        File a = new File(f.source, "data/names.nsf");
        FileBackupFixture.write(a, "notes database\n".repeat(300));
        f.backup("2026-01-01-10-00-00");
        ProjectInfo core = f.project();

        File target = new File(dir, "raw");
        new CloudRestoreLotusNotesCmd(restoreSet(f, core), null, new LotusRestoreLocation(RestoreLocation.RAW, target.getPath()), null,
            new RestoreOptions(), f.backupSet(core).getDestination(FileBackupFixture.DEST_ID)).run();
        // The raw restore nests the file's absolute path under the target. With a at
        // /tmp/x/data/names.nsf the copy lands at raw/tmp/x/data/names.nsf, because substring(1)
        // drops the leading separator.
        File restored = new File(target, a.getAbsolutePath().substring(1));
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(restored.toPath()));

        // Deleting the source first lets the later exists check show that the failed in-place
        // restore wrote nothing.
        Files.delete(a.toPath());
        CloudRestoreLotusNotesCmd inPlace = new LotusDominoRestore(restoreSet(f, core), null, new LotusRestoreLocation(RestoreLocation.ORIGINAL, ""), null,
            new RestoreOptions(), f.backupSet(core).getDestination(FileBackupFixture.DEST_ID));
        Exception ex = assertThrows(Exception.class, inPlace::run);
        // The expected text is looked up from ObcRes by its key, so the check follows the resource
        // text rather than a literal.
        assertEquals(ObcRes.INSTANCE.getMessage("LOTUS_MISSING_RESTORE_CONFIG"), ex.getMessage());
        assertFalse(a.exists(), "nothing restored without the backup's notes.ini and data folder");
    }

    /**
     * Selects the whole backed-up source folder across all jobs ("ALL") and restores from the
     * current job. Each command gets a newly built set.
     */
    private static RestoreSet restoreSet(FileBackupFixture f, ProjectInfo core)
    {
        BackupSetType set = f.backupSet(core);
        RestoreSet rs = new RestoreSet(core, new BackupSetInfo(set.getId(), set.getName(), set.getType(), set.getName()), FileBackupFixture.DEST_ID);
        RestoreFile rf = new RestoreFile();
        rf.setFullPath(f.source.getPath());
        rf.setType("T");
        rf.setBackupJob("ALL");
        ArrayList files = new ArrayList();
        files.add(rf);
        rs.setSelectedFiles(files);
        rs.setCurrentJob("Current");
        return rs;
    }
}
