/*
 * Runs CloudBackupSetCommand directly with one BackupSetEvent per destination. The first test
 * copies the fixture's LocalDestination key in settings.sys under a second id and folder. It then
 * runs without setting the command's flag, so the licence check refuses both destinations and
 * nothing is stored. The second test starts a large job on another thread and waits until
 * StatusUpdater sees it running. It then writes a stop request through StatusUpdater and checks
 * that the job ends as stopped by the user, stored fewer files than the source holds, and stores
 * nothing after it ends.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.alrero.backupcmd.StatusUpdater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The job of a set as CloudBackupSetCommand runs it, one task a destination: its licence check on every destination, and a stop request. */
class CloudBackupSetCommandTest
{
    @TempDir
    File dir;

    @Test
    void refusedLicenceRefusesEveryDestinationOfTheJob() throws Exception
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        FileBackupFixture.write(new File(f.source, "a.txt"), "alpha");
        File second = new File(dir, "second");
        second.mkdirs();
        File settings = new File(f.userHome, "config/settings.sys");
        String xml = new String(Files.readAllBytes(settings.toPath()), "UTF-8");
        // to is the index just past the closing "    </Key>": its ten characters plus the one
        // after it. dest is then the whole key of the fixture's destination.
        int from = xml.indexOf("    <Key name=\"com.ixdaria.obx.cxp.cloud.LocalDestination\""), to = xml.indexOf("    </Key>", from) + 11;
        String dest = xml.substring(from, to);
        // The copy, with the other id and folder, is put right after the original key, so the
        // profile holds two local destinations.
        FileBackupFixture.write(settings, xml.substring(0, to) + dest.replace(FileBackupFixture.DEST_ID, "1700000000009")
            .replace(f.destination.getPath(), second.getPath()) + xml.substring(to));

        BackupSetType set = f.project().getProfile().getBackupSet(FileBackupFixture.SET_ID);
        CloudBackupJobTest.Lines lines = new CloudBackupJobTest.Lines();
        ArrayList events = new ArrayList();
        for (String id : new String[] { FileBackupFixture.DEST_ID, "1700000000009" })
        {
            BackupSetEvent event = new BackupSetEvent(id);
            event.addListener(lines);
            events.add(event);
        }
        // flag is never set here, so the command runs its licence check, which refuses.
        new CloudBackupSetCommand(null, set, "2026-01-01-10-00-00", "", events, "", false, System.currentTimeMillis(), null).run();

        // Exactly two refusal lines, one per destination event.
        assertEquals(2, lines.lines.stream().filter(l -> l.contains("LICENSE_IS_INVALID")).count(), "refused for each destination: " + lines.lines);
        assertFalse(new File(f.destination, FileBackupFixture.SET_ID + "/files").exists(), "nothing stored on the first destination");
        assertFalse(new File(second, FileBackupFixture.SET_ID + "/files").exists(), "nothing stored on the second destination");
    }

    /**
     * Counts regular files under folder, recursing into subfolders. A missing folder gives 0,
     * because listFiles then returns null.
     */
    private static long stored(File folder)
    {
        File[] list = folder.listFiles();
        long n = 0;
        for (int i = 0; list != null && i < list.length; i++) n += list[i].isDirectory() ? stored(list[i]) : 1;
        return n;
    }

    @Test
    void stopFileEndsTheRunningJobAsStoppedByTheUser() throws Exception
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        int total = 12000;   // more than the IPC thread's 2 s between looks at the stop file can store
        // i % 20 spreads the files over folders d0 to d19, 600 files each.
        for (int i = 0; i < total; i++) FileBackupFixture.write(new File(f.source, "d" + i % 20 + "/f" + i + ".txt"), "file " + i);
        String job = "2026-01-01-10-00-00";
        File files = new File(f.destination, FileBackupFixture.SET_ID + "/files/" + job);
        // Built on the set's log folder, where isRunning sees the running job and stop writes the
        // request.
        StatusUpdater set = new StatusUpdater(f.project().getProfile().getBackupSet(FileBackupFixture.SET_ID).getLogDir(), "", null);
        FutureTask<CloudBackupJobTest.Lines> run = new FutureTask<>(() -> CloudBackupJobTest.runBehindLicenceCheck(f, job));
        new Thread(run).start();
        while (!set.isRunning() && !run.isDone()) Thread.sleep(10);
        set.stop("test");  // as the user's stop request writes it, once the job's IPC thread runs

        // get waits at most 15 s, so a job that ignores the stop fails the test with a timeout.
        CloudBackupJobTest.Lines lines = run.get(15, TimeUnit.SECONDS);
        long n = stored(files);
        assertTrue(lines.has("[warn] BS_STOP_BY_USER"), "the job ends as stopped by the user: " + lines.lines);
        assertTrue(n < total, "the job stopped before storing all " + total + " files: " + n);
        // A second's wait, then the same count again, shows that no worker is still writing after
        // run() returned.
        Thread.sleep(1000);
        assertEquals(n, stored(files), "nothing is stored after the job ended");
    }
}
