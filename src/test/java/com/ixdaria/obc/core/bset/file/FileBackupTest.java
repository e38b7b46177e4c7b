/*
 * Checks the set's selection rules straight from the profile, without running a backup.
 * isSelectedForBackup refuses a ".tmp" file through the set's filter, accepts a ".txt" file beside
 * it, and refuses a file outside the selected source folder.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.obc.core.profile.BackupSetType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** The selection rules of a file backup set (its filter and selected folders); the runs themselves are in CloudBackupJobTest. */
class FileBackupTest
{
    @TempDir
    File dir;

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
