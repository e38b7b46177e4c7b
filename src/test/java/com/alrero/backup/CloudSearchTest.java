/*
 * Backs up four files, deletes one and backs up again, then runs CloudSearchFileListTask against
 * the set's CloudFileIndex and reads back the BackupFile rows the task wrote into a BlockDB cache.
 * Each search uses its own cache table name, so one call's matches cannot show up in the next. The
 * index stays open across the three searches and is closed in finally.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The search of a set's backup on its destination (CloudSearchFileListTask): the current files below a folder, by name or all. */
class CloudSearchTest
{
    @TempDir
    File dir;

    private List<String> search(CloudFileIndex index, String keyword, String folder, String table, boolean found) throws Exception
    {
        // A fresh BlockDB under the temp folder, keyed by BackupFileKey, that receives the task's
        // matches; it is closed before the method returns.
        BlockDB cache = BlockDB.getDefaultBDB(dir, table, BackupFileKey.class, BackupFile.class, true, true, 5000, 500);
        CloudSearchFileListTask task = new CloudSearchFileListTask(keyword, folder, dir, null, cache, FileBackupFixture.SET_ID, "UTC", "en", "token", index);
        task.run();
        assertFalse(task.isFailed());
        // The caller's expected flag is true for the two searches with hits and false for the one
        // with none.
        assertEquals(found, task.getResult());
        List<String> names = new ArrayList<String>();
        // The rows are read out of the cache and sorted by name, so the comparison does not depend
        // on the cache's key order.
        for (Iterator it = cache.iterator(); it.hasNext(); ) names.add(((BackupFile) it.next()).getName());
        cache.close();
        names.sort(null);
        return names;
    }

    @Test
    void findsCurrentFilesBelowTheFolderByNameOrAll() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        FileBackupFixture.write(new File(f.source, "a.txt"), "alpha");
        FileBackupFixture.write(new File(f.source, "b.txt"), "bravo");
        FileBackupFixture.write(new File(f.source, "notes.log"), "log");
        FileBackupFixture.write(new File(f.source, "sub/c.TXT"), "charlie");
        f.backup("2026-01-01-10-00-00");
        assertTrue(new File(f.source, "b.txt").delete());
        f.backup("2026-01-02-10-00-00");

        CloudFileIndex index = f.openIndex("search");
        try
        {
            String src = f.source.getPath();
            // *.txt matches a.txt and c.TXT in the subfolder, but not notes.log or b.txt, which
            // was deleted before the second backup.
            assertEquals(List.of("a.txt", "c.TXT"), search(index, "*.txt", src, "s1", true), "by name, ignoring case, below the folder; the deleted file is gone");
            // An empty keyword lists every current file below the given folder, here only the one
            // in sub.
            assertEquals(List.of("c.TXT"), search(index, "", src + "/sub", "s2", true));
            assertEquals(List.of(), search(index, "zz*", src, "s3", false));
        }
        finally
        {
            index.close();
        }
    }
}
