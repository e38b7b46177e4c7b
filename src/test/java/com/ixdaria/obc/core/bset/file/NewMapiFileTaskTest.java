/*
 * Builds a MAPI backup engine on the fixture's set and an index, asks the engine's generator for
 * the task of a new item, and checks where that task's two reports go. The listener records only
 * local and remote info and error lines, so the log shows which kind each report became. The same
 * task class is then constructed by hand on a plain file engine's generator, to show the other
 * outcome.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The new-item task of an Exchange mail (MAPI) job. */
class NewMapiFileTaskTest
{
    @TempDir
    File dir;

    /**
     * The MAPI job's request generator (MapiBackupEngine's) hands a new mail item to NewMapiFileTask, whose reports
     * are logged as info in the job's MAPI context; the same task on a run without a MAPI manager logs them as errors.
     */
    @Test
    void aMapiJobsNewItemIsReportedAsInfoThroughIt() throws Exception
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        ProjectInfo core = f.project();
        BackupSetType set = f.backupSet(core);
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        BackupSetEvent event = new BackupSetEvent(FileBackupFixture.DEST_ID);
        event.addListener(new java.util.EventListener()
        {
            public void onLogLocalInfo(Object m) { log.add("[local info] " + m); }
            public void onLogInfo(Object m) { log.add("[info] " + m); }
            public void onLogLocalError(Object m) { log.add("[local error] " + m); }
            public void onLogError(Object m) { log.add("[error] " + m); }
        });
        String workDir = new File(dir, "work").getPath();
        // The index gets its own work folder and is closed in finally, after both generators have
        // used it.
        CloudFileIndex index = ProjectInfo.initRemoteBdb(set, "2026-01-01-10-00-00", "", event, set.getDestination(FileBackupFixture.DEST_ID),
            new CloudSettings(), workDir);
        try
        {
            // The engine gets a MAPIExMessageBackupManager on a folder under dir, and the job name
            // is passed twice.
            MapiBackupEngine engine = new MapiBackupEngine(event, set, "2026-01-01-10-00-00", "", core, "2026-01-01-10-00-00", null,
                new MAPIExMessageBackupManager(new File(dir, "mapi")), null, workDir);
            CloudFileBackupBase generator = engine.createGenerator(set, index);
            BackupFileLocal item = new BackupFileLocal();
            // The item's path joins mailbox, folder and item id with the platform separator, and
            // no file exists at that path.
            item.setFullPath("Alice" + File.separator + "Inbox" + File.separator + "00A1");

            AbstractBackupRequestTask task = generator.newFileTask(item);
            assertInstanceOf(NewMapiFileTask.class, task);
            ((NewMapiFileTask) task).reportError("gone: 00A1", "gone on server: 00A1");
            assertEquals(List.of("[local info] gone: 00A1", "[info] gone on server: 00A1"), log);

            // The log is cleared so the second assertion sees only the file engine's lines.
            log.clear();
            generator = new FileBackupEngine(event, set, "2026-01-01-10-00-00", "", core, "2026-01-01-10-00-00", null, workDir)
                .createGenerator(set, index);
            // Constructed directly on the file engine's generator and that generator's cloud
            // manager, with the remaining arguments null.
            new NewMapiFileTask(generator, item, generator.getCloudManager(), null, null, null).reportError("gone: 00A1", "gone on server: 00A1");
            assertEquals(List.of("[local error] gone: 00A1", "[error] gone on server: 00A1"), log);
        }
        finally
        {
            index.close();
        }
    }
}
